/*
 * Stores the running Application in a static field at onCreate, so code without a Context, such as
 * Utils, can reach the app context and its default SharedPreferences; getContext returns null
 * until onCreate has run.
 */
package com.welriza.plugin;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MainApplication extends Application {

    private static MainApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static Context getContext() {
        return sInstance;
    }

    /**
     * The app's default preferences, the store that Preference.getAutostart(Context) reads too.
     */
    public static SharedPreferences getPreference() {
        return PreferenceManager.getDefaultSharedPreferences(sInstance);
    }
}
