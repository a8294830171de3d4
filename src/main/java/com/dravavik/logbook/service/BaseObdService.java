package com.dravavik.logbook.service;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;

import com.dravavik.logbook.entities.Car;
import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.control.DistanceSinceCCCommand;
import com.github.pires.obd.commands.control.VinCommand;
import com.github.pires.obd.commands.engine.RPMCommand;
import com.github.pires.obd.commands.protocol.OdbRawCommand;

import java.util.ArrayList;
import java.util.List;

import app.obd.logger.ObdLogger;
import base.ForegroundService;

/**
 * Base of the OBD-II service that talks to a BLE adapter: the foreground notification (whose
 * text can be changed while connected), the GATT client, and the command lists a round is built
 * from.
 */
public abstract class BaseObdService extends ForegroundService {

    /** The GATT client of the adapter; null while not connected. */
    protected BluetoothGatt bluetoothGatt;

    /** Replaces the notification text of createIntentBuilder once set. */
    private String notificationText;

    /** The notification shown while the service runs. */
    protected abstract NotificationInfo createIntentBuilder();

    protected abstract Boolean isConnected();

    protected abstract void setConnected(Boolean connected);

    /** Handles a start of the service. */
    protected abstract void doStuff(Intent intent);

    @Override
    protected NotificationInfo createNotificationInfo() {
        NotificationInfo info = createIntentBuilder();
        if (info == null || notificationText == null) {
            return info;
        }
        return new NotificationInfo(info.activityClass, notificationText, info.id, info.channelId, info.icon);
    }

    /** Shows the notification again with the given text. */
    protected void updateNotification(String text) {
        notificationText = text;
        showNotification();
    }

    @Override
    protected Boolean isRunning() {
        return isConnected();
    }

    @Override
    protected void setRunning(Boolean running) {
        setConnected(running);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        doStuff(intent);
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    /** Disconnects and releases the GATT client; does nothing when there is none. */
    @SuppressWarnings("MissingPermission")
    protected void closeGatt() {
        if (bluetoothGatt != null) {
            BluetoothGatt gatt = bluetoothGatt;
            bluetoothGatt = null;
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * The adapter setup commands (reset, linefeeds/spaces/headers off, auto protocol). Unlike the
     * classic link's ObdLogger.initCommands the echo stays on: the BLE service matches each reply
     * to its command by the echoed first line.
     */
    protected List<ObdCommand> getInitCommands() {
        List<ObdCommand> commands = new ArrayList<>();
        commands.add(new OdbRawCommand("ATD"));
        commands.add(new OdbRawCommand("ATZ"));
        commands.add(new OdbRawCommand("AT E1"));
        commands.add(new OdbRawCommand("AT L0"));
        commands.add(new OdbRawCommand("AT S0"));
        commands.add(new OdbRawCommand("AT H0"));
        commands.add(new OdbRawCommand("AT SP 0"));
        return commands;
    }

    /** The supported PID bitmap requests (01 00, 01 20 ... 01 80). */
    protected List<ObdCommand> getSupportedPidCommands() {
        return ObdLogger.availablePidsCommands();
    }

    /**
     * One round of readings for the car: distance since codes cleared, engine speed and vehicle
     * speed, then the other commands the car reported as supported, and the VIN while it is not
     * known.
     */
    protected List<ObdCommand> getCarCommands(Car car) {
        List<ObdCommand> commands = new ArrayList<>();
        commands.add(new DistanceSinceCCCommand());
        commands.add(new RPMCommand());
        commands.add(new SpeedCommand());
        if (car == null) {
            return commands;
        }
        List<ObdCommand> supported = car.getSupportedCommands();
        if (supported != null) {
            for (ObdCommand command : supported) {
                if (!(command instanceof DistanceSinceCCCommand)
                        && !(command instanceof RPMCommand)
                        && !(command instanceof SpeedCommand)) {
                    commands.add(command);
                }
            }
        }
        if (car.getVin() == null) {
            commands.add(new VinCommand());
        }
        return commands;
    }

    @Override
    public void onDestroy() {
        closeGatt();
        super.onDestroy();
    }
}
