/*
 * Shows live OBD-II readings for the car selected in the running OdbBluetoothService and switches
 * the detail pane between tacho, displays, graphs, single-command views and trouble codes. While
 * the screen is visible it binds to the service, retrying every five seconds until the service
 * runs. On connection it installs a listener as the service's dataSource, which forwards each log
 * to updateLiveValues and answers the service's flag queries from this activity's fields. onResume
 * binds and onPause unbinds, so logs arrive only while the activity is in the foreground. The
 * selected car is read from the service each time, so it counts as absent whenever the service is
 * unbound.
 */
package com.dravavik.logbook;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.backup.AppConfig;
import car.Car2;
import app.dashboard.GraphFragment;
import app.dashboard.GraphsFragment;
import app.dashboard.LogFragment;
import app.dashboard.LogListFragment;
import app.dashboard.NoCarFragment;
import app.dashboard.PercentBarFragment;
import app.dashboard.PlaceholderFragment;
import app.dashboard.ReflectValues;
import app.dashboard.SpeedometerCommandFragment;
import app.dashboard.SpeedometersFragment;
import app.dashboard.TachoFragment;
import app.obd.logger.ObdLogger;
import obd.PickObdCommandsDialogFragment;
import app.route.CrashHandler;
import app.selection.PrimaryListFragment;
import app.theme.AppTheme;
import app.trip.BaseTripActivity;
import app.trip.TripApplication;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.control.DistanceSinceCCCommand;
import com.github.pires.obd.commands.engine.EngineRuntime;
import com.dravavik.freelogbook.R;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.OdbLog;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import com.dravavik.logbook.fragments.obd.speedometer.TroubleCodesFragment;
import com.dravavik.logbook.service.ObdCommandRunner;
import com.dravavik.logbook.service.OdbBluetoothService;

import java.lang.reflect.Method;
import java.util.List;

public class SpeedometerActivity extends BaseTripActivity implements GraphsFragment.GraphHost, SpeedometersFragment.SpeedometerHost, PickObdCommandsDialogFragment.OnCarSelectedListener, TroubleCodesFragment.ClearCodesListener {

	/**
	 * Non-null only between onServiceConnected and unbind or disconnect; getCar and sendCommand
	 * treat null as "no car" and "drop the command".
	 */
	protected OdbBluetoothService bluetoothService;
	/**
	 * The fragment currently in R.id.fragment_detail; onBackPressed and updateLiveValues pick
	 * their behaviour by its concrete type, so each show method must assign it before committing
	 * the transaction.
	 */
	Fragment detailFragment;
	public int noCarIconRes=R.drawable.nocar;
	Menu optionsMenu;
	/**
	 * Set by the reset-adapter menu item and cleared by the listener's wantsAvailableCommands the
	 * first time the service asks, so each tap is reported exactly once.
	 */
	boolean resetAdapterRequested=false;
	Handler handler=new Handler();
	/**
	 * Guards binding: bindToObdService and the retry task do nothing while false, and onPause
	 * clears it before unbinding so a retry already queued on the handler exits instead of
	 * rebinding.
	 */
	protected boolean isVisibleToUser=false;
	private View rootView;
	private ImageView iconView;
	private TextView carNameView;
	private TextView carDetailsView;
	private View colorView;
	private LinearLayout navigationLayout;
	private LinearLayout noMenuView;
	private boolean showTroubleCodes;
	private boolean hasFullAccess;
	/**
	 * Holds bindService's result; unbinding is attempted only when it is true.
	 */
	private boolean bound;

	@Override
	protected int getLayoutResId(){
		return R.layout.activity_speedometer;
	}

