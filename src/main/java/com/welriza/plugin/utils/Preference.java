/*
 * Reads and writes named settings in SharedPreferences and logs each access at debug level.
 * Overloads without a SharedPreferences argument use MainApplication.getPreference(). The typed
 * getters wrap fixed keys and defaults, and the autostart and debug flags are stored as the
 * strings "1" and "0" rather than as booleans.
 */
package com.welriza.plugin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welriza.plugin.MainApplication;

public class Preference {

    private static final String TAG = "TBPlayer/Preference";

    public static int getSetting(String key, int def) {
        return getSetting(MainApplication.getPreference(), key, def);
    }

    public static int getSetting(SharedPreferences prefs, String key, int def) {
        int value = prefs.getInt(key, def);
        Log.d(TAG, "getSetting key = " + key + ", def = " + def + ", value = " + value);
        return value;
    }

    public static String getSetting(String key, String def) {
        return getSetting(MainApplication.getPreference(), key, def);
    }

    public static String getSetting(SharedPreferences prefs, String key, String def) {
        String value = prefs.getString(key, def);
        Log.d(TAG, "getSetting key = " + key + ", def = " + def + ", value = " + value);
        return value;
    }

    public static void setSetting(String key, String value) {
        Log.d(TAG, "setSetting key = " + key + ", value = " + value);
        SharedPreferences.Editor editor = MainApplication.getPreference().edit();
        editor.putString(key, value);
        // commit() writes the change to disk before it returns.
        editor.commit();
    }

    public static void setSetting(String key, int value) {
        Log.d(TAG, "setSetting key = " + key + ", value = " + value);
        SharedPreferences.Editor editor = MainApplication.getPreference().edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static boolean getAutostart() {
        // Only the exact string "1" counts as on; a missing key falls back to "0".
        return getSetting("autostart", "0").equals("1");
    }

    /**
     * Reads the context's default shared preferences instead of MainApplication.getPreference().
     */
    public static boolean getAutostart(Context context) {
        return getSetting(PreferenceManager.getDefaultSharedPreferences(context), "autostart", "0").equals("1");
    }

    public static boolean getDebugMode() {
        return getSetting("debug", "0").equals("1");
    }

    public static String getDecoder() {
        return getSetting("decoder", "hardware");
    }

    public static String getOrientation() {
        // The default is null, so callers get null when no orientation has been saved.
        return getSetting("orientation", null);
    }

    /**
     * The value is stored with putInt, so it must be read back through the int overload, as
     * getOperatorID does.
     */
    public static void setOperatorID(int id) {
        setSetting("operator", id);
    }

    public static int getOperatorID() {
        return getSetting("operator", 0);
    }
}
