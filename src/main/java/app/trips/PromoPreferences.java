/*
 * Static accessors for promotion flags and one counter, each stored under its own key in the
 * default SharedPreferences. Every flag reads false until its setter stores a value. Every setter
 * persists through commit() before returning. The counter is read two ways: as a raw number, and
 * as a check against a limit of 25.
 */
package app.trips;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class PromoPreferences {

    public static boolean isDocumentsPromo(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("DOCUMENTS_PROMO", false);
    }
    public static int getFixMissingDataTrailCount(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads 0 until a count is stored.
        return sharedPrefs.getInt("FIX_MISSING_DATA_TRAIL_COUNT", 0);
    }

    public static void setDocumentsPromo(boolean newValue, Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putBoolean("DOCUMENTS_PROMO", newValue).commit();
    }

    public static void setFixMissingDataTrailCount(int newValue, Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored number replaces the previous one; counting up means reading
        // getFixMissingDataTrailCount first and writing the new total back.
        sharedPrefs.edit().putInt("FIX_MISSING_DATA_TRAIL_COUNT", newValue).commit();
    }

    public static void setAdsRemovedPromo(boolean newValue, Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Each flag key in this class has exactly one setter and one getter, and this one is read
        // by isAdsRemovedPromo.
        sharedPrefs.edit().putBoolean("ADS_REMOVED_PROMO", newValue).commit();
    }

    public static void setJourneysPromo(boolean newValue, Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putBoolean("JOURNEYS_PROMO", newValue).commit();
    }

    public static void setObdiiPromo(boolean newValue, Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putBoolean("OBDII_PROMO", newValue).commit();
    }

    public static void setSyncPromo(boolean newValue, Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putBoolean("SYNC_PROMO", newValue).commit();
    }

    public static boolean isJourneysPromo(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("JOURNEYS_PROMO", false);
    }

    public static boolean isObdiiPromo(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("OBDII_PROMO", false);
    }

    public static boolean isAdsRemovedPromo(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("ADS_REMOVED_PROMO", false);
    }

    public static boolean isSyncPromo(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("SYNC_PROMO", false);
    }

    public static boolean isFixMissingDataTrailBelowLimit(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default here is 25, not the 0 that getFixMissingDataTrailCount uses, so with nothing
        // stored this returns false; a stored 24 gives true, and 25 or more gives false.
        int count = sharedPrefs.getInt("FIX_MISSING_DATA_TRAIL_COUNT", 25);
        return count < 25;
    }
}
