/*
 * Runs a background service that connects over Bluetooth LE to the OBD adapter of the first car
 * marked for LE triggering. It sends adapter and vehicle commands one at a time as text lines and
 * turns each text answer into fields of an OdbLog. GATT callbacks only post messages to a
 * BLE-Worker handler thread, which handles connection changes, notification setup and response
 * parsing one message at a time. A BLE-Controller thread wakes about once a minute and asks for a
 * reconnect when no answer has been parsed for too long. The shared commandQueue drives each
 * cycle: its head is the command in flight, a '>' prompt ends each answer, and an empty queue
 * saves the log and queues the next round.
 */
package com.dravavik.logbook.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import app.route.CrashHandler;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;


import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.control.DistanceSinceCCCommand;
import com.github.pires.obd.commands.control.EquivalentRatioCommand;
import com.github.pires.obd.commands.control.ModuleVoltageCommand;
import com.github.pires.obd.commands.control.TimingAdvance;
import com.github.pires.obd.commands.control.TroubleCodesCommand;
import com.github.pires.obd.commands.control.VinCommand;
import com.github.pires.obd.commands.engine.AbsoluteLoadCommand;
import com.github.pires.obd.commands.engine.EngineLoad;
import com.github.pires.obd.commands.engine.OilTemp;
import com.github.pires.obd.commands.engine.RPMCommand;
import com.github.pires.obd.commands.engine.ThrottlePosition;
import com.github.pires.obd.commands.fuel.AirFuelRatioCommand;
import com.github.pires.obd.commands.fuel.FuelConsumptionRate;
import com.github.pires.obd.commands.fuel.FuelLevel;
import com.github.pires.obd.commands.fuel.FuelTrim.FuelTrimCommandLongBank1;
import com.github.pires.obd.commands.fuel.FuelTrim.FuelTrimCommandLongBank2;
import com.github.pires.obd.commands.fuel.FuelTrim.FuelTrimCommandShortBank1;
import com.github.pires.obd.commands.fuel.FuelTrim.FuelTrimCommandShortBank2;
import com.github.pires.obd.commands.fuel.FuelType;
import com.github.pires.obd.commands.fuel.WidebandAirFuelRatioCommand;
import com.github.pires.obd.commands.pressure.BarometricPressure;
import com.github.pires.obd.commands.pressure.FuelPressure;
import com.github.pires.obd.commands.pressure.FuelRailPressureCommand;
import com.github.pires.obd.commands.pressure.IntakeManifoldPressure;
import com.github.pires.obd.commands.temperature.AirIntakeTemperature;
import com.github.pires.obd.commands.temperature.AmbientAirTemperature;
import com.github.pires.obd.commands.temperature.EngineCoolantTemperature;
import com.github.pires.obd.commands.temperatureextended.CatalystTemperatureBank1Sensor1;
import com.github.pires.obd.commands.temperatureextended.CatalystTemperatureBank1Sensor2;
import com.github.pires.obd.commands.temperatureextended.CatalystTemperatureBank2Sensor1;
import com.github.pires.obd.commands.temperatureextended.CatalystTemperatureBank2Sensor2;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.LogBookActivityNew;
import app.trip.TripApplication;
import repository.DataAccess;
import repository.TimeRecordDao;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.OdbLog;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import com.dravavik.logbook.service.listener.TroubleCodesListener;
import app.route.AppPreferences;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joda.time.LocalDateTime;
import org.joda.time.Period;

/**
 * Supplies the base service with its notification settings, its connected flag and the doStuff
 * start hook. It keeps the queue and parsing state that the two handler threads share.
 */
public class OdbBluetoothLEService extends BaseObdService {
    private BluetoothAdapter bluetoothAdapter;

    private DataAccess repository;
    /**
     * Chosen by message 6 as the first stored car with LE triggering. Message 6 keeps the earlier
     * value when no car matches. connectDirect does nothing while this is null.
     */
    public Car car;
    /**
     * Baseline in metres, taken from the kilometre reading as intValue times 1000, so 123.7 km
     * becomes 123000. A null value means the next distance reading in updateLog becomes the new
     * baseline.
     */
    public Integer startDistance = null;
    /**
     * While isReadingTroubleCodes reports true, updateLog adds a trouble codes command to every
     * round, and the parsed codes are passed to onTroubleCodesRead.
     */
    public TroubleCodesListener troubleCodesListener;
    /**
     * A bound screen that shows the live values; it gets each finished round's log (on
     * BLE-Worker).
     */
    public ObdCommandRunner.ObdRunnerListener obdListener;
    /**
     * Static, so every instance shares it. It holds metres driven since the baseline. With a
     * baseline of 123000 and a later reading of 130.2 km, it becomes 130000 minus 123000, which is
     * 7000.
     */
    public static Integer distanceDelta;
    /**
     * Holds the record that ensureTimeRecord creates and then reads back. refreshRecord takes its
     * own parameter and does not use this field.
     */
    private ITimeRecord timeRecord;
    private boolean stateChanging;
    /**
     * These three UUIDs are read when message 3 looks up the service, the characteristic and the
     * descriptor, so message 6 must change them before discovery finishes. The descriptor is
     * written with ENABLE_NOTIFICATION_VALUE.
     */
    String serviceUuid = "e7810a71-73ae-499d-8c15-faa9aef0c3f2";
    String characteristicUuid = "bef8d6c9-9c21-4c9e-b632-bd58c1009f9f";
    String descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Set in message 3 after discovery. Every command write and every notification uses it, so it
     * is null until the first discovery succeeds.
     */
    BluetoothGattCharacteristic commandCharacteristic;
    /**
     * Collects notification fragments until a '>' arrives. Text after the prompt stays in the
     * buffer as the start of the next answer. Only BLE-Worker reads or writes it.
     */
    StringBuilder responseBuffer = new StringBuilder();

