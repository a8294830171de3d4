/*
 * Runs an OBD-II adapter session as a foreground service. A start intent either names one adapter
 * or asks to scan every stored car's Bluetooth address until one connects. A car id opens a Wi-Fi
 * connector to the address in preferences; a device address opens a Bluetooth connector. Once a
 * connector is open, an ObdCommandRunner built around loopCallbacks is given the ObdLogger init
 * commands, and its stop() callback either goes back to scanning or stops the service. The static
 * running flag is read by the scan task and by loopCallbacks.isReady(), so background work gives
 * up once onDestroy clears it. Bound clients reach the instance through LocalBinder to queue
 * commands or to hand the connection between the runner and a CanConnection monitor with
 * setActive.
 */
package com.dravavik.logbook.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import app.trip.TripApplication;

import base.ForegroundService;

import can.CanConnection;

import car.Car2;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.protocol.ResetTroubleCodesCommand;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.alarm.receivers.BluetoothScanAlarmReceiver;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.OdbLog;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.route.BackgroundTask;

import connection.BluetoothConnector;
import connection.ConnectionParams;
import connection.WifiConnector;

import app.obd.logger.ObdLogger;

import repository.DataAccess;

import app.route.AppPreferences;
import app.route.CrashHandler;
import app.route.DistanceFormatter;
import app.route.CrashHandler;

import java.io.File;
import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * OBD-II service class for connection, data retrieval and data transmission.
 *
 * */
public class OdbBluetoothService extends ForegroundService {

    /**
     * Returned to every binding client; LocalBinder exposes this instance so callers in the same
     * process call its public methods directly.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * The open adapter connection, or null while searching and after disconnect();
     * createNotificationInfo also reads it to choose between the searching and connected text.
     */
    public ConnectionParams connector;

    protected DataAccess dataManager;
    private CarChangedReceiver carChangedReceiver;
    /**
     * Built anew each time a connection is made, so it is null until then; onDestroy, queueCommand
     * and setActive check for that.
     */
    ObdCommandRunner commandLoop ;
    /**
     * Handed to the command runner through loopCallbacks.getCallback(); nothing in this class
     * assigns it.
     */
    public ObdCommandRunner.ObdRunnerListener dataSource;

    protected DistanceFormatter settings;
    CanConnection monitor;

    public static Integer serviceId;
    /**
     * Static so the scan task, the runner context and other components can read it; once false,
     * scan rounds stop and isReady() reports false.
     */
    public static boolean running;

    /**
     * Non-null only while a scan round is in progress; set before the background task starts and
     * cleared when it finishes or the service is destroyed.
     */
    public static LocalDateTime searchStartTime;
    /**
     * Non-null while a connection attempt to one named adapter is pending; afterConnect, onFail
     * and onDestroy clear it.
     */
    public static LocalDateTime connectStartTime;

    public static OdbLog currentOdbLog;

    /**
     * Read when setActive(false) creates a CanConnection, so it must be set before the service is
     * made inactive.
     */
    public CanConnection.Listener monitorListener;

    public Car2 selectedCar = null;

    /**
     * True while the command runner owns the connection; false while the connection is handed to
     * the CAN monitor.
     */
    boolean active = true;

