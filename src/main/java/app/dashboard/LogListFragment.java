/*
 * Base for fragments that redraw from a whole list of logs.
 */
package app.dashboard;

import com.dravavik.logbook.entities.OdbLog;

import java.util.List;

public abstract class LogListFragment extends ObdFragment {

    public abstract void updateWithLogs(List<? extends OdbLog> logs);
}
