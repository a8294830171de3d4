/*
 * Keeps one stopwatch's entered values as Gson JSON in the default SharedPreferences. The key is
 * the prefix plus the timerecord id, e.g. STOPWATCH_INPUTS_CAR_KEY_42.
 */
package app.trips;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.route.CrashHandler;

public class StopwatchInputs {
    public Long timerecordId;
    public Long carId;
    public String label;
    public Float distance;

    private static String keyPrefix = "STOPWATCH_INPUTS_CAR_KEY_";

    public static void clearInputs(Context context, Long timerecordId){
        // Saving null writes the JSON text null, which loadInputs turns back into null, the same
        // result as a key never saved.
        StopwatchInputs.saveInputs(context, timerecordId, null);
    }

    public static StopwatchInputs loadInputs(Context context, Long timerecordId) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A null timerecordId throws NullPointerException here, uncaught, whereas saveInputs
        // catches it and only logs.
        String json = sharedPrefs.getString(keyPrefix + timerecordId.toString(), null);
        com.google.gson.Gson mapper = new com.google.gson.Gson();
        StopwatchInputs deserialized = (StopwatchInputs) mapper.fromJson(json, StopwatchInputs.class);
        return deserialized;
    }

    public static void saveInputs(Context context, Long timerecordId, StopwatchInputs inputs){
        try {
            com.google.gson.Gson mapper = new com.google.gson.Gson();
            String serialized = mapper.toJson(inputs);
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(keyPrefix + timerecordId.toString(), serialized);
            // apply() writes to disk asynchronously but updates the in-memory map at once, so an
            // immediate loadInputs already sees the value.
            editor.apply();
        }catch(Exception ex){
            CrashHandler.logException(ex);
        }
    }
}
