package com.evmero.common;

import android.util.Log;

/**
 * The app's log calls, on android.util.Log under the shared TAG.
 */
public class LogUtils {
    public static final String TAG = "TifTuner";

    /**
     * Logs under the tag the caller passes; TAG is not applied here.
     */
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
