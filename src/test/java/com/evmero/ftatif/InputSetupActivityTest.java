/*
 * Opens the setup screen and checks which setup fills it: the USB tuner's when one is plugged in,
 * and the USB setup with its no-device panel when no tuner answers.
 */
package com.evmero.ftatif;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.evmero.common.SPreferencesUtils;
import com.evmero.tiftuner.R;
import com.evmero.tvbox.BoxTest;
import com.evmero.tvbox.TvBox;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InputSetupActivityTest extends BoxTest {
    @Test
    public void findsUsbTunerAndShowsItsSetup() {
        TvBox.plugInTuner(true);
        InputSetupActivity activity = Robolectric.buildActivity(InputSetupActivity.class).setup().get();
        // Waits up to 2000 ms until the USB setup's country field shows text.
        idleUntil(() -> activity.findViewById(R.id.contry_txt) != null
                && ((TextView) activity.findViewById(R.id.contry_txt)).length() > 0, 2000);

        assertEquals(DeviceEnum.USBTuner, SPreferencesUtils.getDeviceType());
        assertEquals("Australia", ((TextView) activity.findViewById(R.id.contry_txt)).getText().toString());
        assertEquals("177500", ((TextView) activity.findViewById(R.id.startfreq_txt)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.device_no_device).getVisibility());
    }

    @Test
    public void withNoTunerShowsUsbSetupWithNoDevicePanel() {
        InputSetupActivity activity = Robolectric.buildActivity(InputSetupActivity.class).setup().get();
        // A longer wait, since network discovery, which reports no device after five seconds, must
        // end before the USB setup is shown.
        idleUntil(() -> activity.findViewById(R.id.device_no_device) != null
                && activity.findViewById(R.id.device_no_device).getVisibility() == View.VISIBLE, 8000);

        // The fallback USB setup still fills its fields, with Australia as the country.
        assertEquals("Australia", ((TextView) activity.findViewById(R.id.contry_txt)).getText().toString());
    }
}
