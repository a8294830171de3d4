/*
 * Wraps the app's default SharedPreferences behind static getters and setters, most of which fetch
 * the preferences from the Context and read or write one key or a small group of keys. Setters
 * write with commit, so the write is applied before the call returns. Missing values follow a few
 * conventions: optional longs and times are stored as -1, list-style settings are kept as strings
 * and parsed with Integer.parseInt, and defaults are supplied at read time rather than written.
 * Some results are derived: the hour height selects the row metrics, the theme string selects an
 * AppTheme, and the distance unit is chosen from the locale on first read and then saved. A getter
 * and its setter are linked only by the key string, so both must use the identical key.
 */
package app.route;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import app.logbook.layout.FontSpec;
import app.theme.AppTheme;
import app.theme.Theme0Dark;
import app.theme.Theme0Light;
import app.theme.Theme1Dark;
import app.theme.Theme1Light;
import app.theme.Theme2Dark;
import app.theme.Theme2Light;
import app.theme.Theme3Dark;
import app.theme.Theme3Light;
import app.theme.Theme4Dark;
import app.theme.Theme4Light;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/*
 * Property access methods for settings in context App.
 */
public abstract class AppSettings {

    /*
     * Enumeration for the pixels per hour setting
     */
    public enum HourHeight {
        /**
         * These three sizes are the only results getHourHeight can return; each carries a code of
         * 0, 1 or 2 in declaration order, matching its ordinal().
         */
        Small(0),
        Medium(1),
        Large(2);
        
        private int code;

        HourHeight(int code) {
            this.code = code;
        }        
    }

    /**
     * Returns 500 when GEOCODING_FREE has never been written; setGeocodingFree writes the same
     * key.
     */
    public static int getGeocodingFree(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
 
        Integer result = preferences.getInt("GEOCODING_FREE", 500);
        return result;
    }

    public static void setGeocodingFree(int geocodingFree, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = preferences.edit();

        editor.putInt("GEOCODING_FREE", geocodingFree);

        editor.commit();
    }
    
    /**
     * The delay is kept as a string and parsed on every read. The default "5000" yields 5000, and
     * a stored value that is not a decimal integer makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static int getObdiiCommandDelay(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
 
        Integer result = Integer.parseInt(preferences.getString("OBDII_COMMAND_DELAY", "5000"));
        return result;
    }

    /**
     * -1 marks "no journey start", so the boxed Long is null until setJourneyStart stores a real
     * value; a real value of -1 cannot be told apart from absence.
     */
    public static Long getJourneyStart(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        long millis = preferences.getLong("JOURNEY_START", -1);
        if (millis == -1) {
            return null;
        } else {
            return millis;
        }
    }

    /**
     * Null is written as -1, the marker getJourneyStart turns back into null, so passing null
     * clears the start without removing the key.
     */
    public static void setJourneyStart(Long journeyStart, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = preferences.edit();

        editor.putLong("JOURNEY_START", journeyStart == null ? -1 : journeyStart);


        editor.commit();
    }

    /**
     * False until setPowerSaveIgnored stores a value under the same key.
     */
    public static boolean isPowerSaveIgnored(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Boolean result = preferences.getBoolean("POWER_SAVE_IGNORED", false);
        return result;
    }

