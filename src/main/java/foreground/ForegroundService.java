package foreground;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.route.CrashHandler;
import base.ServiceConfig;

/**
 * Base of the app's long-running services. A start puts the service into the foreground with the
 * notification of createNotificationConfig, marks it running and hands the intent to
 * startTracking on the main thread; the service then runs until it is stopped. Subclasses keep
 * their own running flag through getRunningState and setRunningState.
 */
public abstract class ForegroundService extends Service {

    /**
     * The notification settings under the name the foreground services use.
     */
    public static class NotificationConfig extends ServiceConfig.NotificationConfig {
        public NotificationConfig(Class<?> activityClass, String text, int id, String channelId, int icon) {
            super(activityClass, text, id, channelId, icon);
        }
    }

    /**
     * Set in onCreate.
     */
    protected NotificationManager notificationManager;

    /**
     * The builder of the ongoing notification; null until startForegroundMode has run. Subclasses
     * change its text to show progress.
     */
    protected NotificationCompat.Builder notificationBuilder;

    private boolean inForeground = false;
    private int lastStartId;
    private int pendingWork = 0;
    private ExecutorService worker;
    private Handler mainHandler;

    /**
     * The notification shown while the service runs; null runs the service without one.
     */
    protected abstract ServiceConfig.NotificationConfig createNotificationConfig();

    /**
     * The subclass's running flag; null when it keeps none.
     */
    protected abstract Boolean getRunningState();

    protected abstract void setRunningState(Boolean state);

    /**
     * Handles a start on the main thread. The intent is null when the system restarts the service
     * without one.
     */
    protected abstract void startTracking(Intent intent);

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds the notification from createNotificationConfig and puts the service into the
     * foreground with it. Calling it again posts the notification anew, with the text the config
     * gives now.
     */
    protected void startForegroundMode() {
        ServiceConfig.NotificationConfig config = createNotificationConfig();
        if (config == null) {
            return;
        }
        notificationBuilder = ServiceConfig.createBuilder(this, notificationManager, config);
        startForeground(config.id, notificationBuilder.build());
        inForeground = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (!inForeground) {
            startForegroundMode();
        }
        if (Boolean.TRUE.equals(getRunningState())) {
            CrashHandler.log(getClass().getName() + ".onStartCommand while already running");
        }
        setRunningState(true);
        startTracking(intent);
        // A service the system had to end is started again with its last intent.
        return START_REDELIVER_INTENT;
    }

    /**
     * Runs the work on the service's worker thread, one piece after the other in start order. When
     * the last queued piece is done the service stops itself, unless a newer start has come in
     * since.
     */
    protected void runQueued(final Runnable work) {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor();
            mainHandler = new Handler(Looper.getMainLooper());
        }
        pendingWork++;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run();
                } finally {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            pendingWork--;
                            if (pendingWork == 0) {
                                stopSelf(lastStartId);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        setRunningState(false);
        if (worker != null) {
            worker.shutdown();
        }
        if (inForeground) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                stopForeground(Service.STOP_FOREGROUND_REMOVE);
            } else {
                stopForeground(true);
            }
            inForeground = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
