/*
 * Runs the trip stopwatch: starting creates and saves a time record, fills gaps from the car's
 * last trip, and launches tracking, OBD or location services; stopping stamps the end, derives
 * distance and a job category, saves, and triggers address lookup. The id of the running record
 * lives in AppPreferences, with -1 meaning idle, so startStopwatch, getCurrentRecord and
 * stopStopwatch coordinate through that value rather than through fields. Both transitions cancel
 * the shared notification id and finish by broadcasting a started or stopped action plus a widget
 * refresh, so listeners and the home-screen widget follow the state.
 */
package stopwatch;

import repository.JobRepository;
import repository.OdbLogRepository;
import repository.TimeRecordDao;
import repository.TimeWayRepository;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dravavik.freelogbook.R;
import com.dravavik.logbook.MainActivity;
import com.dravavik.logbook.entities.TimeWay;
import com.dravavik.logbook.entities.interfaces.IJob;
import com.dravavik.logbook.entities.interfaces.ITimeRecord;
import com.dravavik.logbook.service.LocationTrackerService;
import com.dravavik.logbook.service.OdbBluetoothService;
import com.dravavik.logbook.service.SingleLocationService;
import com.dravavik.logbook.service.WayMetadataService;
import com.dravavik.logbook.widget.LogbookWidgetProvider;

import controller.BaseController;
import app.images.ImageRepository;

import app.route.CrashHandler;

import app.route.AppPreferences;
import app.trips.LocationUtils;
import app.trips.NotificationHelper;
import app.trips.StopwatchInputs;

import app.data3.DataSession;

import device.DeviceInfo;

import car.Car2;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDateTime;

/**
 * Repositories arrive through the constructor; the running-trip state is not kept in this object
 * but in preferences, so several instances see the same recording.
 */
public class StopwatchController extends BaseController implements ImageRepository {
    private final Context context;
    private final TimeWayRepository wayRepository;
    private final JobRepository jobRepository;
    /**
     * Despite its name, this session is only used to load the Car2 for the record's car id when a
     * trip starts.
     */
    private final DataSession obdRepository;
    TimeRecordDao timeRecordRepository;
    /**
     * Its createTripSummary result takes priority over the GPS way sum when a trip is stopped.
     */
    OdbLogRepository distanceCalculator;

    /**
     * One id is shared by the start and stop paths, so stopping cancels exactly the notification
     * the start path posted.
     */
    public static int notificationId = 77801;

    public StopwatchController(Context context, TimeRecordDao timeRecordRepository, OdbLogRepository distanceCalculator, TimeWayRepository wayRepository, JobRepository jobRepository, DataSession obdRepository) {
        super(context);
        this.timeRecordRepository = timeRecordRepository;
        this.distanceCalculator = distanceCalculator;
        this.wayRepository = wayRepository;
        this.jobRepository = jobRepository;
        this.obdRepository = obdRepository;
        this.context = context;
    }


    private void ensureReady(){
    }

    /**
     * Stops the record named by the stored recording id; when none is running, or the id is stale,
     * it does nothing.
     */
    @Override
    public void stopCurrent(Context context) {
        ITimeRecord currentTimerecord = getCurrentRecord();
        if (currentTimerecord == null) {
            return;
        }
        stopStopwatch(context, currentTimerecord);
    }

    /**
     * Only marks the record as started automatically and then follows the normal start path,
     * including its already-running guard.
     */
    @Override
    public void startAutomatically(Context context, ITimeRecord newRecord, boolean startTrackService) {
        newRecord.setStartedAutomatically(true);
        startStopwatch(context, newRecord, startTrackService);
    }

    /**
     * Resolves the stored recording id through findByPreviousVersionId; if no record is found, the
     * stale id is cleared so later calls and startStopwatch treat the stopwatch as idle.
     */
    @Override
    public ITimeRecord getCurrentRecord() {
        Long currentTimeRecordId = AppPreferences.getRecordingTimerecordId(context);
        if (!currentTimeRecordId.equals(-1L)) {
            ITimeRecord timeRecord = timeRecordRepository.findByPreviousVersionId(currentTimeRecordId);
            if (timeRecord != null) {
                return timeRecord;
            } else {
                AppPreferences.setRecordingTimerecordId(context, null);
            }
        }
        return null;
    }