	private ServiceConnection serviceConnection=new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Binding the service from this activity yields its local binder, which hands over the
			// service instance directly.
			OdbBluetoothService.LocalBinder localBinder=(OdbBluetoothService.LocalBinder)binder;
			bluetoothService=localBinder.getService();
			// Installing the listener here routes the service's log callbacks into
			// updateLiveValues from now on.
			bluetoothService.dataSource=createObdListener();
			CrashHandler.log(SpeedometerActivity.this.getClass().getName()+".onServiceConnected");
			// The service now knows the selected car, so the header and detail pane are rebuilt
			// from it.
			updateCarView(getCar());

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			bluetoothService=null;
			// getCar now returns null, so this switches the screen into its no-car state.
			updateCarView(getCar());
		}
	};

	@Override
	public void onCarSelected(Car2 selectedCar) {
		updateCarView(getCar());
	}

	@Override
	public void onClearCodes() {
		sendCommand(ObdLogger.resetTroubleCodesCommand());
	}

	@Override
	public void onCommandSelected(ObdCommand command) {
		showCommandFragment(command);
	}
	@Override
	public void onBarSelected(ObdCommand command) {
		showCommandDisplay(command, getCar());
	}

	@Override
	public void onGaugeSelected(ObdCommand command) {
		showCommandFragmentForCar(command, getCar());
	}

	/**
	 * Binds only when visible and the service reports itself running; flags of 0 mean bindService
	 * does not create the service. When it is not yet running, bindRetryTask is queued to try
	 * again in five seconds and keeps requeueing itself until the service runs or the screen
	 * leaves the foreground.
	 */
	public void bindToObdService(){
		CrashHandler.log("bindToObdService _isVisible="+isVisibleToUser);
		if (!isVisibleToUser) return;


		if(bluetoothService==null){
			if(OdbBluetoothService.running)
					bound=bindService(new Intent(this,OdbBluetoothService.class),serviceConnection,0);
			else{
				// service not running yet, try again later
				handler.postDelayed(bindRetryTask, 5000);
			}

		}

	}
	public void unbindObdService(){
		if(getServiceConnection()!=null&&bound){
			if(bluetoothService!=null)
				bluetoothService.dataSource=null;
			unbindService(getServiceConnection());
			bound=false;
			bluetoothService=null;
		}
	}

	Runnable bindRetryTask=new Runnable(){

		@Override
		public void run() {
			if(!isVisibleToUser) return;
			bindToObdService();

		}

	};
	public Car getCar(){
		if(bluetoothService!=null)
			return (Car)bluetoothService.selectedCar;
		else
			return null;
	}

	protected ObdCommandRunner.ObdRunnerListener createObdListener() {
		return new ObdCommandRunner.ObdRunnerListener(){

			@Override
			public boolean hasTroubleCodes() {
				return showTroubleCodes;
			}

			@Override
			public void onLog(OdbLog log) {
				updateLiveValues(log);

			}

			@Override
			public boolean wantsAvailableCommands() {
				// Read-and-clear: the first query after a tap returns true, every later one false
				// until the next tap.
				boolean retVal=resetAdapterRequested;
				resetAdapterRequested=false;
				return retVal;
			}
		};
	}

	protected ServiceConnection getServiceConnection() {
		return serviceConnection;
	}

    /**
     * For a null car, hides the navigation, shows a message fragment and hides the reset-adapter
     * item. Otherwise it fills the header, rebuilds one label per desired text field and opens the
     * tacho. When listAll returns entries but the settings report isEmpty, no message is chosen
     * and the placeholder is shown.
     */
    protected void updateCarView(Car2 car){

		if(car==null){
			this.setTitle("OBDII");
			navigationLayout.setVisibility(View.GONE);
			noMenuView.setVisibility(View.VISIBLE);
			detailFragment=null;
			if(!getComponent().getSettings().listAll().isEmpty()){//has car
				if(!getComponent().getSettings().isEmpty()){
					detailFragment= NoCarFragment.newMessage(getString(R.string.speedometer_no_car_has_obdii_adapter), getString(R.string.obd_link));
				}

			}else{
				detailFragment= NoCarFragment.newMessage(getString(R.string.speedometer_no_car), getString(R.string.obd_link));
			}
			if(detailFragment==null)
				detailFragment=new PlaceholderFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.fragment_detail, detailFragment).commit();
			setResetAdapterItemVisible(false);
		}else{
			if(car.getVin()!=null){
				carDetailsView.setText("VIN: "+car.getVin());
			    carDetailsView.setVisibility(View.VISIBLE);
			}else{
				carDetailsView.setVisibility(View.GONE);
			}
			if(car.getColor()!=null){
				colorView.setBackgroundColor(car.getColor());
				colorView.setVisibility(View.VISIBLE);
			}else{
				colorView.setVisibility(View.GONE);
			}
			if(!this.isEmptyString(car.getName())){
				carNameView.setText(car.getName());
				carNameView.setVisibility(View.VISIBLE);
			}else{
				carNameView.setVisibility(View.GONE);

			}
			Bitmap thumb=car.getThumb(this);
			if(thumb!=null)
				iconView.setImageBitmap(thumb);
			else
				iconView.setImageResource(noCarIconRes);
			navigationLayout.setVisibility(View.VISIBLE);
			noMenuView.setVisibility(View.GONE);

		// The labels are rebuilt from scratch, so switching cars never leaves fields from the
		// previous car behind.
		carInfoLayout.removeAllViews();
		List<ObdCommand> commandArray = ((Car)car).getDesirtedTextFields();
		if(commandArray!=null)
			for(ObdCommand c:commandArray){
				TextView v=new TextView(this);
				// The tag carries the command's class name so updateLiveValues can later match
				// incoming log getters to this label.
				CommandTag tag=new CommandTag();
				tag.commandClass=c.getClass().getName();
				tag.label=c.getShortName();
				v.setTag(tag);
				v.setText(c.getShortName());
				carInfoLayout.addView(v);
			}
		showTacho(getCar());
		setResetAdapterItemVisible(true);
		}
	}

	protected void sendCommand(ObdCommand command){
		if(bluetoothService!=null)
			bluetoothService.queueCommand(command);
	}

	/**
	 * Matches every label against every public method of the log. A DistanceSinceCCCommand label
	 * is filled from a method named _distance as whole km, for example 12.7 read as "12km". An
	 * EngineRuntime label uses getEngineRuntime. Any other label takes the number of a method
	 * whose name appears inside the command's class name. Afterwards, with full access, the open
	 * log list or log fragment gets the new data.
	 */
	void updateLiveValues(OdbLog log ){
		carInfoLayout.setVisibility(View.VISIBLE);

		for(int i=0;i<carInfoLayout.getChildCount();i++){
			for(Method m:log.getClass().getMethods()){
				TextView v=(TextView)carInfoLayout.getChildAt(i);
				CommandTag tag=(CommandTag)v.getTag();


				if(tag.commandClass.toString().contains(DistanceSinceCCCommand.class.getName())){
					if(m.getName().equals("_distance"))
				     v.setText(tag.label+": "+ReflectValues.readNumber(log, m).intValue()+"km");
				}
				if(tag.commandClass.toString().contains(EngineRuntime.class.getName())&&m.getName().equals("EngineRuntime")){
				     v.setText( tag.label+": "+log.getEngineRuntime());
				}else if(tag.commandClass.toString().contains(m.getName())){
					Double value=ReflectValues.readNumber(log, m);
					v.setText(tag.label+": "+value.toString());
				}
			}
		}
		if(detailFragment!=null)if(hasFullAccess){
			if(detailFragment instanceof LogListFragment ){
				// Logs without a time record id cannot be related to others, so the list is left
				// as it is.
				if(log.getTimeRecordId()!=null){
				   ITimeRecord r = getComponent().getTimeRecordDao().findByPreviousVersionId(log.getTimeRecordId());
				   List<OdbLog> logs = getComponent().getOdbLogRepository().findRelatedRecords(r);
				   ((LogListFragment) detailFragment).updateWithLogs(logs);
				}
			}
			if(detailFragment instanceof LogFragment)
				((LogFragment) detailFragment).dispatchLog(log);
		}
	}

	@Override
	public void onBackPressed() {
		if(detailFragment!=null)
		if (detailFragment instanceof SpeedometerCommandFragment || detailFragment instanceof PercentBarFragment) {
			showDisplays(getCar());
		}else if(detailFragment instanceof GraphFragment){
			showGraphs(getCar());
		}else
		if(detailFragment instanceof SpeedometersFragment || detailFragment instanceof GraphsFragment){
			showTacho(getCar());
		}else
			super.onBackPressed();
		else
			super.onBackPressed();
	}

	boolean isEmptyString(String str){
		if(str==null)
			return true;
		else
			return str.equals("");
	}
	private void showTacho(Car car) {
		// The service asks hasTroubleCodes through the listener, so every view except the
		// trouble-code screen clears this flag.
		showTroubleCodes=false;
		detailFragment=TachoFragment.newInstance();
		this.setTitle(getResources().getString(R.string.Tacho));
		   getSupportFragmentManager().beginTransaction()
		            .replace(R.id.fragment_detail, detailFragment)
		            .commit();

	}
	private void showDisplays(Car car) {
		showTroubleCodes=false;
			// Without known desired commands there is nothing to list, so an explanatory message
			// fragment is shown instead.
			if(car==null||car.getDesiredCommands()==null){
				   detailFragment=NoCarFragment.newMessage(this.getString(R.string.supported_commands_unknown), getString(R.string.obd_link));
			}else{
			   detailFragment=SpeedometersFragment.newInstance(car.getPrimeKey());
			}
		   this.setTitle(getResources().getString(R.string.Displays));
		   getSupportFragmentManager().beginTransaction()
		            .replace(R.id.fragment_detail, detailFragment)
		            .commit();

	}

	private void showGraphs(Car car) {
		showTroubleCodes=false;
			if(car==null||car.getDesiredCommands()==null){
				   detailFragment=NoCarFragment.newMessage(this.getString(R.string.supported_commands_unknown), getString(R.string.obd_link));
			}else{
			   detailFragment=GraphsFragment.newInstance(car.getPrimeKey());
			}
		   this.setTitle(getResources().getString(R.string.Graphs));
		   getSupportFragmentManager().beginTransaction()
		            .replace(R.id.fragment_detail, detailFragment)
		            .commit();

	}
	private void showCommandFragment(ObdCommand command) {
		showTroubleCodes=false;
		detailFragment=GraphFragment.newInstance2(command.getClass().getName());
		this.setTitle(command.getName());
		getSupportFragmentManager().beginTransaction()
		            .replace(R.id.fragment_detail, detailFragment)
		            .commit();
	}
	private void showCommandFragmentForCar(ObdCommand command, Car car) {
		detailFragment=SpeedometerCommandFragment.newInstance4(car, command.getClass().getName());
		this.setTitle(command.getName());
		getSupportFragmentManager().beginTransaction()
		            .replace(R.id.fragment_detail, detailFragment)
		            .commit();
	}
	private void showCommandDisplay(ObdCommand command, Car car) {
		showTroubleCodes=false;
		detailFragment=PercentBarFragment.newInstance3(car, command.getClass().getName());
		this.setTitle(command.getName());
		getSupportFragmentManager().beginTransaction()
		            .replace(R.id.fragment_detail, detailFragment)
		            .commit();
	}
	private void showTroubleCodesFragment(Car car) {
		// Only this view sets the flag, which tells the service through hasTroubleCodes that
		// trouble codes are wanted.
		showTroubleCodes=true;
			   detailFragment=TroubleCodesFragment.newInstance();
			   this.setTitle(getResources().getString(R.string.Troublecodes));
			   getSupportFragmentManager().beginTransaction()
			            .replace(R.id.fragment_detail, detailFragment)
			            .commit();

	}
	class CommandTag{
		/**
		 * Holds the fully qualified class name of the command, compared by substring in
		 * updateLiveValues.
		 */
		public Object commandClass;
		public String label;
	}

	LinearLayout carInfoLayout;
	private purchase.BillingHelper.Prompt purchasePrompt;





	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setupDrawer();
		   // Full access is decided once per creation; it gates the CAN screen and the fragment
		   // updates in updateLiveValues.
		   hasFullAccess=((AppConfig)getApplication()).isDatabaseReady();
		   if(!hasFullAccess){
			   // Only a screen without the plugin offers it (here and for the CAN item), so only
			   // then is the store connected.
			   purchase.BillingHelper billing=new purchase.BillingHelper(this, data.StoreConfig.getLicenseKey(this), data.StoreConfig.getProductIds(this), data.StoreConfig.getSubscriptionIds(this));
			   billing.setup(null);
			   purchasePrompt=billing.obdiiPrompt();
			   purchasePrompt.show();
		   }
		// Set before any binding, since onResume follows and bindToObdService returns early while
		// this is false.
		isVisibleToUser=true;
		rootView=findViewById(R.id.clRoot);
		iconView=(ImageView)rootView.findViewById(R.id.ivIcon);
		carNameView=(TextView)rootView.findViewById(R.id.tvCar);
		carDetailsView =(TextView)rootView.findViewById(R.id.tvCarDetails);
		colorView=rootView.findViewById(R.id.vColor);
		navigationLayout=(LinearLayout)rootView.findViewById(R.id.llNavigation);
		noMenuView=(LinearLayout)rootView.findViewById(R.id.tvNoMenu);

		LinearLayout tacho=(LinearLayout)rootView.findViewById(R.id.llTacho);
		LinearLayout gauges=(LinearLayout)rootView.findViewById(R.id.llMeters);
		LinearLayout graphs=(LinearLayout)rootView.findViewById(R.id.llGraphs);
		LinearLayout tc=(LinearLayout)rootView.findViewById(R.id.llTroubleCodes);

		tacho.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showTacho(getCar());
				
			}
			
		});

		gauges.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showDisplays(getCar());
			}
			
		});

		graphs.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showGraphs(getCar());
			}
			
		});
		tc.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showTroubleCodesFragment(getCar());
			}
			
		});

		View colorView2=rootView.findViewById(R.id.vColor2);
		// Both accent stripes use the theme's accent colour, looked up as a colour resource id.
		colorView2.setBackgroundColor(getResources().getColor(AppTheme.getInstance(this).getAccentColor().intValue()));
		colorView2=rootView.findViewById(R.id.vColor3);
		colorView2.setBackgroundColor(getResources().getColor(AppTheme.getInstance(this).getAccentColor().intValue()));

		carInfoLayout=(LinearLayout)this.findViewById(R.id.llCarInfo);

		// Until the service connects and updateCarView runs, the pane shows a placeholder.
		if(detailFragment==null)
		   detailFragment=new PlaceholderFragment();

		

		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_detail, detailFragment)
		.commit();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_speedometer, menu);
		optionsMenu=menu;
		
		return true;
	}
	
	/**
	 * Does nothing when called before onCreateOptionsMenu, and the item is only toggled while
	 * CrashHandler.enabled is true.
	 */
	private void setResetAdapterItemVisible(boolean isVisible){
		if(optionsMenu!=null)
		for(int i=0;i<optionsMenu.size();i++){			
			if(CrashHandler.enabled)
			if(optionsMenu.getItem(i).getItemId()==R.id.action_resetadapter)
			   optionsMenu.getItem(i).setVisible(isVisible);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The drawer toggle gets the first chance at the item, so the home button opens the drawer
		// instead of reaching the cases below.
		if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		if(id==R.id.action_can){
			if(hasFullAccess){
			  Intent intent=new Intent(this,CanActivity.class);
			  startActivity(intent);
			}else{
				purchasePrompt.show();
			}
			return true;
		}else
		if(id==R.id.action_resetadapter){
			// Only records the request; the service picks it up the next time it calls
			// wantsAvailableCommands.
			resetAdapterRequested=true;
			return true;
		}else
		if(id==R.id.action_about){
			Intent intent=new Intent(this,TripTrackerHelpActivity.class);
			intent.putExtra("TITLE", getString(R.string.app_name));
			startActivity(intent);
			return true;
		}else
		if(id==R.id.action_cars){
			// With a drawer the car list lives there, so the dialog is not opened.
			if(isDrawerEnabled())
				return true;
			PrimaryListFragment.newInstance().show(getSupportFragmentManager(), "CarListDialogFragment");
			return true;
		}else
		if(id==R.id.action_displays){
		 // The displays and settings items do not return early and also reach the superclass
		 // handler.
		 PickObdCommandsDialogFragment fragment=PickObdCommandsDialogFragment.newInstance(getCar());
		 fragment.show(getSupportFragmentManager(), "PickObdCommandsDialogFragment");
		}
		if (id == R.id.action_settings) {
			Intent intent = new Intent(this, SpeedometerSettingsActivity.class);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Cleared before unbinding so any pending retry finds the screen hidden and stops.
		isVisibleToUser=false;
		unbindObdService();
		super.onPause();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		isVisibleToUser=true;
		bindToObdService();
	}

}
