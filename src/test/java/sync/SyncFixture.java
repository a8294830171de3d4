package sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dravavik.logbook.entities.AppUser;
import com.dravavik.logbook.entities.Car;
import com.dravavik.logbook.entities.TimeRecord;
import com.dravavik.logbook.service.SyncService;

import java.io.File;

import org.joda.time.LocalDateTime;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import app.LogbookApplication;
import app.route.AppPreferences;
import app.route.SyncCredentials;
import repository.DataAccess;

/** Shared steps of the sync tests: the account, saved rows, one SyncService run, a fresh install. */
final class SyncFixture {
    static final String EMAIL = "anna@example.com";
    static final String PASSWORD = "secret";

    private SyncFixture() {
    }

    static LogbookApplication app() {
        return (LogbookApplication) RuntimeEnvironment.getApplication();
    }

    static DataAccess session() {
        return app().getSession();
    }

    /**
     * Points the sync URL at the server, stores the account as SyncSetup does and writes the
     * online-services purchase flag the billing client writes when the purchase is owned.
     */
    static void account(String url, String password) {
        AppPreferences.setSyncUrl(url, app());
        SyncCredentials credentials = new SyncCredentials();
        credentials.setEmail(EMAIL);
        credentials.setPassword(password);
        AppPreferences.setSyncCredentials(app(), credentials);
        AppPreferences.setSyncBought(true, app());
    }

    static Car car(String brand, String plate) {
        Car car = new Car();
        car.setBrand(brand);
        car.setLicencePlate(plate);
        return (Car) session().getSettings().insert(car);
    }

    static AppUser driver(String name) {
        AppUser driver = new AppUser();
        driver.setName(name);
        return (AppUser) session().getSettingsRepository().insert(driver);
    }

    /** A finished trip saved the way a new record is stored (its own reference). */
    static TimeRecord trip(Car car, AppUser driver, LocalDateTime start, int minutes, String from, String to, int metres) {
        TimeRecord trip = new TimeRecord();
        trip.setCarId(car.getPrimeKey());
        trip.setUserId(driver.getPrimeKey());
        trip.setStart(start);
        trip.setEnd(start.plusMinutes(minutes));
        trip.setStartAdress(from);
        trip.setDestinationAdress(to);
        trip.setDistance(metres);
        return (TimeRecord) session().getTimeRecordDao().findPreviousVersion(trip);
    }

    /**
     * Runs SyncService for the range with the intent SyncHelper builds, reporting to a bound
     * listener; returns "success", "error: msg" or "auth: msg" and keeps notification 772's text.
     */
    static String runSync(String url, LocalDateTime from, LocalDateTime to) throws Exception {
        Intent intent = new Intent(app(), SyncService.class).putExtra("START_DATE", from.toString())
                .putExtra("END_DATE", to.toString()).putExtra("EMAIL", EMAIL).putExtra("SERVER_URL", url)
                .putExtra("PASSWORD", PASSWORD);
        ServiceController<SyncService> controller = Robolectric.buildService(SyncService.class, intent).create();
        final String[] result = new String[1];
        ((SyncService.LocalBinder) controller.get().onBind(intent)).getService().listener = new SyncService.SyncListener() {
            public void onProgress(String msg) {
            }

            public void onSuccess() {
                result[0] = "success";
            }

            public void onError(String msg) {
                result[0] = "error: " + msg;
            }

            public void onAuthFailure(String msg) {
                result[0] = "auth: " + msg;
            }
        };
        controller.startCommand(0, 1);
        awaitStop(controller);
        Notification status = Shadows.shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(772);
        lastStatus = status == null ? null : String.valueOf(status.extras.getCharSequence(Notification.EXTRA_TEXT));
        controller.destroy();
        return result[0];
    }

    /** The text of notification 772 when the last runSync ended. */
    static String lastStatus;

    /**
     * Starts the service with the intent the app sends (EMAIL, PASSWORD and SERVER_URL of the
     * account plus the given extras), waits until its queued work is done and ends it.
     */
    static void runToEnd(Class<? extends Service> type, String url, Intent extras) throws Exception {
        Intent intent = new Intent(app(), type).putExtra("EMAIL", EMAIL).putExtra("PASSWORD", PASSWORD)
                .putExtra("SERVER_URL", url);
        if (extras != null)
            intent.putExtras(extras);
        finish(Robolectric.buildService(type, intent).create().startCommand(0, 1));
    }

    /** Waits until the started service has done its queued work and stopped itself, then ends it. */
    static void finish(ServiceController<? extends Service> controller) throws InterruptedException {
        awaitStop(controller);
        controller.destroy();
    }

    private static void awaitStop(ServiceController<? extends Service> controller) throws InterruptedException {
        long end = System.currentTimeMillis() + 180000;
        while (!Shadows.shadowOf(controller.get()).isStoppedBySelf()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(controller.get().getClass().getSimpleName() + " did not finish");
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Another install on the same account: an empty database, no files, no preferences. */
    static void freshInstall(String url) {
        LogbookApplication app = app();
        String database = AppPreferences.getDatabaseName(app);
        app.getSession();
        app.resetData();
        app.deleteDatabase(database);
        deleteTree(app.getFilesDir());
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        account(url, PASSWORD);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        if (!file.equals(app().getFilesDir()))
            file.delete();
    }
}
