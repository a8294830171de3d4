/*
 * Keeps two sets of time record ids, uploaded and imported, in the default SharedPreferences, each
 * stored as one string with a '/' after every id. Add and remove parse that string into a set,
 * change the set and write all of it back with a synchronous commit, so insertion order is lost
 * and duplicates collapse. The get methods parse the same string and look up each id as a previous
 * version id through the DataAccess time record DAO.
 */
package app.trips;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import com.dravavik.logbook.entities.TimeRecord;

import repository.DataAccess;

public abstract class RecordIdPrefs {
    private static String TIME_NEW_UPLOADED = "TIME_NEW_UPLOADED";
    private static String TIME_NEW_IMPORTED = "TIME_NEW_IMPORTED";

    public static void addUploaded(Long id, Context context) {
        addId(id, context, TIME_NEW_UPLOADED);
    }

    public static void addImported(Long id, Context context) {
        addId(id, context, TIME_NEW_IMPORTED);
    }

    // Ids are stored as a '/'-separated list under the given preference key.
    public static void addId(Long id, Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Set<Long> ids = new HashSet<>();
        // A missing key yields an empty string, whose split gives one empty element that the
        // length check skips.
        String imported = prefs.getString(key, "");
        String [] values = imported.split("/");
        for (String value : values) {
            if (value.length() != 0){
                // Long.parseLong throws NumberFormatException if the stored text holds anything
                // other than digits between the separators.
                ids.add(Long.parseLong(value));
            }
        }

        // A duplicate id leaves the set unchanged.
        if (!ids.contains(id)) {
            ids.add(id);
        }

        // For example, ids 5 and 12 are written as "5/12/" or "12/5/", following HashSet iteration
        // order, always with a trailing slash.
        String written = "";
        for (Long value : ids) {
            written += value.toString() + "/";
        }

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, written);
        // commit writes to storage synchronously before returning.
        edit.commit();
    }

    public static List<TimeRecord> getUploaded(Context context, DataAccess access) {
        return loadObjects(context, access, TIME_NEW_UPLOADED);
    }

    public static List<TimeRecord> getImported(Context context, DataAccess access) {
        return loadObjects(context, access, TIME_NEW_IMPORTED);
    }

    private static List<TimeRecord> loadObjects(Context context, DataAccess access, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Set<Long> ids = new HashSet<>();
        String imported = prefs.getString(key, "");
        String [] values = imported.split("/");
        for (String value : values) {
            if (value.length() != 0){
                ids.add(Long.parseLong(value));
            }
        }

        List<TimeRecord> records = new ArrayList<>();
        for (Long id : ids) {
            // Each result is added without a check, so the list has exactly one entry per stored
            // id.
            TimeRecord record = (TimeRecord) access.getTimeRecordDao().findByPreviousVersionId(id);
            records.add(record);
        }

        return records;
    }

    public static void removeUploaded(Long id, Context context) {
        removeId(id, context, TIME_NEW_UPLOADED);
    }

    public static void removeImported(Long id, Context context) {
        removeId(id, context, TIME_NEW_IMPORTED);
    }

    /**
     * Removing an id that is not stored still rewrites the unchanged set.
     */
    public static void removeId(Long id, Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Set<Long> ids = new HashSet<>();
        String imported = prefs.getString(key, "");
        String [] values = imported.split("/");
        for (String value : values) {
            if (value.length() != 0){
                ids.add(Long.parseLong(value));
            }
        }

        if (ids.contains(id)) {
            ids.remove(id);
        }

        String written = "";
        for (Long value : ids) {
            written += value.toString() + "/";
        }

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(key, written);
        edit.commit();
    }
}
