/*
 * Forwards single logs to updateWithLog only while resumed; other logs are dropped.
 */
package app.dashboard;

import com.dravavik.logbook.entities.OdbLog;

public abstract class LogFragment extends ObdFragment {

    public void dispatchLog(OdbLog log) {
        if (resumed) {
            updateWithLog(log);
        }

    }

    protected abstract void updateWithLog(OdbLog log);
}