    @Override
    public ITimeRecord startStopwatch(Context context, ITimeRecord newRecord, boolean startTrackService) {
        ensureReady();

        // A stored id other than -1 means a trip is already recording, so the call returns that
        // record instead of starting a second one.
        Long currentTimeRecordId = AppPreferences.getRecordingTimerecordId(context);
        if(!currentTimeRecordId.equals(-1L)) {
            CrashHandler.log("Ignored startStopwatch since already running: id " + currentTimeRecordId);
            return getCurrentRecord();
        }

        // The result becomes PERMISSION_GRANTED only if both fine and coarse location are granted;
        // otherwise a flag is stored for background tracking.
        int permissionLocation = PackageManager.PERMISSION_DENIED;
        if (Build.VERSION. SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            permissionLocation = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
            if(permissionLocation == PackageManager.PERMISSION_GRANTED) {
                permissionLocation = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        } else {
            permissionLocation = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
            if(permissionLocation == PackageManager.PERMISSION_GRANTED) {
                permissionLocation = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }
        if(permissionLocation != PackageManager.PERMISSION_GRANTED) {
            AppPreferences.setNotAllPermissionsGrantedForBackgroundTracking(context, true);
        }

        // Leftover stopwatch inputs for this car are cleared before the new trip begins.
        StopwatchInputs.clearInputs(context, newRecord.getCarId());

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Any notification from an earlier run is removed before a new one may be posted.
        notificationManager.cancel(notificationId);

        // Start time is cut to whole seconds, matching the end time set in stopStopwatch.
        newRecord.setStart(new LocalDateTime().withMillisOfSecond(0));
        // The record found for this car id supplies defaults, and only fields the caller left null
        // are filled: e.g. with kmStart null and a last kmStop of 12000, the new trip starts at
        // 12000.
        ITimeRecord lastTimerecord = timeRecordRepository.findByPrimeKey(newRecord.getCarId());
        if(lastTimerecord != null) {
            if(newRecord.getKmStart() == null && lastTimerecord.getKmStop() != null) {
                newRecord.setkmStart(lastTimerecord.getKmStop());
            }
            if(newRecord.getUserId() == null && lastTimerecord.getUserId() != null) {
                newRecord.setUserId(lastTimerecord.getUserId());
            }
            if(newRecord.getStartAdress() == null && AppPreferences.isTakeAddressFromLastTrip(context)) {
                if(lastTimerecord.getDestinationAdress() != null && !lastTimerecord.getDestinationAdress().isEmpty()) {
                    newRecord.setStartAdress(lastTimerecord.getDestinationAdress());
                }
            }
            if(newRecord.getRecordType() == null && AppPreferences.isTakeTripTypeLastTrip(context)) {
                if(lastTimerecord.getRecordType() != null) {
                    newRecord.setRecordType(lastTimerecord.getRecordType());
                }
            }
        }


        // The record returned here, not newRecord, is what gets its id stored, saved and returned,
        // so callers must use the return value.
        ITimeRecord timeRecord = timeRecordRepository.findPreviousVersion(newRecord);
        // The id is stored before saving, so getCurrentRecord can find this trip from now on.
        AppPreferences.setRecordingTimerecordId(context, timeRecord.getPrimeKey());
        timeRecordRepository.saveLocal(timeRecord);

        Car2 car = null;
        if(timeRecord.getCarId() != null) {
            car = obdRepository.loadById(timeRecord.getCarId());
        }

        if(car != null) {
            DeviceInfo deviceInfo = car.getObdDeviceInfo();
            // The OBD service or Wi-Fi scan is started only when the car has device info and is
            // not configured to be triggered by the OBD device itself.
            if (deviceInfo != null && !car.getTriggerByObdiiDevice()) {
                if (deviceInfo.getConnectionType().equals(DeviceInfo.ConnectionType.Bt)) {
                    CrashHandler.log(this.getClass().getName() + ".startStopwatch going to start OBDII Service...");
                    OdbBluetoothService.startForDevice(context, car);
                }
                if (deviceInfo.getConnectionType().equals(DeviceInfo.ConnectionType.Wifi)) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    wifiManager.startScan();
                }
            }
        }

        // With tracking the service receives the record id; without it, at most one location fix
        // is requested and a sticky notification is posted here instead.
        if(startTrackService) {
            Intent trackerService = new Intent(context, LocationTrackerService.class);
            trackerService.putExtra("TIME_ID", timeRecord.getPrimeKey());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(trackerService);
            } else {
                context.startService(trackerService);
            }
        } else {
            // GPS alone is enough; the network provider is used only when the trip still has no
            // start address.
            boolean gpsIsOn = LocationUtils.isProviderEnabled( LocationManager.GPS_PROVIDER, context);
            boolean networkIsOn = LocationUtils.isProviderEnabled( LocationManager.NETWORK_PROVIDER, context);
            if(gpsIsOn || (networkIsOn && timeRecord.getStartAdress() == null)) {
                Intent singleLocation = new Intent(context, SingleLocationService.class);
                singleLocation.putExtra("TIME_ID", timeRecord.getPrimeKey());
                // The ADDRESS extra tells the service to fill the start address; stopStopwatch
                // sends the destination variant.
                singleLocation.putExtra("ADDRESS", "ADDRESS_START");
                // From Android O on, background starts must be foreground services, hence the
                // version branch here and at every service start below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(singleLocation);
                } else {
                    context.startService(singleLocation);
                }
            }

            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder mBuilder = NotificationHelper.generalNotification(context.getApplicationContext(),
                    context.getResources().getString(R.string.app_name),
                    context.getResources().getString(R.string.stopwatch_running));
            mBuilder.setSmallIcon(R.drawable.ic_car);
            Notification notification = mBuilder.build();
            // FLAG_NO_CLEAR keeps the user from swiping away the running notice; stopStopwatch
            // cancels it by id.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.contentIntent = pIntent;
            notificationManager.notify(notificationId, notification);
        }

