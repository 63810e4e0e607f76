/*
 * Launches the app whose package is LIVE_TV_PKG through its launcher intent, using the application
 * context.
 */
package com.evmero.common;

import android.content.Intent;

import com.evmero.ftatif.FTAApplicationp;

public class Utils {

    private static final String LIVE_TV_PKG = "com.google.android.tv";
    public static void startTIFPlayer(){
        LogUtils.d(LogUtils.TAG, "Utils--startTIFPlayer ");
        // A missing package yields a null intent; any exception from starting it is caught and
        // only printed.
        try {
            Intent intent = FTAApplicationp.getAppContext().getPackageManager().getLaunchIntentForPackage(LIVE_TV_PKG);
            FTAApplicationp.getAppContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
