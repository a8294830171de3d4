package app.sort;

import com.dravavik.logbook.entities.interfaces.ITimeRecord;

import java.util.Comparator;

/**
 * Orders ITimeRecord by create date, latest first; records without a create date come last.
 */
public class RecordDateComparator implements Comparator<ITimeRecord> {
    @Override
    public int compare(ITimeRecord lhs, ITimeRecord rhs) {
        if (lhs.getCreateDate() == null || rhs.getCreateDate() == null)
            return lhs.getCreateDate() == null ? (rhs.getCreateDate() == null ? 0 : 1) : -1;
        return rhs.getCreateDate().compareTo(lhs.getCreateDate());
    }
}
