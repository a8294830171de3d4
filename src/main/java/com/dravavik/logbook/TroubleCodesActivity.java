/*
 * Shows a trouble-codes screen that stays connected to an already running OBD Bluetooth service
 * only while it is visible, and lets the user clear codes after a confirmation dialog. onResume
 * marks the screen visible and tries to bind; if the service is not running yet, a handler retries
 * every five seconds until it runs or the screen is paused. When the connection arrives, the
 * listener is installed and the onObdServiceConnected hook runs. onPause detaches the listener and
 * unbinds.
 */
package com.dravavik.logbook;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import app.dialog.ConfirmCheckDialogFragment;
import app.route.CrashHandler;

import com.github.pires.obd.commands.ObdCommand;
import com.dravavik.freelogbook.R;
import app.base.BaseDrawerActivity;
import com.dravavik.logbook.entities.OdbLog;
import com.dravavik.logbook.service.OdbBluetoothService;
import com.dravavik.logbook.service.TroubleCodeCommands;

public class TroubleCodesActivity extends BaseDrawerActivity {

	
	/**
	 * Set only between onResume and onPause; it gates both binding and the delayed retry, so a
	 * retry still pending after pause does nothing.
	 */
	private boolean visible = false;
	private OdbBluetoothService bluetoothService;	
	/**
	 * Holds bindService's result; unbinding is attempted only when this is true.
	 */
	private boolean bound = false;
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
		    // This is called when the connection with the service has been
		    // established, giving us the service object we can use to
		    // interact with the service.
			OdbBluetoothService.LocalBinder binder = (OdbBluetoothService.LocalBinder) service;	        
	        bluetoothService = binder.getService();
	        // The service reports through this listener until unbindFromObdService sets it back to
	        // null.
	        bluetoothService.dataSource = obdCallback;	               
	        getSelf();
			CrashHandler.log(getSelf().getClass().getName()+".onServiceConnected OBDII");
	        onObdServiceConnected();	        
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        // This is called when the connection with the service has been
	        // unexpectedly disconnected.
	    	bluetoothService = null;	    	
	    }
		    
	  };
	  
	  Runnable bindRetryTask = new Runnable() {
		
		@Override
		public void run() {
			if (!visible) return;
			bindToObdService();
		}
	};	
	  
	  Handler handler = new Handler();
	  
	  public void bindToObdService(){
			
			CrashHandler.log("bindToObdService _isVisible="+visible);		
			if(!visible) return;
			
			if(bluetoothService==null){
							
				// Retry later while the service is not running yet
				if(!OdbBluetoothService.running){
					// Each retry calls bindToObdService again, which re-posts itself while the
					// service stays down.
					handler.postDelayed(bindRetryTask, 5000);
					return;
				}
				
				if(OdbBluetoothService.running){
					  Intent intent = new Intent(getSelf(), OdbBluetoothService.class);
				      // Flags of 0 omit auto-create, so this attaches only to a service that is
				      // already running.
				      bound = bindService(intent, serviceConnection, 0);					
				}
			}
		}
	  
	  public void unbindFromObdService(){
			if(bound){
				// Detach the listener first so the service stops calling back into a paused
				// screen.
				if(bluetoothService!=null) bluetoothService.dataSource = null;
				getSelf().unbindService(serviceConnection);
				bound = false;
				bluetoothService = null;
			}		
		}
	  
	  /**
	   * Hook for subclasses; it runs after the listener is installed.
	   */
	  protected void onObdServiceConnected(){}
	  
	  
	  /**
	   * Reports active but never recording, and ignores every received log.
	   */
	  TroubleCodeCommands.Listener obdCallback = new TroubleCodeCommands.Listener() {
			
			@Override
			public void onLogReceived(OdbLog arg0) {}
			
			@Override
			public boolean isRecording() {return false;}
			
			@Override
			public boolean isActive() {return true;}
	};
	  
	  protected void sendCommand(ObdCommand command){
			// Commands issued while disconnected are dropped, not held for later.
			if(bluetoothService!=null){
				bluetoothService.queueCommand(command);
			}
		}
	  
	  private TroubleCodesActivity getSelf(){return this;}
	  
	  @Override
	  protected int getLayoutResId() {
			return R.layout.activity_trouble_codes;
		}
	  
	  @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		
			if(getIntent().hasExtra("ID")){
				// The -1 default is not reached because hasExtra was checked first.
				getAppComponent().getSelection().setId(getIntent().getLongExtra("ID", -1l));				
			}
			
			
			LinearLayout llCheckBoxes = (LinearLayout)findViewById(R.id.llCheckBoxes);
					
			
			Button btClear = (Button)findViewById(R.id.btClear);
			btClear.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ConfirmCheckDialogFragment dialog = ConfirmCheckDialogFragment.newTextInstance("Warning", "Are you sure you want to clear the codes?", "Yes", "No");
					dialog.confirmListener = new ConfirmCheckDialogFragment.ConfirmListener() {
						
						@Override
						public void onNo() {}
						
						@Override
						public void onYes() {
							// The clear command goes out only on Yes, and only if the service is
							// connected.
							sendCommand(TroubleCodeCommands.createClearCodesCommand());
						}
					};
					
					dialog.show(getSupportFragmentManager(), "");
					
				}
			});								
			
			
		}
	  
	  @Override
		protected void onPause() {
			// Cleared before unbinding so any queued retry returns at once.
			visible = false;
			unbindFromObdService();
			super.onPause();
		}
		
		@Override
		protected void onResume() {
			super.onResume();
			// Must be set before bindToObdService, which returns early otherwise.
			visible = true;		
			bindToObdService();
			
		}
}
