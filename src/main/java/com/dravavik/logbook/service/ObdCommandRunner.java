/*
 * Runs repeated rounds of OBD-II commands over the connection's streams and turns each result into
 * trip bookkeeping. queueCommands builds a round's command list and passes it to runCommandsAsync,
 * which waits the current delay on a background thread, runs the commands, and reports back on the
 * UI thread through the inner callback. That callback stores discovered PIDs and the VIN on the
 * car and saves logs against the open time record. It starts a trip when rpm is above zero and
 * triggering is enabled, and stops it once zero rpm or response errors last longer than stopDelay.
 * Successful and response-error rounds queue the next round, so firstFailTime, baseMileage and
 * pendingCommands carry over between rounds.
 */
package com.dravavik.logbook.service;

import repository.DataAccess;

import android.app.Service;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;

import connection.ConnectionParams;

import com.github.pires.obd.commands.ObdCommand;
import com.github.pires.obd.commands.SpeedCommand;
import com.github.pires.obd.commands.control.DistanceSinceCCCommand;
import com.github.pires.obd.commands.control.DtcNumberCommand;
import com.github.pires.obd.commands.control.TroubleCodesCommand;
import com.github.pires.obd.commands.control.VinCommand;
import com.github.pires.obd.commands.engine.RPMCommand;
import com.github.pires.obd.commands.protocol.ActiveMonitorCount;
import com.github.pires.obd.commands.protocol.DescribeProtocolCommand;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.OdbLog;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import app.route.CrashHandler;

import app.route.AppPreferences;
import app.trips.LocationUtils;

import app.obd.logger.ObdLogger;

import app.trip.TripApplication;

