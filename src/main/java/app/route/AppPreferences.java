/*
 * Static accessors that read and write single app settings in the default SharedPreferences for
 * the given Context, one key per setting. Getters that read a key pass their own default for when
 * it is missing. Setters write through edit().commit(), which persists before returning, so a
 * getter called right afterwards sees the new value. Several settings are kept as text and parsed
 * into ints on each read. Some setters map null to a sentinel that the matching getter also uses
 * as its default. A key's stored type must match the getter reading it, or SharedPreferences
 * throws ClassCastException.
 */
package app.route;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dravavik.freelogbook.R;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;

/**
 * Abstract with only static members, so it is used through the class and never instantiated.
 */
public abstract class AppPreferences extends AppSettings {

    public static boolean isTakeAddressFromCategory(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The key strings are the names under which values already stored on devices live;
        // changing one makes every install read the default again.
        return sharedPrefs.getBoolean("TACKE_ADRESS_FROM_CATEGORY", false);
    }
    public static boolean isTakeAddressFromLastTrip(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("TakeAdressFromLastTrip", false);
    }
    public static Boolean isTakeTripTypeLastTrip(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // getBoolean returns a primitive that is boxed here, so the Boolean result is never null.
        return sharedPrefs.getBoolean("TakeTripTypeLastTrip", false);
    }
    public static String getTemplateDescription(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is a localized resource looked up on every read, so it follows the device
        // language until setTemplateDescription stores a text.
        return sharedPrefs.getString("TEMPLATE_DESCRIPTION", context.getString(R.string.AutoCreatedGab));
    }

    public static int getGpsTracker(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored as text, as list-style preferences do, and parsed on each read: a missing key
        // gives 0, and a non-numeric string makes parseInt throw NumberFormatException.
        return Integer.parseInt(sharedPrefs.getString("GPS_TRACKER", "0"));
    }

    public static Boolean isTripLicenceAccepted(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads false until setTripLicenceAccepted stores true.
        return sharedPrefs.getBoolean("TRIP_LICENCE_ACCEPTED", false);
    }

    public static int getBusinessColor(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Each trip-type color getter returns its literal only while nothing is stored under its
        // key; a stored int always wins.
        return sharedPrefs.getInt("color_triptype_business", 0xff8899cc);
    }
    public static int getFromWorkColor(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getInt("color_triptype_fromwork", 0xffcc99cc);
    }
    public static int getPrivateColor(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getInt("color_triptype_private", 0xff6699cc);
    }
    public static int getToWorkColor(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getInt("color_triptype_towork", 0xffaa99cc);
    }
    public static boolean isV10UpdateNotesRead(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("V10_UPDATE_NOTES_READ", false);
    }
    public static boolean isWaitingForStop(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads false until setWaitingForStop stores true under the same key.
        return sharedPrefs.getBoolean("WAITING_FOR_STOP", false);
    }
    public static int getWidgetIsBusiness(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Read as an int with default 0; setWidgetIsBusiness writes the same key with putInt, so
        // the stored type matches.
        return sharedPrefs.getInt("WIDGET_IS_BUSINESS", 0);
    }
    public static Long getWidgetCar(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 stands for no widget car: it is both the default here and what setWidgetCar stores
        // for null.
        return sharedPrefs.getLong("WIDGET_CAR", -1L);
    }
    public static boolean isWidgetWithWay(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("WIDGET_WITH_WAY", false);
    }
    /**
     * The constants are matched to stored indexes by the explicit switch in fromIndex, not by
     * their declaration order.
     */
    public static enum CalculationMode{
        Auto,
        DTC,
        Speed;
        /**
         * An explicit switch instead of values()[index] means an index outside 0..2, such as 5 or
         * -1, falls back to Auto rather than throwing.
         */
        public static CalculationMode fromIndex(int index) {
            switch (index){
                case 0:
                    return Auto;
                case 1:
                    return DTC;
                case 2:
                    return Speed;
            }
            return Auto;
        }

    }

