/*
 * Starts the Live TV player on two broadcasts: boot completion when the boot-start setting is on,
 * and a USB attach when UsbDRV.checkTunerDevice accepts the attached device and the plug-in-start
 * setting is on.
 */
package com.evmero.ftatif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.Evtatro.util.UsbDRV;
import com.evmero.common.SPreferencesUtils;
import com.evmero.common.Utils;

/**
 * Opens Live TV after boot, or when a tuner is plugged in, as the settings ask.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (SPreferencesUtils.isBootStart()) {
                Utils.startTIFPlayer();
            }
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // The device check runs first, so the plug-in setting is never read for a device it
            // rejects.
            if (UsbDRV.checkTunerDevice(context, device) && SPreferencesUtils.isPluginStart()) {
                Utils.startTIFPlayer();
            }
        }
    }
}