import com.github.pires.obd.exceptions.ResponseException;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class ObdCommandRunner {
	
	/**
	 * What the runner needs from its host: isReady gates every new round, getCallback may be null
	 * (idle mode), getCar may be null and several branches check it, and stop is called on a
	 * non-response failure.
	 */
	public interface ObdRunnerContext {
		public ObdRunnerListener getCallback();
		public boolean isReady();
		public Car getCar();
		public Service getContext();
		public void stop();
	}

	protected DataAccess dataManager;

	/**
	 * Delay in ms before a round while a listener is attached.
	 */
	private final int baseInterval = 1000;
	public boolean running = false;
	public ConnectionParams connectionParams = null;

	public Integer baseMileage = null;

	/**
	 * Applies to the next round; the first round uses baseInterval, and after each queueCommands
	 * it becomes baseInterval with a listener or idleDelay without one.
	 */
	int currentDelay = baseInterval;
	/**
	 * Defaults only; the constructor overwrites both delays.
	 */
	private int idleDelay = 5000;
	private int stopDelay = 10000;
	/**
	 * Start of the current run of zero-rpm or failed rounds during a trip; null means no such run
	 * is being timed.
	 */
	private LocalDateTime firstFailTime;
	/**
	 * One-shot commands from addCommand(s) or the DTC reset below; drained into the next round and
	 * then cleared.
	 */
	private List pendingCommands = new ArrayList();

	ObdRunnerContext context;
	ObdLogCallback callback = new ObdLogCallback() {

		@Override
		public void onLogReceived(OdbLog pOdbLog) {
			// Read once, before this call starts or stops anything, so the branches below act on
			// the record as it was when the round finished.
			ITimeRecord reco = dataManager.getImageRepository()
					.getCurrentRecord();

			// collect the available PIDs reported by the car
			StringBuilder av = new StringBuilder();
			if (pOdbLog.AvailablePidsCommand_01_20 != null)
				av.append(pOdbLog.AvailablePidsCommand_01_20);
			if (pOdbLog.AvailablePidsCommand_21_40 != null)
				av.append(pOdbLog.AvailablePidsCommand_21_40);
			if (pOdbLog.AvailablePidsCommand_41_60 != null)
				av.append(pOdbLog.AvailablePidsCommand_41_60);
			if (pOdbLog.AvailablePidsCommand_61_80 != null)
				av.append(pOdbLog.AvailablePidsCommand_61_80);
			if (pOdbLog.AvailablePidsCommand_81_A2 != null)
				av.append(pOdbLog.AvailablePidsCommand_81_A2);

			// only store if it is longer than 8 characters
			if (av.length() > 8 && context.getCar() != null) {
				CrashHandler.log("available commands received: "
						+ av.toString());
				context.getCar().setAvailableCommands(av.toString());
				// parses the new bitfields; getSupportedCommandsString reads only that parse
				context.getCar().getSupportedCommands();
				String av2 = context.getCar().getSupportedCommandsString();
					
				CrashHandler.log(av2);
				context.getCar().setDesiredCommands(av2);
				context.getCar().set_0100(pOdbLog.AvailablePidsCommand_01_20);
				context.getCar().set_0120(pOdbLog.AvailablePidsCommand_21_40);
				context.getCar().set_0140(pOdbLog.AvailablePidsCommand_41_60);
				context.getCar().set_0160(pOdbLog.AvailablePidsCommand_61_80);
				context.getCar().set_0180(pOdbLog.AvailablePidsCommand_81_A2);
				dataManager.getSettings().insert(context.getCar());
			}
			if (pOdbLog.Vin != null) {
				context.getCar().setVin(pOdbLog.Vin);
				dataManager.getSettings().insert(context.getCar());
			}

			if (pOdbLog.getDistance() != null) {
				// A distance above 65000 queues a trouble-code reset for the next round and zeroes
				// both mileage fields; setting mileage since cleared to 0 rather than null keeps
				// the next block from reseeding it.
				if (pOdbLog.getDistance() > 65000 && context.getCar() != null) {
					CrashHandler
							.log("Going to clear DTC since value greate than 65000");
					pendingCommands.add(ObdLogger.resetTroubleCodesCommand());
					context.getCar().setReferenceMileage(0);
					context.getCar().setMileageSinceCodesCleared(0);
					dataManager.getSettings().insert(context.getCar());
				}
				// Seeds the mileage since codes were cleared in metres when a reference mileage
				// exists but this value does not, e.g. a reported 120 km becomes 120000.
				if (context.getCar() != null
						&& context.getCar().getReferenceMileage() != null
						&& context.getCar().getMileageSinceCodesCleared() == null) {
					CrashHandler
							.log("Cars reference mileage changed or is not set. We need to set DTC again.");
					context.getCar().setMileageSinceCodesCleared(
							pOdbLog.getDistance() * 1000);
					dataManager.getSettings().insert(context.getCar());
				}
			}

			if (reco != null) {
				// A running engine ends any fail run; a zero or missing rpm starts the timer only
				// on the first such round, so the earliest time is kept.
				if (isEngineRunning(pOdbLog)) {
					clearFirstFail();
				} else {
					if (firstFailTime == null) {
						markFirstFail();
					}
				}

				Long lMilliesDelta = null;
				if (firstFailTime != null) {
					// time elapsed since the first fail
					lMilliesDelta = LocalDateTime.now()
							.toDateTime(DateTimeZone.UTC).getMillis()
							- firstFailTime.toDateTime(DateTimeZone.UTC)
									.getMillis();
					CrashHandler.log(ObdCommandRunner.this.getClass().getName() + ".commandReceived lMilliesDelta: "
							+ lMilliesDelta + " _stopDelay: "
							+ stopDelay);
				}

				// With stopDelay 10000 and rounds about 1 s apart, the first zero-rpm round more
				// than 10 s after firstFailTime stops the trip.
				if (lMilliesDelta != null && lMilliesDelta > stopDelay) {
					stopTrip(reco);
					clearFirstFail();
					CrashHandler.log(ObdCommandRunner.this.getClass().getName() + " stopped");
				} else {

					// E.g. a first reading of 50 km sets baseMileage to 50000; a later reading of
					// 53 km sets serviceId to 3000 m.
					if (pOdbLog.getDistance() != null) {
						// we have a trip running but no base mileage yet. set
						// mileage -> mileage since nothing calculated.
						if (baseMileage == null)
							// intern always store in m value of OBD device is
							// km! so *1000 ;
							baseMileage = pOdbLog.getDistance() * 1000;
						else
							// we have a base: current mileage minus base is the
							// distance of this trip.
							// intern always store in m value of OBD device is
							// km! so *1000 ;
							OdbBluetoothService.serviceId = pOdbLog
									.getDistance() * 1000 - baseMileage;
					}
					// The log is saved only when the open record belongs to the current car.
					pOdbLog.setTimeRecordId(reco.getPrimeKey());
					if(context.getCar() != null) {
						if(reco.getCarId() != null && reco.getCarId().equals(context.getCar().getPrimeKey())) {
							dataManager.getOdbLogRepository().saveOdbLog(pOdbLog);
						}
					}
					CrashHandler.log(ObdCommandRunner.this.getClass().getName() + " running..");
				}
			} else {
				// no current record: start a trip if the engine is running
				// and triggering is enabled.
				resetTripState();
				if (isEngineRunning(pOdbLog)) {
					boolean isTrigger = isTriggerEnabled();
					CrashHandler.log(ObdCommandRunner.this.getClass().getName()
							+ "run check successfull but Trip not running -> isTrigger=="
							+ isTrigger);
					if (isTrigger == true) {
						boolean trackEntireWay = AppPreferences
								.isTrackEntireWay(context.getContext());
						// if track entire way and gps is off, disable track
						// entire way for this record
						// if track entire way and gps is on-> leave track
						// entire way true
						if (trackEntireWay) {
							trackEntireWay = LocationUtils.isProviderEnabled(
									LocationManager.GPS_PROVIDER,
									context.getContext());
						}

						TimeRecord trip = new TimeRecord();
						
						if(context.getCar() != null)
							trip.setCarId(context.getCar().getPrimeKey());
						
						startTrip(trip, trackEntireWay);
					}
					// Cleared whether or not a trip was started, so a new trip never inherits an
					// old fail time.
					clearFirstFail();
				}
			}

			// The listener sees every successful log, after all trip bookkeeping for it.
			if(context.getCallback() != null)
				context.getCallback().onLog(pOdbLog);
			
			// Chains the next round; this is what keeps polling going after a success.
			queueCommands();
		}
		
		@Override
		public void onStart() {
			// Set on the UI thread before the background work starts.
			running = true;
		}

		@Override
		public void onFail(OdbLog pOdbLog) {
			CrashHandler.log(ObdCommandRunner.this.getClass().getName() + ".myRUnner.onFail "
					+ CrashHandler.stackTraceToString(pOdbLog.exc));
			pOdbLog.setNote(pOdbLog.exc.getMessage());
			ITimeRecord rec = dataManager.getImageRepository().getCurrentRecord();
			// A ResponseException keeps the trip going and is timed against stopDelay like a
			// zero-rpm round.
			if (pOdbLog.exc instanceof ResponseException) {

				if (rec != null) {

					pOdbLog.setTimeRecordId(rec.getPrimeKey());

					dataManager.getOdbLogRepository().saveOdbLog(pOdbLog);

					if (firstFailTime == null) {
						markFirstFail();
					}

					LocalDateTime lLocalDateTime = LocalDateTime.now();
					long lMilliesDelta = lLocalDateTime.toDateTime(
							DateTimeZone.UTC).getMillis()
							- firstFailTime.toDateTime(DateTimeZone.UTC)
									.getMillis();
					
					CrashHandler.log(ObdCommandRunner.this.getClass().getName() + ".onFail lMilliesDelta: "
							+ lMilliesDelta + " _stopDelay: "
							+ stopDelay);
					// On a response error with an open record, the trip is stopped once the
					// elapsed time above exceeds stopDelay.
					if (lMilliesDelta > stopDelay) {
						stopTrip(rec);
						clearFirstFail();				
						CrashHandler.log(ObdCommandRunner.this.getClass().getName()
								+ " stopped");
					}
				}

				// queue the next commands
				queueCommands();
			} else { // not an OBD response error: stop the service
				CrashHandler
						.log("IOdbLogCallback.onFail going to stop because of exception which is not of type ResponseException (OBDII Exception but most propobly IO. Exception: "
								+ pOdbLog.exc.getClass().getName());

				if (rec != null) {
					pOdbLog.setTimeRecordId(rec.getPrimeKey());

					stopTrip(rec);
					CrashHandler
							.log(ObdCommandRunner.this.getClass().getName()
							+ ".myRUnner.onFail ->  Stopped Stopwatch because of Fails");
					clearFirstFail();
				}
				
				dataManager
						.getOdbLogRepository().saveOdbLog(pOdbLog);

				context.stop();
			}
		}

		@Override
		public void onStop() {
			running = false;
		}
		
	};
	
	/**
	 * Logs the previous value before clearing it.
	 */
	private void clearFirstFail() {
		String first = firstFailTime != null ? firstFailTime.toString() : "null";
		CrashHandler
		.log(getClass().getName() + "  Cleared first fail now: "
				+ DateTime.now().toString() + " FirstFail: " + first);
		firstFailTime = null;
	}
	
	/**
	 * Carries only the time and the exception, so onPostExecute routes it to onFail.
	 */
	private OdbLog createErrorLog(Exception e1) {
		final OdbLog odbLog = new OdbLog();
		
		LocalDateTime localDateTime = LocalDateTime.now();
		odbLog.setTime(localDateTime);
		odbLog.exc = e1;
		return odbLog;
	}
	
	/**
	 * Runs one round: onPreExecute marks running, doInBackground sleeps delay ms (an interrupt is
	 * logged and the round still runs) then runs the commands, and any exception becomes an error
	 * log.
	 */
	private void runCommandsAsync(final ObdLogCallback callback, List pCommands, final int delay) {
		new AsyncTask<List, Void, OdbLog>() {
			protected void onPreExecute() {
				super.onPreExecute();
				callback.onStart();
			};
			
			@Override
			protected OdbLog doInBackground(List... params) {
				if(delay != 0)
				{
					try
			        {
			            Thread.sleep(delay);
			        } catch (InterruptedException e)
			        {
			            e.printStackTrace();
			            CrashHandler.log("createOdbLogAsync.AsyncTask.doInBackground: " + CrashHandler.stackTraceToString(e));
			        }
				}
				
				try {
					// The streams are fetched from connectionParams at run time, not at
					// construction.
					return ObdLogger.runCommands(connectionParams.getInputStream(), connectionParams.getOutputStream(), params[0]);
				} catch (Exception e) {
					CrashHandler.write("createOdbLogAsync " + CrashHandler.stackTraceToString(e));
					return createErrorLog(e);
				}
			}
			
			protected void onPostExecute(OdbLog result) {
				super.onPostExecute(result);
				// remember the last log
				OdbBluetoothService.currentOdbLog = result;
				// This round is over before the callbacks queue the next one, so isRunning() stays
				// true while a queued round is pending or on the streams.
				callback.onStop();
				// A null exception is the only success signal.
				if (result.exc == null) {
					callback.onLogReceived(result);
				} else {
					callback.onFail(result);
				}
			};
		}.execute(pCommands);
	}
	
	/**
	 * stopDelay and idleDelay are in ms; currentDelay still starts at baseInterval.
	 */
	public ObdCommandRunner(ObdRunnerContext context, DataAccess repos, ConnectionParams connectionParams, int stopDelay, int idleDelay) {
		this.context = context;
		this.dataManager = repos;
		this.connectionParams = connectionParams;
		this.stopDelay = stopDelay;
		this.idleDelay = idleDelay;
	}

	public boolean isRunning() {
		return this.running;
	}
		
	/**
	 * True only when a car is present and its trigger-by-OBD-device flag is set.
	 */
	private boolean isTriggerEnabled() {
		boolean lRetVal = false;
		
		lRetVal = context.getCar() != null;
		CrashHandler.log(getClass().getName() + ".isTrigger() _callback2.getCar() != null " + lRetVal);
		return lRetVal && context.getCar().getTriggerByObdiiDevice();
	}

	private void markFirstFail() {
		firstFailTime = LocalDateTime.now();
		CrashHandler.log(getClass().getName()
				+ "  first runCheck fail for current trip -> Time: "
				+ firstFailTime);
	}

	/**
	 * Starting is skipped when triggering is off; a failure while playing the optional sound is
	 * caught so it cannot abort the start already made.
	 */
	private void startTrip(TimeRecord trip, boolean _track_entire_way) {
		if (isTriggerEnabled()) {
			dataManager.getImageRepository().startAutomatically(context.getContext(), trip, _track_entire_way);
			try {
				boolean isSound = AppPreferences.isPlaySoundOnEngineStart(context.getContext());
				if (isSound == true) {
					Uri notification = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(
							context.getContext(), notification);
					r.play();					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears the mileage baseline so the next trip's first distance reading becomes its new base.
	 */
	public void resetTripState() {
		baseMileage = null;
		OdbBluetoothService.serviceId = null;
	}
	
	/**
	 * Stops any open record, logging rather than throwing on failure, then resets trip state.
	 */
	public void onDestroy2() {
		CrashHandler.log(getClass().getName() + ".onDestroy() ");
		ITimeRecord rec = dataManager.getImageRepository().getCurrentRecord();
		if (rec != null) {
			
			try {
				stopTrip(rec);
			} catch (Exception e) {
				CrashHandler.log(getClass().getName() + ".onDestroy() problem on stopping: " + CrashHandler.stackTraceToString(e));
			}
		}
		resetTripState();
	}
	
	public void addCommand(ObdCommand pObdCommand) {
		pendingCommands.add(pObdCommand);
	}
	
	public void addCommands(List pCommands) {
		pendingCommands.addAll(pCommands);
	}

	/**
	 * Queue commands
	 */
	public void queueCommands() {
		// When not ready no round is started, so polling ends until something calls this again.
		if (!context.isReady()) {
			return;
		}

		List pCommands = new ArrayList();

		if(context.getCallback() != null && context.getCallback().wantsAvailableCommands()) {
			pCommands.addAll(ObdLogger.initCommands());
		}
		pCommands.addAll(pendingCommands);
		pendingCommands.clear();

		pCommands.add(new DistanceSinceCCCommand());
		pCommands.add(new RPMCommand());
		pCommands.add(new SpeedCommand());
		
		if(TripApplication.debuggable) {
			// add debug commands here
			pCommands.add(new DescribeProtocolCommand());
			pCommands.add(new ActiveMonitorCount());
			pCommands.add(new DtcNumberCommand());
		}

		// add additional commands which are also supported.
		// the commands which have their own hard-coded algorithms but also were
		// discovered by scan in supported
		if (context.getCar() != null && context.getCar().getSupportedCommands() != null) {
			for (ObdCommand command : context.getCar().getSupportedCommands()) {
				// already added..
				if (command instanceof DistanceSinceCCCommand == false
						&& command instanceof RPMCommand == false
						&& command instanceof SpeedCommand == false) {
					pCommands.add(command);
				}

			}
		}

		CrashHandler.write("_callback == null) -> "
				+ Boolean.valueOf(context.getCallback() == null).toString());
		if (context.getCallback() != null && context.getCallback().hasTroubleCodes()) {
			CrashHandler.write("added trouble codes");
			pCommands.add(new TroubleCodesCommand());
			pCommands.add(new DtcNumberCommand());
		}

		// PID scans repeat every round until onLogReceived stores a result longer than 8
		// characters.
		if (context.getCar() != null && context.getCar().getAvailableCommands() == null) {
			CrashHandler.write("add commands read available commands to queu");
			pCommands.addAll(ObdLogger.availablePidsCommands());
			// also run VIN command
			if (context.getCar().getVin() == null) {
				pCommands.add(new VinCommand());
			}
		}

		// Uses the delay set by the previous call; the new value below takes effect on the next
		// round.
		runCommandsAsync(callback, pCommands, currentDelay);

		if(context.getCallback() != null)
			currentDelay = baseInterval;
		else 
			currentDelay = idleDelay;
	}
	
	/**
	 * Whether the log reports an rpm above zero.
	 * 
	 * @param pOdbLog
	 * @return true if the engine is running
	 */
	boolean isEngineRunning(OdbLog pOdbLog) {
		return (pOdbLog.getRpm() != null && pOdbLog.getRpm() > 0);
	}
	
	
	/**
	 * Trip state is reset even when triggering is off; the stopwatch stops only if triggering is
	 * on and the record belongs to the current car.
	 */
	public void stopTrip(ITimeRecord _currentRecord) {
		resetTripState();
		if (isTriggerEnabled()) {
			if(context.getCar() != null) {
				if(_currentRecord.getCarId() != null && _currentRecord.getCarId().equals(context.getCar().getPrimeKey())) {
					dataManager.getImageRepository().stopStopwatch(context.getContext(), _currentRecord);
				}
			}
		}
	}
	
	/**
	 * Per round, onStart comes first, then onStop, then exactly one of onLogReceived or onFail.
	 */
	public interface ObdLogCallback {
	public void onLogReceived(OdbLog pOdbLog);

		public void onStart();
		public void onFail(OdbLog pOdbLog);
		public void onStop();
	}
	
	/**
	 * wantsAvailableCommands adds the init commands to each round, and hasTroubleCodes adds the
	 * trouble-code and DTC-count commands.
	 */
	public interface ObdRunnerListener {
		public void onLog(OdbLog pOdbLog);
		public boolean wantsAvailableCommands();
		public boolean hasTroubleCodes();
	}
}