    public static Boolean isTrackEntireWay(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so the whole way is tracked until the user turns it off.
        return sharedPrefs.getBoolean("trackentireway", true);
    }

    /**
     * Whether the stopwatch records the GPS way of the next trip; the stopwatch's check box shows
     * and writes it.
     */
    public static boolean isRecordWay(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so the check box starts ticked before setRecordWay has ever written
        // false.
        return sharedPrefs.getBoolean("RECORD_WAY", true);
    }
    public static void setRecordWay(Context context, boolean recordWay){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit() writes to disk on the calling thread before returning; its boolean result is
        // ignored.
        sharedPrefs.edit().putBoolean("RECORD_WAY", recordWay).commit();
    }

    public static void setAskForPermissionAgain(boolean askForPermissionAgain, Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putBoolean("AskForPermissionAgain", askForPermissionAgain).commit();
    }
    public static void setBluetoothPermissionNotGranted(Boolean bluetoothPermissionNotGranted, Context context){
        // Three states are kept: Boolean.TRUE is stored as "true", FALSE as "false", and null is
        // passed to putString as null, which removes the key so getBluetoothPermissionNotGranted
        // returns null again.
        String value = bluetoothPermissionNotGranted == null ? null : bluetoothPermissionNotGranted.toString();
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putString("BLUEOOTH_PERMISSION_NOT_GRANTED", value).commit();
    }
    public static void setCalendarDayConfigChanged(Context context, int newValue){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored as decimal text so getCalendarDayConfigChanged can parse it back, e.g. 3 becomes
        // "3" and reads as 3.
        sharedPrefs.edit().putString("CALENDAR_DAY_CONFIG_Changed", Integer.valueOf(newValue).toString()).commit();
    }
    public static void setCanWarningAccepted(Context context, boolean newValue){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putBoolean("CAN_WARNING_ACCEPTED", newValue).commit();
    }
    public static void setClipboardSort(boolean newValue, Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putBoolean("CLIPBOARD_SORT", newValue).commit();
    }
    public static void setCsvDelimiter(String newValue, Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // No check is made on newValue; whatever is stored here is what getCsvDelimiter returns.
        sharedPrefs.edit().putString("CSV_DELIMITER", newValue).commit();
    }
    public static void setCsvDelimiterReplace(String newValue, Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putString("CSV_DELIMITER_REPLACE", newValue).commit();
    }
    public static void setSelectedElmProtocol(Context context, int i){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Kept as an int, unlike the string-backed list settings; getSelectedElmProtocol reads it
        // with default 0.
        sharedPrefs.edit().putInt("SELECTED_ELM_PROTOCOL", i).commit();
    }
    public static void setLastServerTime(LocalDateTime timerecord, Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // toString gives ISO-8601 local text without an offset, which getLastServerTime parses
        // back into the same fields; a null timerecord throws NullPointerException before anything
        // is written.
        sharedPrefs.edit().putString("LAST_SERVER_TIME", timerecord.toString()).commit();
    }
    public static void setLastTimerecordBeforeUpdate(Context context, Long value){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // putLong unboxes the Long, so value must not be null.
        sharedPrefs.edit().putLong("LAST_TIMERECORD_BEFORE_UPDATE", value).commit();
    }

