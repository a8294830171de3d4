/*
 * Declares an emptiness check, a raw Set of entries, and a setter for a Callback that has no
 * methods.
 */
package schedule;

import java.util.Set;

public interface ScheduleView {

    public interface Callback {

    }

    boolean isEmpty2();

    Set getEntries();

    void setScheduleListener(Callback cb);

}
