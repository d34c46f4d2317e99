/*
 * Starts StartService whenever this receiver gets a broadcast; onReceive does not check the
 * intent's action, so any broadcast delivered here starts the service.
 */
package com.welriza.plugin.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welriza.plugin.service.StartService;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "TBPlayer/BootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Start service...");
        Intent startIntent = new Intent(context, StartService.class);
        context.startService(startIntent);
    }
}
