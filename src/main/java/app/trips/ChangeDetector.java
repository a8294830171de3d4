/*
 * Null-tolerant comparisons that report whether an edited value counts as changed, each with its
 * own tolerance.
 */
package app.trips;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public abstract class ChangeDetector {
    public static boolean stringsDiffer(String a, String b){
        // Null and empty text count as equal: (null, "") gives false, (null, "x") gives true.
        if(a == null && b != null)
            return !b.isEmpty();
        if(b == null && a != null)
            return !a.isEmpty();
        if(a == null && b == null)
            return false;
        return !a.equals(b);

    }

    public static boolean dateTimesDiffer(LocalDateTime a, LocalDateTime b){
        if(a == null && b != null)
            return true;
        if(b == null && a != null)
            return true;
        if(a == null && b == null)
            return false;

        // Both local times are read as UTC only to get comparable millis, and gaps under one
        // minute are ignored, e.g. 10:00:30 against 10:01:10 is 40 s apart, so false.
        DateTime dateTimeA = a.toDateTime(DateTimeZone.UTC);
        DateTime dateTimeB = b.toDateTime(DateTimeZone.UTC);
        long aMillis = dateTimeA.getMillis();
        long bMillis = dateTimeB.getMillis();
        long deltaMillis = Math.abs(aMillis - bMillis);
        return deltaMillis >= 60000;

    }

    public static boolean differsByAtLeast100(Integer a, Integer b){
        // A null paired with any nonzero value counts as changed even below 100, e.g. (null, 50)
        // is true, while (120, 50) differs by 70 and is false.
        if(a == null && b != null)
            return !b.equals(0);
        if(b == null && a != null)
            return !a.equals(0);
        if(a == null && b == null)
            return false;
        return Math.abs(a - b) >= 100;
    }

    public static boolean objectsDiffer(Object a, Object b){
        if(a == null && b != null)
            return true;
        if(b == null && a != null)
            return true;
        if(a == null && b == null)
            return false;
        return !a.equals(b);
    }
}
