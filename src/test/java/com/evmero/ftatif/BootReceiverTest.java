/*
 * Calls BootReceiver directly and checks which activity it starts: Live TV after boot only with
 * boot start on, and after a USB attach only for a tuner and only with plug-in start on.
 */
package com.evmero.ftatif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.evmero.common.SPreferencesUtils;
import com.evmero.tvbox.BoxTest;
import com.evmero.tvbox.TvBox;

import org.junit.Test;

public class BootReceiverTest extends BoxTest {
    /**
     * Returns the activity the receiver started, or null when it started none.
     */
    private Intent receive(Intent intent) {
        new BootReceiver().onReceive(TvBox.app(), intent);
        return shadowOf(TvBox.app()).getNextStartedActivity();
    }

    @Test
    public void bootOpensLiveTvOnlyWithBootStartOn() {
        assertNull(receive(new Intent(Intent.ACTION_BOOT_COMPLETED)));
        SPreferencesUtils.setBootStart(true);
        assertEquals(TvBox.LIVE_TV, receive(new Intent(Intent.ACTION_BOOT_COMPLETED)).getComponent());
    }

    @Test
    public void plugInOpensLiveTvOnlyForATunerWithPluginStartOn() {
        UsbDevice tuner = TvBox.plugInTuner(true);
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, tuner);
        // With plug-in start not yet set, even a tuner starts nothing.
        assertNull(receive(attached));

        SPreferencesUtils.setPluginStart(true);
        assertEquals(TvBox.LIVE_TV, receive(attached).getComponent());
        UsbDevice other = TvBox.usbDevice(1, 2);
        // A device other than the tuner starts nothing, even with plug-in start on.
        assertNull(receive(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, other)));
    }
}
