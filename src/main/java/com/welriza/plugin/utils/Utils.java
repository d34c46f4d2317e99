/*
 * Static helpers. Package version info and the device's ANDROID_ID are read through
 * MainApplication.getContext(), and JSON serialization uses one shared Gson instance. A shell
 * runner saves a transcript of commands and their output to a file on external storage;
 * JSBridgeTest reads such a file as the log report attached to the mail chooser.
 */
package com.welriza.plugin.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.welriza.plugin.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    private static final String TAG = "TBPlayer/Utils";
    private static final Gson GSON = new Gson();

    private static PackageInfo getPackageInfo() {
        Context context = MainApplication.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package can't be missing while it runs, so the checked exception is
            // rethrown unchecked instead of being declared by every caller.
            throw new IllegalStateException(e);
        }
    }

    public static int getVersionCode() {
        return getPackageInfo().versionCode;
    }

    public static String getVersionName() {
        return getPackageInfo().versionName;
    }

    public static String getDeviceID() {
        return Settings.Secure.getString(MainApplication.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static String toJSON(Object object) {
        return GSON.toJson(object);
    }

    /**
     * Runs each command through "sh -c" and writes it, with its output and errors, into the file
     * of that name on external storage. Returns null when the file cannot be written.
     */
    public static File executeShell(String filename, String... commands) {
        File file = new File(Environment.getExternalStorageDirectory(), filename);
        try (OutputStream out = new FileOutputStream(file)) {
            for (String command : commands) {
                // Each command is headed with "$ command" so the file reads as a transcript;
                // JSBridgeTest expects it to start with "$ cat /proc/version".
                out.write(String.format("$ %s\n", command).getBytes());
                try {
                    Process process = new ProcessBuilder("sh", "-c", command)
                            .redirectErrorStream(true).start();
                    try (InputStream in = process.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = in.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                        }
                    }
                    // Waiting only after the output is drained means a command with lots of output
                    // can't block on a full pipe.
                    process.waitFor();
                } catch (IOException | InterruptedException e) {
                    // A failing command writes its exception text into the file and the loop moves
                    // on; only a failure to write the file itself aborts and returns null.
                    out.write(String.format("%s\n", e).getBytes());
                }
                out.write('\n');
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + file, e);
            // Null means there is no report; JSBridgeTest expects a "Cannot send logs" toast in
            // that case.
            return null;
        }
        return file;
    }
}
