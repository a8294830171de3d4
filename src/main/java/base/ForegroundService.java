package base;

import android.content.Intent;

/**
 * A long-running foreground service whose starts are handled on the main thread by
 * onHandleIntent; it keeps running until it stops itself or is stopped. The notification comes
 * from createNotificationInfo and is posted again by showNotification when its text changes.
 */
public abstract class ForegroundService extends foreground.ForegroundService {

    /**
     * The notification settings under the name these services use.
     */
    public static class NotificationInfo extends ServiceConfig.NotificationConfig {
        public NotificationInfo(Class<?> activityClass, String text, int id, String channelId, int icon) {
            super(activityClass, text, id, channelId, icon);
        }
    }

    /**
     * The notification shown while the service runs; null runs the service without one.
     */
    protected abstract NotificationInfo createNotificationInfo();

    /**
     * The subclass's running flag; null when it keeps none.
     */
    protected abstract Boolean isRunning();

    protected abstract void setRunning(Boolean running);

    /**
     * Handles a start; the intent is null when the system restarts the service without one.
     */
    protected abstract void onHandleIntent(Intent intent);

    @Override
    protected final ServiceConfig.NotificationConfig createNotificationConfig() {
        return createNotificationInfo();
    }

    @Override
    protected final Boolean getRunningState() {
        return isRunning();
    }

    @Override
    protected final void setRunningState(Boolean state) {
        setRunning(state);
    }

    @Override
    protected void startTracking(Intent intent) {
        onHandleIntent(intent);
    }

    /**
     * Shows the notification with the text createNotificationInfo gives now.
     */
    protected void showNotification() {
        startForegroundMode();
    }
}