    /**
     * Both worker threads start when the service object is created, and onDestroy is the only
     * place that quits them.
     */
    DataHandler dataWorker = new DataHandler();
    ControlHandler controlWorker = new ControlHandler();

    /**
     * Static, so it is shared across instances. The base class reads and writes it through
     * isConnected and setConnected.
     */
    public static Boolean connected = false;



    /**
     * Carries the status and new state of a GATT connection change from the callback thread to
     * BLE-Worker as message 5.
     */
    public class ConnectionEvent {
        public ConnectionEvent(int _status, int _newState) {
            status = _status;
            newState = _newState;
        }

        public int status;
        public int newState;
    }

    /**
     * Runs a reconnect watchdog on its own BLE-Controller thread. Message 1 is the only code it
     * acts on.
     */
    class ControlHandler implements Handler.Callback {
        public final Handler handler;

        public ControlHandler() {
            HandlerThread handlerThread = new HandlerThread("BLE-Controller");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper(), this);

        }

        /**
         * Removes pending messages, including the watchdog's reposted message 1, before quitting
         * the looper. After this the handler can no longer run messages.
         */
        public void shutdown() {
            handler.removeCallbacksAndMessages(null);
            handler.getLooper().quit();
        }


        @Override
        public boolean handleMessage(Message message) {
            CrashHandler.debug("ControlCallback.handleMessage");
            switch (message.what) {

                // Skipped until connectDirect has stamped connectStartTime. For example, an
                // attempt 120 s ago with the last parsed answer 80 s ago passes both limits (120 >
                // 90 and 80 > 75), so message 6 selects the car again and reconnects. With the
                // last answer 30 s ago, nothing is posted.
                case 1:
                    if (connectStartTime != null) {
                        Period period = new Period(connectStartTime, LocalDateTime.now());
                        // getStandardSeconds truncates, so 90.9 seconds counts as 90 and does not
                        // yet pass the limit.
                        long ns = period.toStandardDuration().getStandardSeconds();
                        if (ns > 90)
                        {
                            CrashHandler.debug("ControlCallback.handleMessage ns1: " + ns);
                            // This value is only set after an answer has been parsed without an
                            // exception. If no answer has ever been parsed, any attempt older than
                            // 90 seconds triggers a reconnect.
                            if (_lastSuccessfullRead != null)
                            {
                                Period period2 = new Period(_lastSuccessfullRead, LocalDateTime.now());
                                long ns2 = period2.toStandardDuration().getStandardSeconds();
                                CrashHandler.debug("ControlCallback.handleMessage ns2: " + ns2);
                                if (ns2 > 75)
                                {
                                    dataWorker.handler.obtainMessage(6, "").sendToTarget();
                                }

                            }
                            else
                            {
                                CrashHandler.debug("ControlCallback.handleMessage _lastSuccessfullRead was null");
                                dataWorker.handler.obtainMessage(6, "").sendToTarget();
                            }

                        }
                        else
                            CrashHandler.debug("ControlCallback.handleMessage ns1 too small: " + ns);

                    }

                    // The 60-second sleep blocks only BLE-Controller. The check then reposts
                    // itself, so it runs about once a minute plus the time the check takes. If the
                    // sleep is interrupted, the repost is skipped and the loop ends.
                    try {
                        Thread.currentThread().sleep(60000);
                        controlWorker.handler.obtainMessage(1, "").sendToTarget();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    break;
            }
            return true;
        }
    }

    /**
     * Written on BLE-Worker in processReceived and read on BLE-Controller by the watchdog.
     */
    private LocalDateTime _lastSuccessfullRead = null;

    /**
     * All GATT callbacks post here, so parsing, connection changes and the start of communication
     * run one at a time on BLE-Worker, in arrival order. Message codes: 1 received bytes, 3
     * services discovered, 4 descriptor written, 5 connection state change, 6 choose car and
     * connect.
     */
    class DataHandler implements Handler.Callback {
        public final Handler handler;

        public DataHandler() {
            HandlerThread handlerThread = new HandlerThread("BLE-Worker");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper(), this);

        }

        public void shutdown() {
            handler.removeCallbacksAndMessages(null);
            handler.getLooper().quit();
        }

