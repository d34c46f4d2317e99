/*
 * Starts and controls a native proxy from libtbproxy, which is loaded when the class is first
 * used. start() passes the external storage directory to the native side and sets a process-wide
 * flag, so only the first call after launch, or after stop(), reaches startProxy. The remaining
 * members call the native library directly.
 */
package com.welriza.plugin;

import android.os.Environment;
import android.util.Log;

/**
 * Service for proxy plugin
 */

public class ProxyService {

    /**
     * Guards start(). stop() clears it so that a later start() runs the native start again.
     */
    private static boolean isRunning = false;

    private static final String TAG = "TBPlayer/ProxyService";

    static {
        Log.i(TAG, "Loading libtbproxy");
        System.loadLibrary("tbproxy");
    }

    private ProxyService() {
    }

    public static void start() {
        if (!isRunning) {
            String cacheDirAbsolutePath = Environment.getExternalStorageDirectory().toString();
            isRunning = true;
            startProxy(cacheDirAbsolutePath);
        }
    }

    public static void stop() {
        isRunning = false;
        stopProxy();
    }

    public static native void startProxy(String cacheDirAbsolutePath);

    public static native void stopProxy();

    public static native void prepareProxy(String cacheDirAbsolutePath);

    public static native void releaseProxy();

    public static native String getBandwidthsJSON();

    public static native long getBufferCurrent();

    public static native long getBufferMax();

    public static native long getCurrentBandwidth();

    public static native void clearProxy();

    public static native long getAverage();

    public static native int getVersionCode();

    public static native String getVersionName();

    public static native String getChunksJSON();

    public static native String getErrorsJSON();


}