    public static void setPowerSaveIgnored(Context context, boolean ignored) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = preferences.edit();
        editor.putBoolean("POWER_SAVE_IGNORED", ignored);
        editor.commit();
    }

    /**
     * The stored millis are the wall-clock fields read as if they were UTC, so converting back
     * with UTC restores the same fields whatever the device time zone is; -1 returns null.
     */
    public static LocalDateTime getObdiiStandbyStart(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        long millis = preferences.getLong("OBDII_STANDBY_START", -1);
        if (millis == -1) {
            return null;
        } else {
            return new DateTime(millis, DateTimeZone.UTC).toLocalDateTime();
        }
    }

    /**
     * Converting through UTC rather than the default zone keeps the round trip exact: a local
     * 08:30 is saved as the UTC instant at 08:30, and getObdiiStandbyStart rebuilds 08:30 even if
     * the zone changed in between. Null stores the -1 marker.
     */
    public static void setObdiiStandbyStart (Context context, LocalDateTime start) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = preferences.edit();

        editor.putLong("OBDII_STANDBY_START", start == null ? -1 : start.toDateTime(DateTimeZone.UTC).getMillis());

        editor.commit();
    }

    /**
     * Uses the same -1 and UTC convention as the standby start, under its own key, so start and
     * end are set and cleared independently.
     */
    public static LocalDateTime getObdiiStandbyEnd(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

                long millis = preferences.getLong("OBDII_STANDBY_END", -1);
        if (millis == -1) {
            return null;
        } else {
            return new DateTime(millis, DateTimeZone.UTC).toLocalDateTime();
        }
    }

    /**
     * Null clears the end by storing -1; any other end is stored as the UTC millis of its
     * wall-clock fields.
     */
    public static void setObdiiStandbyEnd (Context context, LocalDateTime end) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = preferences.edit();

        editor.putLong("OBDII_STANDBY_END", end == null ? -1 : end.toDateTime(DateTimeZone.UTC).getMillis());

        editor.commit();
    }

    /**
     * The caller supplies the fallback, which is returned whenever SYNC_URL has not been stored.
     */
    public static String getSyncUrl(Context context, String defaultUrl) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String syncUrl = preferences.getString("SYNC_URL", defaultUrl);

        return syncUrl;
    }

    /**
     * Passing null removes SYNC_URL, because Editor.putString treats null as a removal, so the
     * next read returns the caller's default again.
     */
    public static void setSyncUrl(String syncUrl, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
 
        Editor editor = preferences.edit();
        editor.putString("SYNC_URL", syncUrl);
        editor.commit();
    }

    public static boolean isAutoSyncEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        boolean autoSyncEnabled = preferences.getBoolean("AUTO_SYNC_ENABLED", false);

        return autoSyncEnabled;
    }

    /**
     * Credentials exist only when an email is stored. The password falls back to an empty string
     * rather than null, so a stored email with no password still yields an object.
     */
    public static SyncCredentials getSyncCredentials(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        SyncCredentials credentials = null;
        String userId = preferences.getString("SYNC_USER_EMAIL", null);
        String pass = preferences.getString("SYNC_USER_PW", "");

        if(userId != null) {
            credentials = new SyncCredentials();
            credentials.setEmail(userId);
            credentials.setPassword(pass);
        }

        return credentials;
    }

    public static void setSyncCredentials(Context context, SyncCredentials credentials) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = preferences.edit();

        String uid = null;
        String pwd = null;
        // Check if user credentials have been deleted
        if(credentials != null) {
            uid = credentials.getEmail();
            pwd = credentials.getPassword();
        }

        // With null credentials both keys receive null, which putString treats as removal, so
        // getSyncCredentials returns null afterwards; both keys change in one commit.
        editor.putString("SYNC_USER_EMAIL", uid);
        editor.putString("SYNC_USER_PW", pwd);
        editor.commit();
    }

    /**
     * Returns 10 when PLACE_RADIUS was never written. The value is stored as an int, unlike the
     * string-backed list settings.
     */
    public static Integer getPlaceRadius(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Integer placeRadius = preferences.getInt("PLACE_RADIUS", 10);

        return placeRadius;
    }

    public static void setPlaceRadius(Context context, int placeRadius) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = preferences.edit();
        editor.putInt("PLACE_RADIUS", placeRadius);
        editor.commit();
    }

       /**
        * Never returns null: with nothing saved, the ids are -1, range is 1 and sort is 0.
        */
       public static LogbookFilter getLogbookListFilter(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        long carId = preferences.getLong("LOGBOOK_LIST_CARID", -1);
        long userId = preferences.getLong("LOGBOOK_LIST_USERID", -1);
        long categoryId = preferences.getLong("LOGBOOK_LIST_CATEGORYID", -1);
        int range = preferences.getInt("LOGBOOK_LIST_RANGE", 1);
        int sort = preferences.getInt("LOGBOOK_LIST_SORT", 0);

        LogbookFilter result = new LogbookFilter();
        result.carId = carId;
        result.userId = userId;
        result.categoryId = categoryId;
        result.sort = sort;
        result.range = range;

        return result;
    }

    /**
     * All five fields are applied together in one commit. The filter must be non-null because its
     * fields are read directly.
     */
    public static void setLogbookListFilter(Context context, LogbookFilter filter) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = preferences.edit();

        editor.putLong("LOGBOOK_LIST_CARID", filter.carId);
        editor.putLong("LOGBOOK_LIST_USERID", filter.userId);
        editor.putLong("LOGBOOK_LIST_CATEGORYID", filter.categoryId);
        editor.putInt("LOGBOOK_LIST_RANGE", filter.range);
        editor.putInt("LOGBOOK_LIST_SORT", filter.sort);


        editor.commit();
    }

            /**
             * Same shape and defaults as the logbook filter but under REFUEL_LIST_ keys, so the
             * two lists keep separate filters even though both use LogbookFilter.
             */
            public static LogbookFilter getRefuelListFilter(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        long carId = preferences.getLong("REFUEL_LIST_CARID", -1);
        long userId = preferences.getLong("REFUEL_LIST_USERID", -1);
        long categoryId = preferences.getLong("REFUEL_LIST_CATEGORYID", -1);
        int range = preferences.getInt("REFUEL_LIST_RANGE", 1);
        int sort = preferences.getInt("REFUEL_LIST_SORT", 0);

        LogbookFilter result = new LogbookFilter();
        result.carId = carId;
        result.userId = userId;
        result.categoryId = categoryId;
        result.sort = sort;
        result.range = range;

        return result;
    }

    /**
     * Mirrors setLogbookListFilter using the REFUEL_LIST_ keys, so changing one list's filter
     * never touches the other's.
     */
    public static void setRefuelListFilter(Context context, LogbookFilter filter) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = preferences.edit();

        editor.putLong("REFUEL_LIST_CARID", filter.carId);
        editor.putLong("REFUEL_LIST_USERID", filter.userId);
        editor.putLong("REFUEL_LIST_CATEGORYID", filter.categoryId);
        editor.putInt("REFUEL_LIST_RANGE", filter.range);
        editor.putInt("REFUEL_LIST_SORT", filter.sort);


        editor.commit();
    }

    /**
     * Read with getInt, so the key must have been written as an int; a string stored under it
     * makes getInt throw ClassCastException.
     */
    public static int getObdWifiPort(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        int result = preferences.getInt("OBD_WIFI_PORT", 35000);
        return result;
    }

    /**
     * Falls back to a fixed default address string when OBD_WIFI_IP is absent, and returns the
     * stored value unvalidated.
     */
    public static String getObdWifiIp(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String result = preferences.getString("OBD_WIFI_IP", "192.168.0.10");
        return result;
    }

           /**
            * Returns the stored package name, or a fixed default package when none is stored.
            */
           public static String getPdfReaderPackageName(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String result = preferences.getString("PDF_READER_PACKAGE_NAME", "com.adobe.reader");
        return result;
    }

    /**
     * Scales the dp sizes for the current hour height by the display density. At a density of 2.0
     * with Medium, the call becomes FontSpec(100, 28, 0, Medium). The HourHeight itself is passed
     * along with the scaled sizes.
     */
    public static FontSpec getRowMetrics(Context context) {
        float density = context.getResources()
                .getDisplayMetrics()
                .density;

        // getHourHeight maps any unrecognized pixel value to Medium, so one of the three branches
        // below matches.
        HourHeight hourHeight = AppSettings.getHourHeight(context);
        if(hourHeight.equals(HourHeight.Small))
            return new FontSpec(40*density, 10*density, 0, AppSettings.HourHeight.Small );
        else if(hourHeight.equals(HourHeight.Medium))
            return new FontSpec(50*density, 14*density, 0, AppSettings.HourHeight.Medium );
        else if(hourHeight.equals(HourHeight.Large))
            return new FontSpec(60*density, 16*density, 0, AppSettings.HourHeight.Large );

        return null;
    }        
    
    /**
     * Maps the stored theme string to an AppTheme: a digit from 0 to 4 selects a light theme, and
     * the same digit followed by Dark selects its dark counterpart. Null or any other string
     * returns null, for instance before setCalendarTheme has run, so callers must handle that
     * case.
     */
    public static AppTheme getAppTheme(Context context) {
        String sTheme = getCalendarTheme(context);
        if(sTheme != null) {
            if(sTheme.equals("0"))
                return new Theme0Light(context);
            if(sTheme.equals("0Dark"))
                return new Theme0Dark(context);

            if(sTheme.equals("1"))
                return new Theme1Light(context);
            if(sTheme.equals("1Dark"))
                return new Theme1Dark(context);

            if(sTheme.equals("2"))
                return new Theme2Light(context);
            if(sTheme.equals("2Dark"))
                return new Theme2Dark(context);

            if(sTheme.equals("3"))
                return new Theme3Light(context);
            if(sTheme.equals("3Dark"))
                return new Theme3Dark(context);

            if(sTheme.equals("4"))
                return new Theme4Light(context);
            if(sTheme.equals("4Dark"))
                return new Theme4Dark(context);
        }
        
        return null;
    }

    /**
     * Defaults to "timeV2.db" until setDatabaseName stores another name under the same key.
     */
    public static String getDatabaseName(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
 
        String result = preferences.getString("DATABASE_NAME_V2", "timeV2.db");
        return result;
    }

    public static void setDatabaseName(String name, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = preferences.edit();
        editor.putString("DATABASE_NAME_V2", name);
        editor.commit();
    }

    /**
     * Shares its key with isHideGeocoderInfoInTripDetails, which reads false by default.
     */
    public static void setHideGeocoderInfoInTripDetails(boolean hide, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = preferences.edit();
        editor.putBoolean("HideGeocoderInfoInTripDetails", hide);
        editor.commit();
    }

    /**
     * String-backed like the other list settings: the default "1" parses to 1, and non-numeric
     * content throws NumberFormatException.
     */
    public static int getMapType(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Integer result = Integer.parseInt(preferences.getString("MAP_TYPE", "1"));
        return result;
    }

    /**
     * HOUR_PIXELS holds a pixel count as a string: "75" gives Small, "100" Medium and "125" Large.
     * Any other number, such as "90", falls through to Medium, while an absent key uses "75" and
     * gives Small.
     */
    public static HourHeight getHourHeight(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Integer result = Integer.parseInt(preferences.getString("HOUR_PIXELS", "75"));
        if(result.equals(75))
            return HourHeight.Small;

        if(result.equals(100))
            return HourHeight.Medium;

        if(result.equals(125))
            return HourHeight.Large;

        return HourHeight.Medium;
    }

    /**
     * Stores free-form text; null removes the key, as with any putString.
     */
    public static void setAutomaticBackupInfo(String info, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = preferences.edit();
        editor.putString("AUTOMATIC_BACKUP_INFO", info);
        editor.commit();
    }

    /**
     * Parsed from a string; when BACKUP_INTERVAL is absent, the default "-1" yields -1.
     */
    public static int getBackupInterval(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        int result = Integer.parseInt(preferences.getString("BACKUP_INTERVAL", "-1"));
        return result;
    }

    /**
     * Null when no backup time is recorded; otherwise the millis are read in UTC to restore the
     * wall-clock time saved by setLastAutomaticBackup.
     */
    public static LocalDateTime getLastAutomaticBackup(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        long millis = preferences.getLong("LAST_AUTOMATIC_BACKUP", -1);
        if (millis == -1) {
            return null;
        } else {
            return new DateTime(millis, DateTimeZone.UTC).toLocalDateTime();
        }
    }

    /**
     * Unlike the standby setters there is no null branch: date is dereferenced directly, so it
     * must be non-null.
     */
    public static void setLastAutomaticBackup(LocalDateTime date, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = preferences.edit();

        editor.putLong("LAST_AUTOMATIC_BACKUP", date.toDateTime(DateTimeZone.UTC).getMillis());

        editor.commit();
    }

    public static boolean isAdsRemoved(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Boolean result = preferences.getBoolean("ADS_REMOVED", false);
        return result;
    }

    public static boolean isNoAdSubscriptionBought(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Boolean result = preferences.getBoolean("NO_AD_SUBSCRIPTION_BOUGHT", false);
        return result;
    }

    /**
     * Pairs with isGeocodingBought through GEOCODING_BOUGHT; the flag reads false until this
     * writes true.
     */
    public static void setGeocodingBought(boolean bought, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = preferences.edit();
        editor.putBoolean("GEOCODING_BOUGHT", bought);
        editor.commit();
    }

    public static boolean isGeocodingBought(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Boolean result = preferences.getBoolean("GEOCODING_BOUGHT", false);
        return result;
    }

        /**
         * Writes HAS_JOURNEYS, the same key isJourneysEnabled reads, so the two method names refer
         * to one flag.
         */
        public static void setHasJourneys(boolean hasJourneys, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = preferences.edit();
        editor.putBoolean("HAS_JOURNEYS", hasJourneys);
        editor.commit();
    }

    public static boolean isJourneysEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Boolean result = preferences.getBoolean("HAS_JOURNEYS", false);
        return result;
    }

    /**
     * Pairs with isSyncBought through SYNC_BOUGHT, which reads false by default.
     */
    public static void setSyncBought(boolean bought, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = preferences.edit();
        editor.putBoolean("SYNC_BOUGHT", bought);
        editor.commit();
    }

    public static boolean isSyncBought(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Boolean result = preferences.getBoolean("SYNC_BOUGHT", false);
        return result;
    }

    /**
     * Sorting defaults to descending: the flag reads false until setTreeSortAscending stores true.
     */
    public static boolean isTreeSortAscending(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Boolean result = preferences.getBoolean("SORT_TREE_ASC", false);
        return result;
    }

    public static void setTreeSortAscending(Context context, boolean sortAsc) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = preferences.edit();
        editor.putBoolean("SORT_TREE_ASC", sortAsc);
        editor.commit();
    }

    /**
     * The journey sort order is kept separate from the tree sort and also defaults to descending.
     */
    public static boolean isJourneySortAscending(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Boolean result = preferences.getBoolean("SORT_JOURNEY_ASC", false);
        return result;
    }

    public static void setJourneySortAscending(Context context, boolean sortAsc) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = preferences.edit();
        editor.putBoolean("SORT_JOURNEY_ASC", sortAsc);
        editor.commit();
    }

    public static boolean isHideGeocoderInfoInTripDetails(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Boolean result = preferences.getBoolean("HideGeocoderInfoInTripDetails", false);
        return result;
    }

    public static boolean isAddressSpacesAsDots(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Boolean result = preferences.getBoolean("ADDRESS_SPACES_AS_DOTS", false);
        return result;
    }

    public static void setAddressSpacesAsDots(Context context, boolean asDots) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putBoolean("ADDRESS_SPACES_AS_DOTS", asDots);
        editor.commit();
    }

    /**
     * Reads HAS_OBDII_ITEM, the key that setHasObdiiItem writes, with false as the default.
     */
    public static boolean isObdiiItem(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Boolean result = preferences.getBoolean("HAS_OBDII_ITEM", false);
        return result;
    }

    public static void setHasObdiiItem(boolean hasObdii, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = preferences.edit();
        editor.putBoolean("HAS_OBDII_ITEM", hasObdii);
        editor.commit();
    }

    /**
     * Reads DOCUMENTS_ITEM, shared with setDocumentsItem, with false as the default.
     */
    public static boolean isDocumentsItem(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Boolean result = preferences.getBoolean("DOCUMENTS_ITEM", false);
        return result;
    }

    public static void setDocumentsItem(boolean hasDocuments, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = preferences.edit();
        editor.putBoolean("DOCUMENTS_ITEM", hasDocuments);
        editor.commit();
    }

    public static boolean isExportSubscribed(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Boolean result = preferences.getBoolean("HAS_EXPORT_SUBSCRIPTION", false);
        return result;
    }

    /**
     * Writes HAS_FIX_MISSING_DATA_PLUGIN, which isMissingDataPluginFixed reads back.
     */
    public static void setHasFixMissingDataPlugin(boolean hasFixMissingDataPlugin, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = preferences.edit();
        editor.putBoolean("HAS_FIX_MISSING_DATA_PLUGIN", hasFixMissingDataPlugin);
        editor.commit();
    }

    public static boolean isMissingDataPluginFixed(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Boolean result = preferences.getBoolean("HAS_FIX_MISSING_DATA_PLUGIN", false);
        return result;
    }

    /**
     * Defaults to false, so the info counts as unread until setCertInfoRead stores true.
     */
    public static boolean isCertInfoRead(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        boolean result = preferences.getBoolean("CERT_INFO_READ", false);
        return result;
    }

    public static void setCertInfoRead(Context context, boolean hasBeenRead) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putBoolean("CERT_INFO_READ", hasBeenRead);

        editor.commit();
    }

    /**
     * The key keeps its exact spelling "ShowGeocodingNotOwenedAgain".
     * isGeocodingNotOwnedPromptShown reads the same string, so both must change together or stored
     * values are lost.
     */
    public static void setShowGeocodingNotOwnedAgain(Context context, boolean show) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = preferences.edit();
        editor.putBoolean("ShowGeocodingNotOwenedAgain", show);
        editor.commit();
    }

    /**
     * Defaults to true until setShowGeocodingNotOwnedAgain stores false.
     */
    public static boolean isGeocodingNotOwnedPromptShown(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Boolean result = preferences.getBoolean("ShowGeocodingNotOwenedAgain", true);
        return result;
    }

    public static void setOtherVersionDialogSuppressed(Context context, boolean suppressed) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = preferences.edit();
        editor.putBoolean("OTHER_VERSION_INSTALLED_DONT_SHOW_AGAIN", suppressed);
        editor.commit();
    }

    /**
     * Unlike most flags here, the default is true, so an absent key reads as suppressed.
     */
    public static boolean isOtherVersionDialogSuppressed(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Boolean result = preferences.getBoolean("OTHER_VERSION_INSTALLED_DONT_SHOW_AGAIN", true);
        return result;
    }

    /**
     * Reads false until setOldDataDeleted stores true.
     */
    public static boolean isOldDataDeleted(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Boolean result = preferences.getBoolean("OLD_DATA_DELETED", false);
        return result;
    }

    public static void setOldDataDeleted(Context context, boolean deleted) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = preferences.edit();
        editor.putBoolean("OLD_DATA_DELETED", deleted);
        editor.commit();
    }

    /**
     * SHOW_MAP_INFO is a string: only "0", which is also the default, means false. Any other
     * stored string, even a non-numeric one, reads as true.
     */
    public static boolean isMapInfoShown(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String result = preferences.getString("SHOW_MAP_INFO", "0");
        return !result.equals("0");
    }

    /**
     * Returns null when no theme is stored, and getAppTheme passes that on as a null AppTheme.
     */
    public static String getCalendarTheme(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
 
        String result = preferences.getString("CALENDAR_THEME_Changed", null);
        return result;
    }

    /**
     * Only the strings getAppTheme recognizes ("0" to "4", with or without Dark) produce a theme;
     * any other value is stored but yields null there.
     */
    public static void setCalendarTheme(Context context, String theme) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = preferences.edit();
        editor.putString("CALENDAR_THEME_Changed", theme);
        editor.commit();
    }

    /**
     * Initializes the unit lazily: when ACTIVE_UNIT is absent, a unit is picked from the locale's
     * country, committed and read back. US gives Mile; CA gives Km but, like US, also sets
     * number-first addresses; any other country gives Km.
     */
    public static DistanceFormatter.DistanceUnit getActiveUnit(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
 
        String result = preferences.getString("ACTIVE_UNIT", null);
        if (result == null) {
            try {
                // getCountry can fail or yield an unexpected code. Any exception falls back
                // to Km, so a unit is always stored before the re-read.
                String country = context.getResources().getConfiguration().locale.getCountry();
                setActiveUnit(context, country.equals("US") ? DistanceFormatter.DistanceUnit.Mile : DistanceFormatter.DistanceUnit.Km);
                if (country.equals("US") || country.equals("CA")) {
                    setNumberFirstAddresses(true, context);
                }
            } catch (Exception e) {
                setActiveUnit(context, DistanceFormatter.DistanceUnit.Km);
            }

            // Re-reading the same preferences object picks up the value just committed by
            // setActiveUnit, so result is non-null from here on.
            result = preferences.getString("ACTIVE_UNIT", null);
        }
        
        // The unit is stored as the decimal string of its int value, so parseInt recovers what
        // setActiveUnit wrote before fromValue maps it back to the enum.
        return DistanceFormatter.DistanceUnit.fromValue(Integer.parseInt(result));
    }

    /**
     * Encodes the unit as the string form of its numeric value, the format getActiveUnit relies on
     * when parsing.
     */
    public static void setActiveUnit(Context context, DistanceFormatter.DistanceUnit distanceUnit) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = preferences.edit();
        editor.putString("ACTIVE_UNIT", Integer.valueOf(distanceUnit.getValue()).toString());
        editor.commit();
    }

    /**
     * Stored under the exact spelling NUMBER_FIRST_ADRESSES; getActiveUnit sets it to true for US
     * and CA locales when it first detects the unit.
     */
    public static void setNumberFirstAddresses(boolean numberFirst, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        Editor editor = preferences.edit();
        editor.putBoolean("NUMBER_FIRST_ADRESSES", numberFirst);
        editor.commit();
    }

}
