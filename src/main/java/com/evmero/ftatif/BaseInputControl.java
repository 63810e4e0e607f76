package com.evmero.ftatif;

import android.content.Context;
import android.media.tv.TvInputService;

/**
 * What the TV input service runs for one kind of tuner: its sessions and overlay.
 */
public abstract class BaseInputControl {
    protected Context mContext;

    public BaseInputControl(Context context) {
        mContext = context;
    }

    /**
     * Called from the service's onCreate, before the clock receiver is registered.
     */
    public abstract void onCreate();

    /**
     * Called after the clock receiver is unregistered, so showTime never follows it.
     */
    public abstract void onDestroy();

    public abstract TvInputService.Session onCreateSession(String inputId);

    /**
     * Shows the clock text on the session's overlay.
     */
    public abstract void showTime(String time);
}
