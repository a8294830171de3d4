/*
 * Binds a speedometer screen to a Bluetooth LE OBD service so that commands can be queued to it
 * and its readings reach the screen's listener. Binding starts on resume, and only while the
 * screen is visible. If the service reports that it is not connected, binding is retried every
 * five seconds through the handler. On connection the service receives the screen's listener and
 * the car is refreshed, and unbinding clears both the listener and the service reference.
 */
package com.dravavik.logbook;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.route.CrashHandler;

import com.github.pires.obd.commands.ObdCommand;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.service.OdbBluetoothLEService;

/**
 *  Activity that observes OBD data 
 *  through a Bluetooth Low Energy (BLE) service.
 */
public class SpeedometerLEActivity extends BaseSpeedometerActivity {
	protected OdbBluetoothLEService obdService;	
	private boolean bound;
	
	/**
	 * Sends the initial OBD command to the bound service.
	 */
	@Override
	public void sendInitialCommand(){
		sendCommand(com.dravavik.logbook.service.ObdCommandFactory.createStartCommand());
	}
	
	@Override
	public Car getCar(){
		// A car chosen on the screen takes precedence over the service's car, and the result is
		// null when neither exists.
		if(selectedCar!=null){
			return selectedCar;
		}
		
		if(obdService!=null){
			return (Car) obdService.car;
		}
		return null;
	}

	protected void sendCommand(ObdCommand obdCommand) {
		// Commands are dropped until the service is bound.
		if(obdService!=null){
			obdService.addCommand(obdCommand);
		}
	}	

	@Override
	public void unbindObdService(){
		if(getServiceConnection()!=null && bound){
			// Detaching the listener first stops the service from calling back into this screen
			// after unbinding.
			if(obdService!=null)
				obdService.obdListener = null;
			unbindService(getServiceConnection());
			bound = false;
			obdService = null;
		}
	}
	
	public void bindToObdService(){
		CrashHandler.log("bindToObdService _isVisible="+_isVisible);
		
		if(!_isVisible){
			return;
		}

		if(obdService==null){			
			// Retry later while the service is not running yet
			if(!OdbBluetoothLEService.connected){
				handler.postDelayed(retryBindRunnable, 5000);
			}else if(OdbBluetoothLEService.connected){
				// Flag 0 binds without creating the service, so this attaches only to an already
				// running instance.
				bound = bindService(new Intent(this, OdbBluetoothLEService.class), serviceConnection, 0);
			}
		}
	}
	
	Runnable retryBindRunnable = new Runnable() {
		
        @Override
        public void run() {	         
        	if(!_isVisible){
        		return;
        	}
        	bindToObdService();
        }
    };

	protected ServiceConnection getServiceConnection(){
		return serviceConnection;
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			obdService = ((OdbBluetoothLEService.LocalBinder)service).getService2();
			obdService.obdListener = getObdListener();
			CrashHandler.log(SpeedometerLEActivity.this.getClass().getName()+".onServiceConnected");
			updateCar(getCar());
		}
		
		public void onServiceDisconnected(ComponentName className) {
			obdService = null;
			updateCar(getCar());
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		bindToObdService(); 
	}
}