        // Listeners receive the saved record's id under the extra key timeId.
        Intent intent = new Intent();
        intent.setAction("com.dravavik.logbook.receiver.ACTION_STARTED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("timeId", timeRecord.getPrimeKey());
        context.sendBroadcast(intent);

        // The widget is told to refresh so it shows the running state.
        Intent widgetIntent = new Intent(context, LogbookWidgetProvider.class);
        widgetIntent.setAction("com.dravavik.logbook.widget.MY_WIDGET_UPDATE");
        context.sendBroadcast(widgetIntent);

        return timeRecord;
    }

    @Override
    public void stopStopwatch(Context context, ITimeRecord timeRecord) {
        ensureReady();

        // The running notice is removed first, whether it came from this controller's start path
        // or not.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);

        timeRecord.setCreateDate(new LocalDateTime());
        timeRecord.setFirstCreateDate(LocalDateTime.now());
        // End time is truncated to whole seconds like the start time.
        timeRecord.setEnd(new LocalDateTime().withMillisOfSecond(0));
        timeRecord.setReviewedByUser(false);

        // The recorded way points drive three choices below: the distance fallback, the job match
        // and which address service runs.
        List<TimeWay> ways = wayRepository.findWays(timeRecord);

        OdbLogRepository.TripSummary summary = distanceCalculator.createTripSummary(timeRecord, AppPreferences.getCalculateFromSpeed(context));

        // A summary, when present, sets distance and both odometer fields, and only its non-null
        // values overwrite the record.
        if(summary != null) {
            if(summary.pauseCount != null) {
                timeRecord.setDistance(summary.pauseCount);
            }
            if(summary.distance != null) {
                timeRecord.setkmStart(summary.distance);
            }
            if(summary.tripCount != null) {
                timeRecord.setKmStop(summary.tripCount);
            }
        } else if (ways.size() > 2) {
            // One-element arrays let the lambda update the running total and previous point, since
            // captured locals must be effectively final.
            final Float[] distance = {0F};
            final Location[] lastLocation = {null};

            ways.forEach(way -> {
                // The provider name only labels the Location; it is built solely to use distanceTo
                // between consecutive points.
                Location location = new Location("fake");
                if (way.getAltitute() != null) {
                    location.setAltitude(way.getAltitute());
                }

                location.setLatitude(way.getLatitude());
                location.setLongitude(way.getLongitude());

                if (lastLocation[0] != null) {
                    // distanceTo gives metres, so points 100 m then 250 m apart give a total of
                    // 350.
                    float distanceInterm = location.distanceTo(lastLocation[0]);
                    distance[0] += distanceInterm;
                }

                lastLocation[0] = location;
            });


            Float distanceDouble = distance[0];
            // The float total is truncated to an int, so 350.9 becomes 350.
            timeRecord.setDistance(distanceDouble.intValue());

            // Only setting values 1 and 2 round; any other value keeps the exact total.
            int roundMileage = AppPreferences.getRoundMileage(context);
            if (roundMileage == 1 || roundMileage == 2) {
                roundDistance(timeRecord, roundMileage);
            }

            // kmStop is derived only when kmStart is known, after rounding, so it reflects the
            // rounded distance.
            if (timeRecord.getKmStart() != null && timeRecord.getDistance() != null) {
                timeRecord.setKmStop(timeRecord.getKmStart() + timeRecord.getDistance());
            }
        }

        // Job matching can change the category, trip type and addresses before the record is
        // saved.
        List<IJob> jobs = this.jobRepository.findAllJobs();
        applyJobCategory(context, timeRecord, ways, jobs);

        timeRecord.setJourneyId(app.route.AppPreferences.getJourneyStart(context));

        // The record is saved before the id is cleared, so a stored id always points at a saved
        // record.
        timeRecordRepository.saveLocal(timeRecord);
        AppPreferences.setRecordingTimerecordId(context, null);

        // The tracker is stopped only if its static running flag says it is running.
        if(LocationTrackerService.running) {
            Intent trackerService = new Intent(context, LocationTrackerService.class);
            context.stopService(trackerService);
        }

        // With several points the metadata service processes the whole way list; with exactly one,
        // only the destination address is requested; with none, no service starts.
        if(ways.size() > 1) {
            Intent listAllWays = new Intent(context, WayMetadataService.class);
            listAllWays.putExtra("TIME_ID", timeRecord.getPrimeKey());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(listAllWays);
            } else {
                context.startService(listAllWays);
            }
        } else if(ways.size() == 1) {
            boolean gpsIsOn = LocationUtils.isProviderEnabled( LocationManager.GPS_PROVIDER, context);
            boolean networkIsOn = LocationUtils.isProviderEnabled( LocationManager.NETWORK_PROVIDER, context);
            if(gpsIsOn || networkIsOn) {
                Intent singleLocation = new Intent(context, SingleLocationService.class);
                singleLocation.putExtra("TIME_ID", timeRecord.getPrimeKey());
                singleLocation.putExtra("ADDRESS", "ADDRESS_DESTINATION");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(singleLocation);
                } else {
                    context.startService(singleLocation);
                }
            }
        }

        // The stopped broadcast carries the same timeId extra as the started one.
        Intent intent = new Intent();
        intent.setAction("com.dravavik.logbook.receiver.ACTION_STOPED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("timeId", timeRecord.getPrimeKey());
        context.sendBroadcast(intent);

        Intent widgetIntent = new Intent(context, LogbookWidgetProvider.class);
        widgetIntent.setAction("com.dravavik.logbook.widget.MY_WIDGET_UPDATE");
        context.sendBroadcast(widgetIntent);
    }

    /**
     * Picks a job whose stored locations lie within its threshold of the trip's first and last way
     * points, then copies its id, trip type and, by preference, addresses onto the record. Fewer
     * than two way points leave the record unchanged.
     */
    public static void applyJobCategory(Context context, ITimeRecord timeRecord, List<TimeWay> ways, List<IJob> jobs) {
        if(ways.size() >= 2) {
            TimeWay firstWay = ways.get(0);
            TimeWay lastWay = ways.get(ways.size()-1);

            List<IJob> jobsFound = new ArrayList<>();
            List<IJob> jobsFoundTemp = new ArrayList<>();
            List<IJob> jobsFoundTempSecond = new ArrayList<>();

            // Matches are sorted into three tiers: jobs with both locations that match,
            // destination-only jobs and departure-only jobs. Jobs with neither location are
            // ignored.
            jobs.forEach(job -> {
                if(job.getLocation()!= null && job.getDepartureLoacation()!=null) {
                    boolean matchDestination = false;
                    float distance = Math.abs(job.getLocation().distanceTo(lastWay.getLocation()));

                    // A departure location with a zero latitude or longitude counts as unset, so
                    // such a job is matched on its destination alone.
                    if(job.getDepartureLoacation()!= null && job.getDepartureLoacation().getLatitude() != 0 && job.getDepartureLoacation().getLongitude() != 0) {
                        matchDestination = true;
                        float distanceStart = Math.abs(job.getDepartureLoacation().distanceTo(firstWay.getLocation()));
                        // Both ends must be within the threshold; e.g. with a 200 m threshold, 150
                        // m at the destination but 300 m at the start rejects the job.
                        if (distance < job.getThreshold() && distanceStart < job.getThreshold()) {
                            jobsFound.add(job);
                        }
                    }

                    // Reached for a match only when the departure check above was skipped.
                    if(distance < job.getThreshold() && !matchDestination) {
                        jobsFound.add(job);
                    }

                } else if(job.getLocation()!= null) {
                    float distance = Math.abs(job.getLocation().distanceTo(lastWay.getLocation()));
                    if(distance < job.getThreshold()) {
                        jobsFoundTemp.add(job);
                    }
                } else if(job.getDepartureLoacation()!= null) {
                    float distance = Math.abs(job.getDepartureLoacation().distanceTo(firstWay.getLocation()));
                    if(distance < job.getThreshold()) {
                        jobsFoundTempSecond.add(job);
                    }
                }
            });

            // Earlier tiers win, and within a tier the first job in the given list order is taken.
            IJob jobSelected = null;
            if(!jobsFound.isEmpty()){
                jobSelected = jobsFound.get(0);
            } else if(!jobsFoundTemp.isEmpty()) {
                jobSelected = jobsFoundTemp.get(0);
            } else if(!jobsFoundTempSecond.isEmpty()) {
                jobSelected = jobsFoundTempSecond.get(0);
            }

            if(jobSelected != null) {
                timeRecord.setCategoryId(jobSelected.getPrimeKey());
                if(jobSelected.getRecordType() != null) {
                    timeRecord.setRecordType(jobSelected.getRecordType());
                }
                // Empty strings are skipped, so a job without an address does not clear the trip's
                // address.
                if(AppPreferences.isTakeAddressFromCategory(context)) {
                    if(jobSelected.getAdress() != null && !jobSelected.getAdress().isEmpty()) {
                        timeRecord.setDestinationAdress(jobSelected.getAdress());
                    }
                    if(jobSelected.getDepartureAdress() != null && !jobSelected.getDepartureAdress().isEmpty()) {
                        timeRecord.setStartAdress(jobSelected.getDepartureAdress());
                    }
                }
            }
        }
    }

    // roundingType 1 rounds up, 2 rounds down to full kilometres
    private void roundDistance(ITimeRecord timeRecord, int roundingType) {
        // Null or zero distances are left as they are.
        if(timeRecord.getDistance() == null || timeRecord.getDistance().equals(0)) {
            return;
        }
        // Worked example: 2300 rounds up to 3000 and down to 2000, while 3000 stays 3000 either
        // way because rounded equals distance.
        if(roundingType == 1) {
            int distance = timeRecord.getDistance();
            int rounded = (distance/1000) *1000;
            if (rounded < distance) {
                rounded += 1000;
            }

            timeRecord.setDistance(rounded);
        }
        if(roundingType == 2) {

            int distance = timeRecord.getDistance();
            int rounded = (distance/1000) *1000;

            timeRecord.setDistance(rounded);
        }
    }
}