    /**
     * Each extra is checked on its own. If both CAR_ID and DEVICE_ADRESS are present, the
     * Bluetooth block runs second and its connector and car replace the Wi-Fi ones. TRY_TO_FIND is
     * checked independently and can start a scan after the same intent has begun a direct
     * connection.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent !=null) {
            if(intent.hasExtra("RECOVER")){
                CrashHandler.log("Trying to recover");
            }

            // A further start while a connection exists is ignored, so the running session keeps
            // its connector and car.
            if(connector!=null) {
                CrashHandler.log("_connector not null! This must not happen!!");
                return;
            }
            if(intent.hasExtra("CAR_ID") || intent.hasExtra("DEVICE_ADRESS")) {

                //car
                if (intent.hasExtra("CAR_ID")) {
                    Long carId = intent.getLongExtra("CAR_ID", -1);
                    selectedCar = dataManager.getSettings().loadById(carId);
                  // The car id only chooses the car; the Wi-Fi address and port come from
                  // preferences.
                  connector = new WifiConnector( AppPreferences.getObdWifiIp(this), AppPreferences.getObdWifiPort(this));
                }

                //bt-address
                if(intent.hasExtra("DEVICE_ADRESS")){
                    String deviceAdress = intent.getStringExtra("DEVICE_ADRESS");
                    // The Bluetooth address is also the key used to look up the car, through
                    // findByName.
                    selectedCar = dataManager.getSettings().findByName(deviceAdress);
                    connector = new BluetoothConnector(deviceAdress);
                }

                if(connector==null){
                    CrashHandler.log(getClass().getName()+".onStartCommand could not create connector for adapter of ="+selectedCar.toString()+" stopSelf()");
                    stopSelf();
                    return;
                }else{
                    CrashHandler.log(getClass().getName()+".onStartCommand car="+selectedCar.toString());
                }

                // The timeout preference is multiplied by 1000 before it reaches the runner, so a
                // setting of 10 is passed as 10000.
                int timeout=  AppPreferences.getObdiiTimeout(this);
                commandLoop = new ObdCommandRunner(loopCallbacks, dataManager, connector, timeout*1000, AppPreferences.getObdiiCommandDelay(this));

                // The runner must already exist here, because afterConnect feeds the init commands
                // to it.
                tryToConnectToSpecificAdapter(0);
            }

            //all cars are scanned

            if(intent.hasExtra("TRY_TO_FIND")){
                // connector is still null at this point, so the notification shows the searching
                // text while the scan starts with retry count 1.
                showNotification();
                findAdapterInRange(0,1, -1);
              }

        }else{
            CrashHandler.log(getClass().getName()+".onStartCommand intent is null");
            stopSelf();
        }
    }

    /**
     * Each start helper sends an explicit intent with one marker extra, using
     * startForegroundService on Android O and later, where background services must be started
     * that way.
     */
    public static void startRecover(Context context){
        Intent i = new Intent(context, OdbBluetoothService.class);
        // onHandleIntent only logs RECOVER; with no other extra, such an intent connects nothing
        // and starts no scan.
        i.putExtra("RECOVER",true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
    }

    /**
     * onHandleIntent later finds the car again by this address and opens a Bluetooth connector to
     * it.
     */
    public static void startForDevice(Context context, Car2 car  ){
        Intent i = new Intent(context, OdbBluetoothService.class);
        i.putExtra("DEVICE_ADRESS", car.getOBIIAdress());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
    }

    public static void startTryToFind(Context context  ){
        Intent i = new Intent(context, OdbBluetoothService.class);
        i.putExtra("TRY_TO_FIND", true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }
    }


    /**
     * Lets a client bound in the same process get this service object directly.
     */
    public class LocalBinder extends Binder {
        public OdbBluetoothService getService() {
            return OdbBluetoothService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Sets up the shared data session and the CAR_CHANGED receiver before any intent is handled;
     * onDestroy unregisters the receiver.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        dataManager = ((TripApplication) getApplication()).getSession();
        settings = new DistanceFormatter(AppPreferences.getActiveUnit(this));

        carChangedReceiver = new CarChangedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("CAR_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(carChangedReceiver, filter);
    }

/**
 * Reloads selectedCar when a broadcast reports a change to that same car, so getCar() gives the
 * runner the current settings. Changes to other cars, and broadcasts that arrive while no car is
 * selected, are only logged or ignored.
 */
public class CarChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        CrashHandler.log("CarChangedReceiver.onReceive");
        if("CAR_CHANGED".equals(action) && selectedCar!=null) {

            Long changedCarId = intent.getLongExtra("CHANGED_CAR_ID", -1);
            if(changedCarId.equals(selectedCar.getPrimeKey())){
                CrashHandler.log("CarChangedReceiver.onReceive. Id =  "+changedCarId);
                selectedCar = dataManager.getSettings().loadById(changedCarId );
            }else{
                CrashHandler.log("Some other car has changed CarChangedReceiver.onReceive. Id =  "+changedCarId);
            }

        }
    }
}

    /**
     * The text follows the connection state: the searching text while connector is null, otherwise
     * the connected text, with the car's name added when a car is known.
     */
    @Override
    protected NotificationInfo createNotificationInfo() {
        String text =  getString((R.string.searching_obdii_adapter));

        if(connector!=null){
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.obdii_connected));
            if(selectedCar!=null) {
                sb.append(" ");
                sb.append(getString(R.string.to_car));
                sb.append(" ");
                sb.append(selectedCar.toString());
            }
            text = sb.toString();
        }
        return new NotificationInfo(
                com.dravavik.logbook.MainActivity.class,
                text,
                993456789,
                "OBD",
                R.drawable.ic_connected
        );
    }

    /**
     * Both overrides are backed by the static running flag, so background tasks can read it
     * without holding a reference to the service.
     */
    @Override
    protected Boolean isRunning() {
        return running;
    }

    @Override
    protected void setRunning(Boolean aBoolean) {
        running = aBoolean;
    }


    /**
     * Returns true at the first car set to be triggered by its OBD-II adapter. An empty car list
     * gives false, which makes findAdapterInRange stop the service.
     */
    boolean atLeastOneCarHasTrigger(){
        boolean atLeastOneCarHasObdiiAdapterAsTrigger=false;
        List<Car2> allCars = dataManager.getSettings().listAll();
        for(Car2 car : allCars){
            if(car.getTriggerByObdiiDevice()==true){
                atLeastOneCarHasObdiiAdapterAsTrigger=true;
                break;
            }
        }
        return atLeastOneCarHasObdiiAdapterAsTrigger;
    }

    /**
     * Runs one scan round. The preconditions are checked on the calling thread; a background task
     * then sleeps delay ms and tries each car's Bluetooth address. handleResult, back on the main
     * thread, either starts the command runner or calls findAdapterInRange again. That call only
     * schedules a new task, so rounds repeat without nesting until a connection is made, the
     * service stops, or a precondition fails.
     */
    private void findAdapterInRange(int delay, int retry, int maxRetry ) {
        CrashHandler.log(getClass().getName() + ".findAdapterInRange...");

        // Rechecked every round, so switching off the adapter trigger for all cars ends a scan in
        // progress.
        if(!atLeastOneCarHasTrigger()){
            CrashHandler.log(getClass().getName() +".findAdapterInRange  atLeastOneCarHasObdiiAdapterAsTrigger ==false");
            stopSelf();
            return;
        }

        //do not start if ouside working hours
        if(BluetoothScanAlarmReceiver.isOutsideWorkingHours(this)){
            CrashHandler.log(getClass().getName() +".findAdapterInRange outside working hours");
            this.stopSelf();
            return;
        }

        // A round can be scheduled after the service has been destroyed; any leftover search time
        // is cleared and no task is started.
        if(running == false){

            if(searchStartTime!=null){
                searchStartTime = null;
                CrashHandler.log(getClass().getName() + ".findAdapterInRange SEARCHING_MODE was not null!");
            }
            CrashHandler.log(getClass().getName() + ".findAdapterInRange still running but service already stopped...");
            return;
        }
        searchStartTime = LocalDateTime.now();

        new BackgroundTask(){

            @Override
            protected Object doInBackground(Object[] params) {
                return findAdapter((Void[])params);
            }

            @Override
            protected void onPostExecute(Object o) {
                handleResult((Void)o);
            }

            protected void handleResult(Void aVoid){
                super.onPostExecute(aVoid);
                // The search time is cleared before anything else, so it is null even when this
                // round ends in disconnect or leads to another round.
                searchStartTime = null;

                // The service may have stopped while the task slept or connected; any connection
                // found by then is closed.
                if(running == false){
                    CrashHandler.log(OdbBluetoothService.this.getClass().getName() + ".findAdapterInRange.AsyncTask still running but service already stopped...");
                    disconnect();
                    return;
                }

                CrashHandler.log(OdbBluetoothService.this.getClass().getName() + ".findAdapterInRange.onPostExecute");

                // A fresh runner is built for each connection found by scanning, and it gets the
                // same init commands and queueCommands call as afterConnect and setActive(true).
                if(connector!=null &&  ((BluetoothConnector) connector).isConnected() ) {
                    CrashHandler.log(OdbBluetoothService.this.getClass().getName() + ".findAdapterInRange.onPostExecute connected successfully => " + selectedCar.toString());
                    showNotification();
                    int timeout=  AppPreferences.getObdiiTimeout(OdbBluetoothService.this);
                    commandLoop = new ObdCommandRunner(loopCallbacks, dataManager, connector, timeout*1000, AppPreferences.getObdiiCommandDelay(OdbBluetoothService.this));

                    commandLoop.addCommands(ObdLogger.initCommands());
                    commandLoop.queueCommands();

                }else{
                    CrashHandler.log( OdbBluetoothService.this.getClass().getName() +".findAdapterInRange.onPostExecute _connector is null");

                    // With a running stopwatch record whose car has OBD device info, the next
                    // round waits 5000 ms and keeps the same retry count. Otherwise it waits for
                    // the command-delay preference and retry goes up by one, so 1 becomes 2.
                    // Either pause is applied by the Thread.sleep in findAdapter.
                    ITimeRecord trRunning = dataManager.getImageRepository().getCurrentRecord();
                    if(trRunning !=null && dataManager.getSettings().loadById(trRunning.getCarId()).getObdDeviceInfo() != null){
                        CrashHandler.log(OdbBluetoothService.this.getClass().getName() + ".findAdapterInRange.trRunning !=null && car.getObdDeviceInfo() != null");
                        findAdapterInRange(5000, retry, maxRetry);
                    }else{
                        CrashHandler.log( OdbBluetoothService.this.getClass().getName() +".findAdapterInRange self call. Retry: "+retry+" MaxRetryCount: "+maxRetry );
                        findAdapterInRange(AppPreferences.getObdiiCommandDelay(OdbBluetoothService.this), retry +1, maxRetry);
                    }
                }
            }
            // Runs off the main thread. delay is 0 on the first round and is set by the previous
            // round after that. An interrupted sleep is only printed, and the attempt goes ahead.
            protected  Void findAdapter(Void ... vd){

                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Rechecked after the sleep, because the service may have been destroyed during
                // it.
                if(running == false){
                    CrashHandler.log(OdbBluetoothService.this.getClass().getName() + ".findAdapterInRange.AsyncTask.doInBackground still running but service already stopped...");
                    disconnect();
                    return null;
                }

                //Loop over cars and try to connect to the first adapter that is in range
                List<Car2> allCars = dataManager.getSettings().listAll();

                // Cars are tried in the order listAll returns them, and the loop stops at the
                // first successful connect(); cars without an address are skipped. A failed
                // attempt clears connector and selectedCar, so a car that failed is never left
                // selected; if every attempt fails, handleResult finds connector null and treats
                // the round as not found.
                for(Car2 car : allCars) {
                    if(car.getOBIIAdress() ==null){
                        continue;
                    }

                    connector = new BluetoothConnector(car.getOBIIAdress());
                    try {
                        connector.connect();
                        selectedCar = car;
                        break;
                    } catch (Exception e) {
                        connector=null;
                        selectedCar = null;
                        e.printStackTrace();
                        CrashHandler.logException(e);
                    }
                }
                return null;
            }
        }.execute(new Void[0]);
    }

    /**
     * Passes delayMillis to connectWithListener: 0 for the first try and 5000 for each retry. On
     * success the notification is refreshed and the runner built in onHandleIntent gets the init
     * commands. On failure the attempt repeats as long as a stopwatch record is running; otherwise
     * the service stops.
     */
    private void tryToConnectToSpecificAdapter(int delayMillis){
        connectStartTime = LocalDateTime.now();
        connector.connectWithListener(new ConnectionParams.ConnectionListener() {

            @Override
            public void beforeConnect() {
                CrashHandler.log(getClass().getName() + ".tryToConnectToSpecificAdapter.beforeConnect...");
            }
            @Override
            public void afterConnect() {
                connectStartTime = null;
                showNotification();

                CrashHandler.log(getClass().getName() + ".tryToConnectToSpecificAdapter.afterConnect...");

                commandLoop.addCommands(ObdLogger.initCommands());
                commandLoop.queueCommands();
            }
            @Override
            public void onFail(Exception exc) {
                connectStartTime = null;
                //check if a stopwatch is running
                ITimeRecord trRunning =  dataManager.getImageRepository().getCurrentRecord();

                if(trRunning!=null){
                    CrashHandler.log(OdbBluetoothService.this.getClass().getName() + "tryToConnectToSpecificAdapter.onFail Stoppwatch is running so retry: "+CrashHandler.stackTraceToString(exc));
                    tryToConnectToSpecificAdapter(5000);
                }else{
                    CrashHandler.log(OdbBluetoothService.this.getClass().getName() + "tryToConnectToSpecificAdapter.onFail: "+CrashHandler.stackTraceToString(exc));
                    stopSelf();
                }
            }
        }, delayMillis);
    }


    /**
     * Static state is cleared first, so any scan round or runner that checks running gives up. The
     * CAN monitor is stopped before disconnect() closes the connector whose streams it uses.
     */
    @Override
    public void onDestroy() {
        running = false;
        searchStartTime = null;
        connectStartTime=null;
        currentOdbLog = null;

        CrashHandler.log(getClass().getName()+".onDestroy() ");

        if(commandLoop!=null)   commandLoop.onDestroy2();

        handler.removeCallbacks(recheckTask);
        if(monitor!=null){
            monitor.stop();
            monitor = null;
        }

        if(carChangedReceiver!=null){
            unregisterReceiver(carChangedReceiver);
        }

        disconnect();

        super.onDestroy();
    }

    /**
     * The runner reads the listener, its readiness, the service context and the selected car
     * through this object; stop() decides what follows when the runner calls it.
     */
    ObdCommandRunner.ObdRunnerContext loopCallbacks =new ObdCommandRunner.ObdRunnerContext() {
        @Override
        public ObdCommandRunner.ObdRunnerListener getCallback(){
            return dataSource;
        }

        @Override
        public boolean isReady(){
                // False once the service is destroyed, and also while the connection belongs to
                // the CAN monitor.
                return running && active;
        }

        @Override
        public Service getContext(){
            return OdbBluetoothService.this;
        }

        @Override
        public void stop(){

            // With no car known, or with a car that is triggered by its adapter, the connection is
            // dropped and scanning restarts at retry 1. A car not set as OBD-triggered stops the
            // service instead.
            if(selectedCar ==null || selectedCar.getTriggerByObdiiDevice()==true){
                disconnect();
                showNotification();
                findAdapterInRange(0,1, -1);
            }
            else{
                stopSelf();
            }
        }

        @Override
        public Car getCar() {
            // Casts the Car2 to the Car entity; a null selectedCar is returned as null.
            return (Car) selectedCar;
        }
    };

    /**
     * Forgets the connection and the selected car. If close() throws, the error is logged and
     * connector is still set to null below, so a failed close leaves no connector behind.
     */
    public void disconnect() {
        if(connector!=null) {
            try {
                connector.close();
                connector=null;
            } catch (Exception e) {
                e.printStackTrace();
                CrashHandler.logException(e);
            }
        }
        connector=null;
        selectedCar = null;
    }

    /**
     * Commands sent before any connection exists are dropped, because commandLoop is still null;
     * reset-trouble-codes commands are also logged.
     */
    public void queueCommand(final ObdCommand cmd) {
        if(cmd instanceof ResetTroubleCodesCommand){
            CrashHandler.log("cmd instanceof ResetTroubleCodesCommand");
        }
        if(commandLoop !=null) {
            commandLoop.addCommand(cmd);
        }
    }

    /**
     * Text goes out only through an active CAN monitor; otherwise it is dropped.
     */
    public void displayMessage(final String msg){
        if(monitor!=null) {
            monitor.send(msg);
        }
    }

    //while inactive the connection is handed over to the CAN monitor
    public void setActive(boolean newActive) {
        // Stored first, so isReady() and recheckTask see the new state at once.
        active = newActive;

        // Reactivating stops the monitor and restarts the runner with the init commands.
        if(active){
            if(monitor!=null){
                monitor.stop();
                monitor = null;
            }

            if(commandLoop!=null) {
                commandLoop.addCommands(ObdLogger.initCommands());
                commandLoop.queueCommands();
            }
        }else{
            // Deactivating waits for a usable connection: with no connector it checks again in
            // 1000 ms, and while the runner is busy in 6000 ms. recheckTask only calls
            // setActive(false) again if active is still false, so setting it true ends the
            // polling.
            if(connector==null){
                handler.postDelayed(recheckTask,1000);
            }else {
                if (commandLoop != null && commandLoop.isRunning()) {
                    handler.postDelayed(recheckTask, 6000);
                } else {
                    // The monitor is built once on the connector's streams and reused after that;
                    // if it can't be built, another attempt is scheduled in 6000 ms.
                    if (monitor == null) {
                        try {
                            monitor = new CanConnection(connector.getInputStream(), connector.getOutputStream(), monitorListener);
                            monitor.setLogFile(new File(getFilesDir(), "can_monitor.log"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            CrashHandler.logException(e);
                            handler.postDelayed(recheckTask, 6000);
                            return;
                        }
                    }
                    monitor.start();
                }
            }
        }
    }

    /**
     * Bound to the looper of the thread that creates the service, so recheckTask runs there;
     * onDestroy removes any pending run.
     */
    Handler handler = new Handler();
    Runnable recheckTask = new Runnable() {
        @Override
        public void run() {
            if(!active){
                setActive(false);
            }
        }
    };
    /**
     * Only logs, then leaves the rest to the base class.
     */
    @Override
    public boolean onUnbind(Intent i){
        CrashHandler.log("OdbBaseService.onUnbind... _callback = null");
        return super.onUnbind(i);
    }

}
