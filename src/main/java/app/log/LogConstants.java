package app.log;

/**
 * Constants for logging.
 * 
 * 
 */
public abstract class LogConstants {

    /**
     * Class name of the console logger.
     */
    public static final String TAG = ConsoleLogger.class.getName();
}
