/*
 * Runs as the TV input: onCreate builds the USB tuner control when the stored device type is
 * USBTuner and the network control for any other value, then hands every session request to it. A
 * minute-tick receiver formats the current time as HH:mm and passes it to the control's overlay.
 */
package com.evmero.ftatif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.tv.TvInputService;

import com.evmero.common.SPreferencesUtils;
import com.evmero.netstream.NetStreamInputControl;
import com.evmero.usbtuner.UsbTunerInputControl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The TV input: runs the input control of the stored device type, hands it the sessions and
 * keeps its overlay clock, updated every minute.
 */
public class TunerInputService extends TvInputService {
    private BaseInputControl mInputControl;

    private final BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mInputControl.showTime(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date()));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        if (SPreferencesUtils.getDeviceType() == DeviceEnum.USBTuner) {
            mInputControl = new UsbTunerInputControl(this);
        } else {
            mInputControl = new NetStreamInputControl(this);
        }
        mInputControl.onCreate();
        // Registered only after mInputControl is set, so a tick never finds it null.
        registerReceiver(mTimeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    public Session onCreateSession(String inputId) {
        return mInputControl.onCreateSession(inputId);
    }

    @Override
    public void onDestroy() {
        // Unregistered before the control is destroyed, so no tick reaches a destroyed control.
        unregisterReceiver(mTimeReceiver);
        mInputControl.onDestroy();
        super.onDestroy();
    }
}