        @Override
        public boolean handleMessage(Message message) {

            switch (message.what) {
                case 1:
                    processReceived((byte[]) message.obj);
                    break;
                // A connection change arrives here after the callback thread has posted it, so it
                // is handled in order with data that came earlier.
                case 5:
                    stateChanging = false;
                    ConnectionEvent connectionEvent = (ConnectionEvent) message.obj;
                    int status = connectionEvent.status;
                    int newState = connectionEvent.newState;
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // Only the boolean from discoverServices is logged. The discovery result
                        // comes back later through onServicesDiscovered, which posts message 3.
                        CrashHandler.debug("Connected to GATT server." + "Attempting to start service discovery:" + getBluetoothGatt().discoverServices());
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        CrashHandler.debug("Disconnected to GATT server. Status was: " + status);
                        closeGatt();
                        closeGatt();


                        // On disconnect, the active time record, if one exists, is read again and
                        // stopped. This also clears the distance baseline.
                        long logId = app.route.AppPreferences.getRecordingTimerecordId(OdbBluetoothLEService.this);
                        // A value of -1 means no record is active, the same check ensureTimeRecord
                        // uses.
                        if (logId != -1) {
                            loadRecordById(logId);
                        }

                        if (autoConnect) {
                            // new Handler() binds to the looper of the current thread, which is
                            // BLE-Worker here. So connectDirect runs on BLE-Worker 10 seconds
                            // later, in order with other messages.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CrashHandler.write("MSG_GATT_CONNECTED newState == BluetoothProfile.STATE_DISCONNECTED: " + Thread.currentThread().getName());
                                    connectDirect();
                                }
                            }, 10000);
                        }

                    } else {
                        // States other than connected and disconnected, such as connecting, only
                        // close the GATT. No reconnect is scheduled.
                        CrashHandler.debug("XXXXXXXXXXXXXXXXXXXXXXXXXX !!!!! dont know if this can happen" + "Status was: " + status);
                        closeGatt();
                    }
                    break;
                case 3:


                    // Message 3 finds the command characteristic under the current UUIDs and turns
                    // on notifications. With autoConnect set, it rebuilds the queue for a new
                    // session.
                    updateNotification("BLE connected");
                    BluetoothGattService commandService = getBluetoothGatt().getService(UUID.fromString(serviceUuid));
                    commandCharacteristic = commandService.getCharacteristic(UUID.fromString(characteristicUuid));


                    // Both steps are needed for onCharacteristicChanged to fire. The local flag
                    // routes notifications to the callback, and the descriptor write asks the
                    // adapter to send them.
                    getBluetoothGatt().setCharacteristicNotification(commandCharacteristic, true);
                    BluetoothGattDescriptor descriptor3 = commandCharacteristic.getDescriptor(UUID.fromString(descriptorUuid));
                    descriptor3.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    getBluetoothGatt().writeDescriptor(descriptor3);


                    if (autoConnect) {

                        // Clearing drops anything left from an earlier connection, so that message
                        // 4 writes the first init command. For a car with stored commands and a
                        // known fuel type, the queue becomes the init commands followed by the
                        // round added by updateLog.
                        commandQueue.clear();
                        commandQueue.addAll(getInitCommands());

                        // Supported PID queries are queued only while the car has no stored
                        // command list. Their answers are saved onto the car in processResponse.
                        if (car.getAvailableCommands() == null) {
                            commandQueue.addAll(getSupportedPidCommands());
                        }

                        if (car.getFuleTypeFromOBbdii() == null){
                            commandQueue.add(new FuelType());
                        }

                        updateLog();
                        // Message 4, posted once the descriptor write completes, starts the
                        // request/response loop. Every later write comes from processReceived
                        // after a prompt.
                    }

                    break;

                case 4:
                    // Only the head is written, and the descriptor write status is not checked.
                    // Each later command is written by processReceived after a prompt.
                    if (autoConnect) {
                        writeCommand(commandQueue.get(0));
                    }
                    break;

                case 6:

                    CrashHandler.write("MyGattCallback.START entered");

                    // Uses the order of listAll, so with two cars marked for LE triggering the
                    // first one listed wins.
                    List<Car> cars = repository.getSettings().listAll();
                    // get first car with autodetection
                    for (Car c : cars) {
                        if (c.getTriggerByLe()) {
                            car = c;
                            break;
                        }
                    }

                    // OBDBLE adapters use FFE0 and FFE1
                    if (car != null) {
                        if (car.getObdDeviceInfo() != null) {
                            if (car.getObdDeviceInfo().getName() != null) {
                                // The match is exact and case sensitive. After the switch, the
                                // fields keep these UUIDs for later connections, even for a car
                                // with another adapter name.
                                if (car.getObdDeviceInfo().getName().equals("OBDBLE")) {
                                    serviceUuid = "0000ffe0-0000-1000-8000-00805f9b34fb";
                                    characteristicUuid = "0000ffe1-0000-1000-8000-00805f9b34fb";
                                    descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";
                                }
                            }
                        }
                    }

                    CrashHandler.write("MyGattCallback.START : " + Thread.currentThread().getName());
                    // Runs on BLE-Worker. Through closeGatt, any open GATT is dropped before the
                    // new connection starts.
                    connectDirect();

                    break;

            }
            return true;
        }

        /**
         * For example, fragments "01 0C\r41 0C 1A F8\r" and then "\r>" build a buffer whose text
         * before '>' splits into the lines "01 0C" and "41 0C 1A F8". The first line equals the
         * head's cmd, so the head is removed and both lines are parsed.
         */
        private void processReceived(byte[] data) {
            String buffer;
            String response = new String(data, StandardCharsets.UTF_8);

            responseBuffer.append(response);
            buffer = responseBuffer.toString();

            CrashHandler.debug("StandardCharsets.UTF_8: " + response.toString() + "Buffer: " + buffer);

            // Nothing is parsed and nothing new is written until the adapter's prompt arrives,
            // which keeps exactly one command in flight.
            if (buffer.contains(">")) {
                // end of response!!!!!!!!!!!!!!!!!!!!!!!!!!!!!
                String cmd = buffer.substring(0, buffer.indexOf('>'));
                String restString = buffer.substring(buffer.indexOf('>') + 1);

                // Only the first prompt is handled per call. A second complete answer already in
                // the rest waits until the next notification arrives.
                responseBuffer = new StringBuilder();
                responseBuffer.append(restString);

                CrashHandler.debug("CMD: " + cmd + " REST: " + restString);


                // Empty strings, stray prompts and status lines such as NO DATA or SEARCHING are
                // filtered out, so the count below covers only the echo and value lines.
                String[] lines = cmd.split("\r");
                List<String> lstCommands = new ArrayList<>();
                for (String s : lines) {
                    if (!s.isEmpty() && !s.equals(">") && !isSpecialResponse(s)) {
                        lstCommands.add(s);
                    }
                }

                // The head is removed only when the echo matches its cmd. Otherwise the answer is
                // dropped and the same head is written again below.
                if (lstCommands.size() > 1) {
                    ObdCommand currentCommand = commandQueue.get(0);

                    if (currentCommand.cmd.equals(lstCommands.get(0))) {
                        commandQueue.remove(currentCommand);
                        try {
                            // The timestamp is set only when parsing throws nothing, so answers
                            // that keep failing to parse still let the watchdog reconnect.
                            processResponse(lstCommands);
                            _lastSuccessfullRead = LocalDateTime.now();
                        } catch (Exception ex) {
                            String stacktrace = CrashHandler.stackTraceToString(ex);
                            CrashHandler.log(stacktrace);
                        }
                    }
                } else if (lstCommands.size() == 1) {
                    // there was a response but just the response of the command sent
                    // it may include "OK" "ERROR"
                    ObdCommand currentCommand = commandQueue.get(0);
                    CrashHandler.log("lstCommands.size() == 1" + "String was: " + lstCommands.get(0));
                    if (lstCommands.get(0).equals("OK")) {
                        CrashHandler.log("String was 'OK'");
                    }

                    // An RPM request answered by its echo alone counts toward the same
                    // three-strike stop as a zero reading in processResponse, since both share
                    // rpmZeroCount.
                    if (currentCommand.cmd.equals("01 0C"))
                    {
                        // The post-increment compares the old value, so the counts 0 and 1 pass.
                        // The third hit, when the old value is 2, resets the count and reloads the
                        // record.
                        if (rpmZeroCount++ == 2)
                        {
                            rpmZeroCount = 0;

                            reloadRecord();
                        }

                    }

                    if (currentCommand.cmd.equals(lstCommands.get(0))) {
                        commandQueue.remove(currentCommand);
                    }

                } else {
                    // No usable line was left, for example when every line was a status line. The
                    // head stays and is written again.
                    String stacktrace = "processDataReceived lstCommands.size() " + lstCommands.size();
                    CrashHandler.log(stacktrace);
                }


                // An empty queue ends the round: the log is saved and shown, and updateLog queues
                // the next round. Because of that, the get(0) below writes the first command of
                // the new round.
                if (commandQueue.isEmpty()) {
                    repository.getOdbLogRepository().saveOdbLog(currentLog);
                    if (obdListener != null) {
                        obdListener.onLog(currentLog);
                    }
                    updateLog();
                }

                writeCommand(commandQueue.get(0));
            }
        }
    }

    // counts RPM readings of zero; every third one stops the active time record
    int rpmZeroCount = 0;



    @Override
    protected NotificationInfo createIntentBuilder() {
        // The base class uses these values to build the foreground notification. The text starts
        // as a searching state, and message 3 replaces it once services are found.
        return new NotificationInfo(LogBookActivityNew.class, "BLE searching...", 26662, "BLE_CHANNEL", R.drawable.ic_connected);
    }

    @Override
    protected Boolean isConnected() {
        return connected;
    }

    @Override
    protected void setConnected(Boolean b) {
        connected = b;
    }

    // Implements callback methods for GATT events that the app cares about.  For example,
