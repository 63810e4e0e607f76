package com.evmero.ftatif;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.tv.TvContract;

/**
 * The application; gives the rest of the app its context, resources, TV input id and version.
 */
public class FTAApplicationp extends Application {
    /**
     * Set in onCreate. Before that, getAppContext returns null and the other getters throw.
     */
    private static FTAApplicationp sApp;

    @Override
    public void onCreate() {
        super.onCreate();
        sApp = this;
    }

    public static Context getAppContext() {
        return sApp;
    }

    public static Resources getAppResources() {
        return sApp.getResources();
    }

    /**
     * The id under which TV Input Framework lists this app's input, owner of its channel rows.
     */
    public static String getInputId() {
        return TvContract.buildInputId(new ComponentName(sApp, TunerInputService.class));
    }

    public static String getVersionName() {
        try {
            return sApp.getPackageManager().getPackageInfo(sApp.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Callers get an empty string when the package can't be found.
            return "";
        }
    }
}
