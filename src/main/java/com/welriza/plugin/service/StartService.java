/*
 * Handles each start request once. It reads the autostart preference, launches MainActivity only
 * if autostart is on, and then stops itself with that request's startId. START_NOT_STICKY keeps
 * the system from recreating the service after it is killed, and onBind returns null, so it can't
 * be bound.
 */
package com.welriza.plugin.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.welriza.plugin.MainActivity;
import com.welriza.plugin.utils.Preference;

/**
 * Started by BootReceiver: launches MainActivity when autostart is on, then stops itself.
 */
public class StartService extends Service {
    private static final String TAG = "TBPlayer/StartService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Preference.getAutostart(this)) {
            Log.i(TAG, "Autostart MainActivity");
            Intent activity = new Intent(this, MainActivity.class);
            // Required because the activity is started from a Service context, which has no task
            // of its own.
            activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(activity);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