// connection change and services discovered.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Adapter output arrives here on a binder thread and is posted as message 1, so that all
        // parsing happens on BLE-Worker. Empty notifications are dropped.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            CrashHandler.log("onCharacteristicChanged .getService() UUID: " + characteristic.getService().getUuid() +
                    " BluetoothGattCharacteristi: UUID=" + characteristic.getUuid());
            byte[] data = characteristic.getValue();

            if (data != null && data.length > 0) {
                dataWorker.handler.obtainMessage(1, data).sendToTarget();

            } else {
                CrashHandler.debug("onCharacteristicChanged data empty");
            }

        }

        // Only logs. Reads do not touch the queue or the response buffer.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {

            CrashHandler.log("onCharacteristicRead characteristic.getService() UUID: " + characteristic.getService().getUuid() +
                    " BluetoothGattCharacteristi: UUID=" + characteristic.getUuid());

            String result = "";
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] data = characteristic.getValue();

                if (data != null && data.length > 0) {

                    String valAsString = new String(data, StandardCharsets.UTF_8);
                    result = "characteristic.getService() UUID: " + characteristic.getService().getUuid() +
                            " BluetoothGattCharacteristi: UUID=" + characteristic.getUuid() + " VALUE: " + valAsString;
                } else {
                    result = "onCharacteristicRead data leer";
                }
            } else {
                result = "onCharacteristicRead fail." + "Status was: " + status;
            }

            CrashHandler.debug(result);
        }

        // Only logs. The next write is paced by the '>' prompt in processReceived, not by write
        // completion.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            CrashHandler.log("onCharacteristicWrite .getService() UUID: " + characteristic.getService().getUuid() +
                    " BluetoothGattCharacteristi: UUID=" + characteristic.getUuid());
        }


        // Message 4 is posted whatever the status is, so the first command is written even if the
        // descriptor write failed.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                      int status) {
            CrashHandler.debug("onDescriptorWrite status: " + status);
            dataWorker.handler.obtainMessage(4, "").sendToTarget();
        }

        // Only wraps the values and posts message 5, so connection changes are handled on
        // BLE-Worker in order with earlier data.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            ConnectionEvent e = new ConnectionEvent(status, newState);
            dataWorker.handler.obtainMessage(5, e).sendToTarget();
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            CrashHandler.debug("onServicesDiscovered status: " + status);
            // On failure no message 3 is posted, so no characteristic is set up and no command is
            // written on this connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                dataWorker.handler.obtainMessage(3, "").sendToTarget();
            } else {
                CrashHandler.debug("onServicesDiscovered status: " + status + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                }
            }
        }


    };

    /**
     * The round being filled. It stays null until the first updateLog, which then replaces it
     * after each save.
     */
    private OdbLog currentLog = null;

    /**
     * Its head is the command whose answer is awaited. Message 3, updateLog and addCommand add to
     * it, and processReceived removes the head once the echo matches.
     */
    List<ObdCommand> commandQueue = new ArrayList<>();

    /**
     * Stamped at every connectDirect call, even when no car is set. The watchdog measures attempt
     * age from it.
     */
    LocalDateTime connectStartTime = null;


    @Override
    protected void doStuff(Intent intent) {


        CrashHandler.log("BLE SERVICE !!! doStuff");

        // Without the extra, autoConnect keeps its previous value, which starts as true.
        if (intent != null && intent.hasExtra("AUTO_CONNECT_TO_ADAPTER")) {
            autoConnect = intent.getBooleanExtra("AUTO_CONNECT_TO_ADAPTER", false);
        }

        if (getBluetoothGatt() != null) {
            CrashHandler.log("doStuff mBluetoothGatt != null");
            return;
        }

        // Every DataHandler path that touches the repository depends on doStuff having reached
        // this line.
        repository = ((TripApplication) getApplication()).getSession();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Initializes a Bluetooth adapter through BluetoothManager.
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            // A device without a Bluetooth adapter stops the service before any message is posted.
            stopSelf();
            return;
        }


        // Message 6 selects the car and connects on BLE-Worker, and message 1 starts the watchdog
        // loop on BLE-Controller.
        if (autoConnect) {
            dataWorker.handler.obtainMessage(6, "").sendToTarget();
            controlWorker.handler.obtainMessage(1, "").sendToTarget();
        }

    }


    /**
     * When no GATT exists the write is skipped, and the queue keeps its head. Exceptions are
     * logged, so the caller goes on without a write.
     */
    private void writeCommand(ObdCommand command) {
        if (getBluetoothGatt() == null) {
            CrashHandler.log("createOdbLogAsync mBluetoothGatt is null");
            return;
        }
        try {

            sendRawCommand(commandCharacteristic, command.cmd);


            CrashHandler.debug("COMMAND written: " + command.cmd);
        } catch (Exception ex) {
            CrashHandler.logException(ex);
        }
    }

    /**
     * Appends a carriage return as the line terminator. getBytes without an argument uses the
     * platform default charset, and the whole line goes out as one characteristic value.
     */
    private void sendRawCommand(BluetoothGattCharacteristic characteristic, String command) {
        command = command + "\r";
        characteristic.setValue(command.getBytes());
        getBluetoothGatt().writeCharacteristic(characteristic);
    }

    private boolean isSpecialResponse(String response) {
        // Uses substring matching, so a line such as "SEARCHING..." also counts.
        if (response.contains("NO DATA") ||
                response.contains("STOPPED") ||
                response.contains("SEARCHING") ||
                response.contains("BUS INIT") ||
                response.contains("BUSINIT") ||
                response.contains("UNABLE TO CONNECT")) {
            CrashHandler.debug("Special string found: " + response);
            return true;
        }


        return false;
    }

    /**
     * Adds to the tail, so the command is sent after everything already queued in the current
     * round and is answered within that round.
     */
    public void enqueueCommand(ObdCommand _cmd) {
        addCommand(_cmd);
    }

    /**
     * Applies only to a record of the current car. Without a car or record, or for another car's
     * record, nothing happens. The distance baseline is cleared before the trip is stopped, so the
     * next distance reading starts a new startDistance.
     */
    public void refreshRecord(ITimeRecord timeRecord)
    {
        if (timeRecord == null) {
            return ;
        }

        if (car == null)
        {
            return;
        }

        // The ids are compared with equals rather than ==, so equal boxed values match. For a car
        // with key 5 and a record whose car id is 7, the method returns without changes.
        Long carId = car.getPrimeKey();
        Long compId = timeRecord.getCarId();
        if (!carId.equals(compId))
        {
            return;
        }


        resetDistance();
        // Stops the record through the repository, using this service as the context.
        repository.getImageRepository().stopStopwatch(this, timeRecord);
    }

    // Parses the response lines of one command; the first line is the echoed command.
    protected boolean processResponse(List<String> lstOBd) {
        // processReceived ignores the boolean result, so the return values below only matter to
        // other callers.
        String command = lstOBd.get(0);

        if (command.equals("ATD") || command.equals("AT E1") ||
                command.equals("AT E0") || command.equals("AT SP 1") || command.equals("AT SP 0")
                || command.equals("AT L1") || command.equals("AT L0")
                || command.equals("AT S1") || command.equals("AT S0")
                || command.equals("AT H1") || command.equals("AT H0")
                ) {
            // An AT setting counts as accepted only when the second line is exactly OK.
            if (lstOBd.get(1).equals("OK")) {
                return true;
            } else {
                return false;
            }
        }

        if (command.equals("ATZ")) {
            // Returns true only when the second line matches this one banner text exactly. Any
            // other banner returns false.
            if (lstOBd.get(1).equals("ELM327 v2.1")) {
                return true;
            } else {
                return false;
            }
        }

        // Every PID block follows the same steps: the second line goes into a library command, its
        // buffer is filled, values are calculated, and the result is stored in currentLog. Each
        // block has its own try, so one bad value does not stop the blocks after it.
        if (command.equals("01 42")) {
            try {
                String rawData = lstOBd.get(1);
                ModuleVoltageCommand cmd = new ModuleVoltageCommand();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                currentLog.ModuleVoltage = cmd.getVoltage();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }


        if (command.equals("01 33")) {
            try {
                String rawData = lstOBd.get(1);
                BarometricPressure cmd = new BarometricPressure();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                currentLog.BarometricPressure = cmd.getMetricUnit();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }

        if (command.equals("01 0A")) {
            try {
                String rawData = lstOBd.get(1);
                FuelPressure cmd = new FuelPressure();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                currentLog.FuelPressure = cmd.getMetricUnit();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }


        if (command.equals("01 23")) {
            try {
                String rawData = lstOBd.get(1);
                FuelRailPressureCommand cmd = new FuelRailPressureCommand();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                currentLog.FuelRailPressure = cmd.getImperialUnit();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }

        if (command.equals("01 0B")) {
            try {
                String rawData = lstOBd.get(1);
                IntakeManifoldPressure cmd = new IntakeManifoldPressure();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                currentLog.IntakeManifoldPressure = cmd.getMetricUnit();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }

        if (command.equals("01 43")) {
            try {
                String rawData = lstOBd.get(1);
                AbsoluteLoadCommand cmd = new AbsoluteLoadCommand();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                currentLog.AbsoluteLoad = cmd.getPercentage();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }

        if (command.equals("01 44")) {
            try {
                String rawData = lstOBd.get(1);
                AirFuelRatioCommand cmd = new AirFuelRatioCommand();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                // The library returns a double, which is narrowed to float for the log field.
                currentLog.AirFuelRatio = (float) cmd.getAirFuelRatio();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }

        if (command.equals("01 5E")) {
            try {
                String rawData = lstOBd.get(1);
                FuelConsumptionRate cmd = new FuelConsumptionRate();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                currentLog.FuelConsumptionRate = cmd.getLitersPerHour();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }

        if (command.equals("01 2F")) {
            try {
                String rawData = lstOBd.get(1);
                // Create a fuel level object and fill the buffer.
                FuelLevel cmd = new FuelLevel();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                currentLog.FuelLevel = cmd.getPercentage();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }


        if (command.equals("01 51")) {
            try {
                String rawData = lstOBd.get(1);
                FuelType cmd = new FuelType();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                // Stored on the car object, not on the log. Message 3 queues a fuel type command
                // only while this value is null.
                car.setFuleTypeFromOBbdii(cmd.getIntResult());
                CrashHandler.log("FuelType read: " + cmd.getFormattedResult());

            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }

        if (command.equals("01 34")) {
            try {
                String rawData = lstOBd.get(1);
                WidebandAirFuelRatioCommand cmd = new WidebandAirFuelRatioCommand();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                currentLog.WidebandAirFuelRatio = cmd.getWidebandAirFuelRatio();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }

        if (command.equals("01 04")) {
            try {
                String rawData = lstOBd.get(1);
                // Create a engine load and fill the buffer.
                EngineLoad engineLoad = new EngineLoad();
                engineLoad.rawData = rawData;
                engineLoad.fillBufferMadePublicForTesting();
                // Perform the calculations.
                engineLoad.performCalculationsMadePublicForTesting();
                currentLog.EngineLoad = engineLoad.getPercentage();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }

        if (command.equals("01 0E")) {
            try {
                String rawData = lstOBd.get(1);
                TimingAdvance cmd = new TimingAdvance();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                currentLog.TimingAdvance = cmd.getPercentage();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }

        if (command.equals("01 11")) {
            try {
                String rawData = lstOBd.get(1);
                ThrottlePosition cmd = new ThrottlePosition();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                currentLog.ThrottlePosition = cmd.getPercentage();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }

        // Shares the command text with the air-fuel block above. Both blocks run on the same
        // answer, one filling AirFuelRatio and this one EquivalentRatio.
        if (command.equals("01 44")) {
            try {
                String rawData = lstOBd.get(1);
                EquivalentRatioCommand cmd = new EquivalentRatioCommand();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                currentLog.EquivalentRatio = cmd.getRatio();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }

        if (command.equals("01 06")) {
            try {
                String rawData = lstOBd.get(1);
                FuelTrimCommandShortBank1 cmd = new FuelTrimCommandShortBank1();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                currentLog.FuelTrimShortBank1 = cmd.getPercentage();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }

        if (command.equals("01 07")) {
            try {
                String rawData = lstOBd.get(1);
                FuelTrimCommandLongBank1 cmd = new FuelTrimCommandLongBank1();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                currentLog.FuelTrimLongBank1 = cmd.getPercentage();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }

        if (command.equals("01 08")) {
            try {
                String rawData = lstOBd.get(1);
                FuelTrimCommandShortBank2 cmd = new FuelTrimCommandShortBank2();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                currentLog.FuelTrimShortBank2 = cmd.getPercentage();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }

        if (command.equals("01 09")) {
            try {
                String rawData = lstOBd.get(1);
                FuelTrimCommandLongBank2 cmd = new FuelTrimCommandLongBank2();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                currentLog.FuelTrimLongBank2 = cmd.getPercentage();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }

        if (command.equals("01 0F")) {
            try {
                String rawData = lstOBd.get(1);
                AirIntakeTemperature cmd = new AirIntakeTemperature();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                currentLog.AirIntakeTemperature = cmd.getTemperature();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }

        if (command.equals("01 46")) {
            try {
                String rawData = lstOBd.get(1);
                AmbientAirTemperature cmd = new AmbientAirTemperature();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                currentLog.AmbientAirTemperature = cmd.getTemperature();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }

        if (command.equals("01 05")) {
            try {
                String rawData = lstOBd.get(1);
                EngineCoolantTemperature cmd = new EngineCoolantTemperature();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                currentLog.EngineCoolantTemperature = cmd.getTemperature();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }

        if (command.equals("01 5C")) {
            try {
                String rawData = lstOBd.get(1);
                OilTemp cmd = new OilTemp();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                currentLog.OilTemp = cmd.getTemperature();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }

        if (command.equals("01 3C")) {
            try {
                String rawData = lstOBd.get(1);
                CatalystTemperatureBank1Sensor1 cmd = new CatalystTemperatureBank1Sensor1();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                currentLog.CatalystTemperatureBank1Sensor1 = cmd.getTemperature();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }

        if (command.equals("01 3E")) {
            try {
                String rawData = lstOBd.get(1);
                CatalystTemperatureBank1Sensor2 cmd = new CatalystTemperatureBank1Sensor2();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                currentLog.CatalystTemperatureBank1Sensor2 = cmd.getTemperature();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }

        if (command.equals("01 3D")) {
            try {
                String rawData = lstOBd.get(1);
                CatalystTemperatureBank2Sensor1 cmd = new CatalystTemperatureBank2Sensor1();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                currentLog.CatalystTemperatureBank2Sensor1 = cmd.getTemperature();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }

        if (command.equals("01 3F")) {
            try {
                String rawData = lstOBd.get(1);
                CatalystTemperatureBank2Sensor2 cmd = new CatalystTemperatureBank2Sensor2();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                currentLog.CatalystTemperatureBank2Sensor2 = cmd.getTemperature();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }

        // Joins every line after the echo, since this answer spans several lines. The buffer fill
        // step is skipped, and the VIN is calculated from the joined text, set on the car and
        // saved.
        if (command.equals("09 02")) {
            try {
                VinCommand vinCommand = new VinCommand();
                vinCommand.rawData = "";

                for (int i = 1;
                     i < lstOBd.size();
                     i++) {
                    vinCommand.rawData = vinCommand.rawData + lstOBd.get(i);
                }

                vinCommand.performCalculationsMadePublicForTesting();
                String vin = vinCommand.getFormattedResult();
                CrashHandler.log("VIN1: " + vin);
                car.setVin(vin);
                repository.getSettings().insert(car);
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }

        // Not wrapped in try. An exception here goes to the catch in processReceived, skips the
        // later blocks and leaves _lastSuccessfullRead unchanged.
        if (command.contains("01 00") || command.contains("01 20") || command.contains("01 40")
                    || command.contains("01 60") || command.contains("01 80")


                ) {

                if (command.contains("01 00")) {
                    // Each range is stored as the joined answer lines, and the car is saved once
                    // after all matching ranges are set.
                    car.set_0100(joinResponseLines(lstOBd));
                }

                if (command.contains("01 20")) {
                    car.set_0120(joinResponseLines(lstOBd));
                }

                if (command.contains("01 40")) {
                    car.set_0140(joinResponseLines(lstOBd));
                }

                if (command.contains("01 60")) {
                    car.set_0160(joinResponseLines(lstOBd));
                }

                if (command.contains("01 80")) {
                    car.set_0180(joinResponseLines(lstOBd));
                }

                repository.getSettings().insert(car);


        }


        if (command.contains("01 0D")) {
            try {
                String rawData = lstOBd.get(1);
                // Create a speed object and fill the buffer.
                SpeedCommand speedCmd = new SpeedCommand();
                speedCmd.rawData = rawData;
                speedCmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                speedCmd.performCalculationsMadePublicForTesting();
                currentLog._speed = speedCmd.getMetricSpeed();
            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }
        // A reading of 0 counts toward the zero limit. Any reading other than 0 and -1 starts a
        // time record if none is active.
        if (command.contains("01 0C")) {
            try {
                String rawData = lstOBd.get(1);
                RPMCommand rpmCommand = new RPMCommand();
                rpmCommand.rawData = rawData;
                // Fill the buffer and perform calculations.
                rpmCommand.fillBufferMadePublicForTesting();
                rpmCommand.performCalculationsMadePublicForTesting();
                currentLog._rpm = rpmCommand.getRPM();

                if (currentLog._rpm == 0)
                {
                    // Non-zero readings do not reset the count, so the three zero readings need
                    // not come one after another.
                    if (rpmZeroCount++ == 2)
                    {
                        rpmZeroCount = 0;
                        reloadRecord();
                    }
                }

                if (currentLog._rpm != 0 && currentLog._rpm != -1)
                {
                    ensureTimeRecord();
                }

            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }


        if (command.contains("01 31")) {
            try {
                String rawData = lstOBd.get(1);
                DistanceSinceCCCommand cmd = new DistanceSinceCCCommand();
                cmd.rawData = rawData;
                cmd.fillBufferMadePublicForTesting();
                // Perform the calculations.
                cmd.performCalculationsMadePublicForTesting();
                currentLog._distance = cmd.getKm();

                // The value is stored in metres. A reading of 85.4 km becomes 85 times 1000, which
                // is 85000, and is saved only when a reference mileage exists and no cleared-codes
                // mileage is set yet.
                if (getCar() != null && currentLog._distance != null)
                {
                    if (getCar().getReferenceMileage() != null && getCar().getMileageSinceCodesCleared() == null)
                    {
                        CrashHandler.log("Cars reference mileage changed or is not set. We need to set DTC again.");

                        getCar().setMileageSinceCodesCleared(currentLog.getDistance().intValue() * 1000);
                        repository.getSettings().insert(getCar());
                    }
                }

            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }


        if (command.contains("03")) {
            try {
                String rawData = lstOBd.get(1);
                // The formatted codes go into the log and, when a listener is set, also to the
                // listener.
                TroubleCodesCommand tcc = new TroubleCodesCommand();
                tcc.rawData = rawData;
                tcc.fillBufferMadePublicForTesting();
                // Perform the calculations.
                tcc.performCalculationsMadePublicForTesting();
                // Format.
                currentLog.TroubleCodes = tcc.getFormattedResult();


                if (troubleCodesListener != null)
                {
                    troubleCodesListener.onTroubleCodesRead(currentLog.TroubleCodes);
                }

            } catch (Exception ex) {
                CrashHandler.logException(ex);
            }
        }


        // Once past the AT and ATZ checks, the method always returns true, whether or not a block
        // matched.
        return true;
    }

    private Car getCar() {
        return car;
    }

    /**
     * Looks the record up by previous-version id. refreshRecord returns at once when the lookup
     * gives null.
     */
    private void loadRecordById(Long recordId) {
        ITimeRecord timeRecord = repository.getTimeRecordDao().findByPreviousVersionId(recordId);
        refreshRecord(timeRecord);
    }

    /**
     * Reads the active time record again and stops it; refreshRecord ignores a null result.
     */
    private void reloadRecord() {
        // Uses the same lookup as loadRecordById but skips the -1 check, so the lookup runs even
        // when no record is active.
        long timeRecordId = app.route.AppPreferences.getRecordingTimerecordId(this);

            ITimeRecord timeRecord = repository.getTimeRecordDao().findByPreviousVersionId(timeRecordId);
            refreshRecord(timeRecord);
    }

    private Context getContext() {
        return this;
    }

    /**
     * Skips the echo line, drops the first four characters of each later line and ends each kept
     * line with a carriage return. A line shorter than four characters throws
     * StringIndexOutOfBoundsException.
     */
    public static String joinResponseLines(List<String> lstOBd) {
        String obdResponse = "";
        for (
                int i = 1;
                i < lstOBd.size();
                i++) {
            obdResponse += lstOBd.get(i).substring(4) + "\r";
        }
        return obdResponse;
    }



    /**
     * Closes one round and opens the next. Before replacing the log, it reads the previous log's
     * distance. The first reading after a reset sets the baseline, and later ones update
     * distanceDelta. The new log takes the current time and the active record id, then the car's
     * commands are queued.
     */
    private void updateLog() {
        if (currentLog != null) {
            // A round without a distance answer leaves the baseline and the delta unchanged.
            if (currentLog.getDistance() != null) {
                if (startDistance == null) {
                    startDistance = currentLog.getDistance().intValue() * 1000;
                } else {
                    distanceDelta = (currentLog.getDistance().intValue() * 1000) - startDistance;
                }
            }
        }

        currentLog = new OdbLog();
        currentLog.setTime(LocalDateTime.now());
        currentLog._timeRecordId = app.route.AppPreferences.getRecordingTimerecordId(this);

        // The cast needs car to be a Car instance; any other Car throws ClassCastException.
        commandQueue.addAll(getCarCommands((Car) car));

        if (troubleCodesListener != null && troubleCodesListener.isReadingTroubleCodes())
        {
            commandQueue.add(new TroubleCodesCommand());
        }

    }

    private void ensureTimeRecord()
    {
        // Only when no record is active. The new record gets the car's key and is started, then
        // read back using the id now stored in preferences.
        if (app.route.AppPreferences.getRecordingTimerecordId(this) == -1) {
            timeRecord = new TimeRecord();
            timeRecord.setCarId(car.getPrimeKey());
            saveRecord(timeRecord, true);

            TimeRecordDao bepo = repository.getTimeRecordDao();
            timeRecord = bepo.findByPreviousVersionId(app.route.AppPreferences.getRecordingTimerecordId(this));
        }
    }

    /**
     * Starts the record first, then optionally plays the notification sound. Any sound failure is
     * printed and ignored, so it cannot undo the start.
     */
    private void saveRecord(ITimeRecord ot, boolean background) {
        repository.getImageRepository().startAutomatically(this, ot, background);
        try {
            if (AppPreferences.isPlaySoundOnEngineStart(getContext())) {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getContext(), notification);
                r.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands bound clients in the same process this service instance, so they can set listeners or
     * queue commands.
     */
    public class LocalBinder extends Binder {
        public OdbBluetoothLEService getService2() {
            return OdbBluetoothLEService.this;
        }
    }

    /**
     * Starts as true. When false, doStuff posts nothing, message 3 does not rebuild the queue,
     * message 4 writes nothing and a disconnect does not schedule a reconnect.
     */
    private boolean autoConnect = true;
    private final IBinder binder = new LocalBinder();


    public void addCommand(ObdCommand _cmd) {
        commandQueue.add(_cmd);
    }

    /**
     * Stamps connectStartTime before checking the car, so the watchdog counts even attempts that
     * return early. getRemoteDevice throws IllegalArgumentException for a malformed address. With
     * autoConnect set to false, connectGatt tries a direct connection, and the outcome arrives as
     * message 5.
     */
    public void connectDirect()
    {
        CrashHandler.debug("connectDirect");

        CrashHandler.write("MSG_GATT_CONNECTED newState == BluetoothProfile.STATE_DISCONNECTED: " + Thread.currentThread().getName());
        connectStartTime = LocalDateTime.now();

        if (car == null) {
            CrashHandler.debug("connectDirect no car");
            return;
        }

        BluetoothDevice mDevice = bluetoothAdapter.getRemoteDevice(car.getOBIIAdress());

        // Any earlier GATT is closed before a new one is opened, so the callbacks come from one
        // connection only.
        closeGatt();

        bluetoothGatt = mDevice.connectGatt(getApplication(), false, gattCallback);
    }

    /**
     * Clears both values. The next distance reading in updateLog then starts a new baseline, and
     * the delta stays null until the reading after that.
     */
    public void resetDistance()
    {
        startDistance = null;
        distanceDelta = null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        CrashHandler.log("OdbBluetoothLEService.onUnbind... _callback = null");
        return super.onUnbind(intent);
    }


    /**
     * Closes the GATT before quitting the workers, then drops their pending messages and ends both
     * threads.
     */
    @Override
    public void onDestroy() {
        CrashHandler.log("onDestroy");

        closeGatt();
        dataWorker.shutdown();
        controlWorker.shutdown();

        super.onDestroy();
    }
}
