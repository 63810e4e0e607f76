package com.evmero.ftatif;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.LinearLayout;

/**
 * The setup screen of one kind of tuner, shown by InputSetupActivity inside its root view.
 */
public abstract class BaseInputSetup {
    protected Activity mContext;

    public BaseInputSetup(Activity activity) {
        mContext = activity;
    }

    /**
     * Called once this setup is chosen. It must put its screen as the root's first child, which
     * the activity then stretches to the window.
     */
    public abstract void setRootView(LinearLayout root);

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onDestroy();

    public abstract void onKeyDown(int keyCode, KeyEvent event);

    /**
     * Set before findDevice, which reports through it.
     */
    public abstract void setOnDeviceListener(DeviceListener listener);

    /**
     * Looks for the tuner and reports to the listener.
     */
    public abstract void findDevice();
}