    public static boolean isAskForPermissionAgain(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true: until setAskForPermissionAgain stores false, this answers yes.
        return sharedPrefs.getBoolean("AskForPermissionAgain", true);
    }
    public static void setLastVersion(int lastVersion, Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // getLastVersion returns -1 until a version has been stored here.
        sharedPrefs.edit().putInt("LAST_VERSION", lastVersion).commit();
    }
    public static String getBluetoothPermissionNotGranted(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns "true", "false" or null, the three states setBluetoothPermissionNotGranted
        // writes.
        return sharedPrefs.getString("BLUEOOTH_PERMISSION_NOT_GRANTED", null);
    }
    public static void setMegaUpdate(Context context, boolean value)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // isMegaUpdate stays false until a caller stores true here.
        sharedPrefs.edit().putBoolean("MEGA_UPDATE", value).commit();
    }
    /**
     * True while the one-time data update (the MegaUpdate service) is still to be started.
     */
    public static boolean isMegaUpdate(Context context)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("MEGA_UPDATE", false);
    }
    public static CalculationMode getCalculateFromSpeed(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored text is parsed and mapped through fromIndex: "2" gives Speed, a missing key
        // gives "0" and Auto, and "7" also gives Auto through the fallback; non-numeric text
        // throws NumberFormatException.
        return CalculationMode.fromIndex(Integer.parseInt(sharedPrefs.getString("CALCULATE_FROM_SPEED", "0")));
    }
    public static void setNotAllPermissionsGrantedForBackgroundTracking(Context context, boolean value){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putBoolean("NotAllPermissionsGrantedForBackgroundTracking", value).commit();
    }

    public static int getCalendarDayConfigChanged(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Without a stored value this reads "5" and returns 5; setCalendarDayConfigChanged writes
        // the same key as text.
        return Integer.parseInt(sharedPrefs.getString("CALENDAR_DAY_CONFIG_Changed", "5"));
    }
    public static void setUnlocked(Context context, boolean state){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putBoolean("UNLOCKED", state).commit();
    }
    public static int getCalendarRoundConfig(Context context){
        // Same string-to-int pattern with default 0, written as one expression.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("CALENDAR_ROUND_CONFIG", "0"));
    }
    public static void setClipboardReminder(Context context, String value){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putString("CLIPBOARD_REMINDER", value).commit();
    }
    public static boolean isAlwaysEnabled(Context context){
        // Ignores the context and reads no preference; every call returns true.
        return true;
    }
    public static boolean isCanWarningAccepted(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("CAN_WARNING_ACCEPTED", false);
    }
    public static void setShowAdjustSubsequentClipboardTrips(boolean value, Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Same key as isShowAdjustSubsequentClipboardTrips, which reads true until false is stored
        // here.
        sharedPrefs.edit().putBoolean("SHOW_ADJUST_SUBSEQUENT_CLIPBAORD_TRIPS", value).commit();
    }
    public static boolean isClipboardSort(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("CLIPBOARD_SORT", false);
    }
    /**
     * Whether the main screen's templates action opens the clipboard as a screen of its own
     * (ClipboardActivity) instead of the dialog; false until stored.
     */
    public static boolean isClipboardActivity(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("CLIPBOARD_ACTIVITY", false);
    }
    public static void setShowGpsFileWarning(Context context, boolean value){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Shares the key with isShowGpsFileWarning, which also reads true until false is stored.
        sharedPrefs.edit().putBoolean("SHOW_GPS_FILE_WARING", value).commit();
    }
    public static String getCsvDelimiter(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A semicolon until setCsvDelimiter stores another delimiter.
        return sharedPrefs.getString("CSV_DELIMITER", ";");
    }
    public static void setRecordingTimerecordId(Context context, Long value){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // null maps to -1, the getter's default, so a cleared recording id and one never set read
        // the same.
        if(value == null)
            value = -1l;
        sharedPrefs.edit().putLong("RECORDING_TIMERECORD_ID", value).commit();
    }
    public static String getCsvDelimiterReplace(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to "###" when no replacement is stored.
        return sharedPrefs.getString("CSV_DELIMITER_REPLACE", "###");
    }
    public static void setTemplateDescription(Context context, String value){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Storing a text replaces the resource default that getTemplateDescription otherwise
        // returns.
        sharedPrefs.edit().putString("TEMPLATE_DESCRIPTION", value).commit();
    }
    public static int getSelectedElmProtocol(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getInt("SELECTED_ELM_PROTOCOL", 0);
    }
    public static void setTripLicenceAccepted(Context context, Boolean state){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // putBoolean unboxes state, so a null Boolean throws NullPointerException.
        sharedPrefs.edit().putBoolean("TRIP_LICENCE_ACCEPTED", state).commit();
    }
    public static LocalDateTime getLastServerTime(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String value = sharedPrefs.getString("LAST_SERVER_TIME", null);
        // A missing key means no server time was stored; callers get null and must handle it.
        if(value == null)
            return null;


        // parse reads the offset-less text as local fields directly, without applying any zone.
        LocalDateTime mutableDateTime = LocalDateTime.parse(value);

        return mutableDateTime;
    }
    public static void setWaitingForStop(Context context, boolean isWaitingForStop){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putBoolean("WAITING_FOR_STOP", isWaitingForStop).commit();
    }

    public static int getLastVersion(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getInt("LAST_VERSION", -1);
    }

    public static void setWidgetCar(Context context, Long carId){
        if(carId == null)
            carId = -1l;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putLong("WIDGET_CAR", carId).commit();
    }

    public static int getLiveTracking(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Parsed from text, with -1 when no value is stored.
        return Integer.parseInt(sharedPrefs.getString("LIVE_TRACKING", "-1"));
    }
    public static void setWidgetIsBusiness(Context context, int value)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putInt("WIDGET_IS_BUSINESS", value).commit();
    }

    public static boolean isNotAllPermissionsGrantedForBackgroundTracking(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("NotAllPermissionsGrantedForBackgroundTracking", false);
    }
    public static void setWidgetWithWay(Context context, boolean newValue)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPrefs.edit().putBoolean("WIDGET_WITH_WAY", newValue).commit();
    }

    public static Integer getObdiiTimeout(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Parsed from text with default 15 and returned boxed; non-numeric text throws
        // NumberFormatException.
        return Integer.parseInt(sharedPrefs.getString("OBDII_TIMEOUT", "15"));
    }
    public static void setSelectedBaudRate(Context context, int i){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored as an int; getSelectedBaudRate reads it with default 1.
        sharedPrefs.edit().putInt("SELECTED_BAUD_RATE", i).commit();
    }

    public static boolean isObdiiWifiLog(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("OBDII_WIFI_LOG", false);
    }

    public static boolean isPlaySoundOnEngineStart(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("PLAY_SOUND_ON_ENGINE_START", false);
    }

    public static int getClipboardReminder(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // setClipboardReminder stores any String under this key, so it must hold numeric text: "3"
        // reads as 3, no value as -1, and other text throws NumberFormatException.
        return Integer.parseInt(sharedPrefs.getString("CLIPBOARD_REMINDER", "-1"));
    }


    public static int getRoundMileage(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Parsed from text with default 0.
        return Integer.parseInt(sharedPrefs.getString("ROUND_MILEAGE", "0"));
    }

    public static int getSelectedBaudRate(Context context)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getInt("SELECTED_BAUD_RATE", 1);
    }

    public static boolean isShowAdjustSubsequentClipboardTrips(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("SHOW_ADJUST_SUBSEQUENT_CLIPBAORD_TRIPS", true);
    }

    public static boolean isShowGpsFileWarning(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("SHOW_GPS_FILE_WARING", true);
    }

    public static long getRecordingTimerecordId(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Long.valueOf boxes the primitive only for the long return type to unbox it again; -1
        // means no recording id.
        return Long.valueOf(sharedPrefs.getLong("RECORDING_TIMERECORD_ID", -1));
    }

    public static Integer getStopwatchTimeout(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Parsed from text with default 15.
        return Integer.parseInt(sharedPrefs.getString("STOPWATCH_TIMEOUT", "15"));
    }

    public static boolean isSundayWeekStart(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("sundayweekstart", false);
    }

    /**
     * Path of the last database backup written; the screen that reports the backup clears it.
     */
    public static void setLastBackupPath(String path, Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Passing null to putString removes the key, so getLastBackupPath then returns null.
        sharedPrefs.edit().putString("LAST_BACKUP_PATH", path).commit();
    }

    public static String getLastBackupPath(Context context){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // null when no backup path is stored or after it has been cleared.
        return sharedPrefs.getString("LAST_BACKUP_PATH", null);
    }
}
