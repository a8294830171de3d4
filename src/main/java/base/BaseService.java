package base;

import foreground.ForegroundIntentService;

/**
 * Base of the services that run their work (sync, address lookups) on a worker thread while
 * showing their notification; see ForegroundIntentService.
 */
public abstract class BaseService extends ForegroundIntentService {

    /**
     * Puts the service into the foreground with its notification before the work starts.
     */
    protected void startWork() {
        startForegroundMode();
    }
}
