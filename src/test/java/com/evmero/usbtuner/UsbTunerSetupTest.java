/*
 * Drives the setup screen with a plugged-in tuner. Each test starts InputSetupActivity, waits for
 * its version text, clicks its controls, and checks labels, saved preferences, the tuner shadow's
 * stored values and the channels written to the TV provider for the app's input. Scans run on the
 * shadow's own thread, so scan waits poll with real timeouts or sleep before idling the main
 * looper.
 */
package com.evmero.usbtuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.tv.TvContract;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Evtatro.tvservice.PadTVJni;
import com.evmero.common.SPreferencesUtils;
import com.evmero.ftatif.FTAApplicationp;
import com.evmero.ftatif.InputSetupActivity;
import com.evmero.tiftuner.R;
import com.evmero.tvbox.BoxTest;
import com.evmero.tvbox.TvBox;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UsbTunerSetupTest extends BoxTest {
    private InputSetupActivity activity;
    private UsbDevice tuner;

    private void startSetup() {
        tuner = TvBox.plugInTuner(true);
        activity = Robolectric.buildActivity(InputSetupActivity.class).setup().get();
        // The version text is filled in after setup returns, so a non-empty value marks the screen
        // as ready; the following idle runs what is still queued.
        idleUntil(() -> activity.findViewById(R.id.version_txt) != null && text(R.id.version_txt).length() > 0, 2000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void scan() {
        activity.findViewById(R.id.auto_button).performClick();
        // The button reads Stop scan while a scan runs and returns to Start scan when the scan
        // ends, which serves as the finish signal here.
        idleUntil(() -> text(R.id.auto_button).equals("Start scan"), 5000);
    }

    private List<String> channelNames() {
        List<String> names = new ArrayList<>();
        try (Cursor c = activity.getContentResolver().query(TvContract.buildChannelsUriForInput(FTAApplicationp.getInputId()),
                null, null, null, TvContract.Channels.COLUMN_DISPLAY_NUMBER)) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NUMBER)) + " "
                        + c.getString(c.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NAME)));
            }
        }
        return names;
    }

    @Test
    public void choosingCountrySavesItAndLoadsItsFrequencies() {
        startSetup();
        activity.findViewById(R.id.area_layout).performClick();
        ListView list = activity.findViewById(R.id.select_area_list);
        assertEquals(4, list.getAdapter().getCount());

        // Position 1 of the four countries must show Germany with start frequency 474000 and save
        // index 1, both in preferences and in the tuner.
        list.performItemClick(null, 1, 1);

        assertEquals("Germany", text(R.id.contry_txt));
        assertEquals("474000", text(R.id.startfreq_txt));
        assertEquals(1, SPreferencesUtils.getCountryIndex());
        assertEquals(1, PadTVJni.native_PadTV_GetCountryIndex());
    }

    @Test
    public void choosingStartFrequencySavesIt() {
        startSetup();
        activity.findViewById(R.id.start_freq_layout).performClick();
        ListView list = activity.findViewById(R.id.select_area_list);
        // The start-frequency list reuses the same ListView id and also has four entries; position
        // 2 is 191500.
        assertEquals(4, list.getAdapter().getCount());

        list.performItemClick(null, 2, 2);

        assertEquals("191500", text(R.id.startfreq_txt));
        assertEquals(2, SPreferencesUtils.getFreqIndex());
    }

    @Test
    public void scanCountsChannelsAndWritesThemToTheTvProvider() {
        startSetup();
        scan();

        // The default description yields three TV services and one radio service.
        assertEquals("TV: 3", text(R.id.tv_scan_number));
        assertEquals("Radio: 1", text(R.id.radios_scan_number));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.ProgressBar)).getProgress());
        // The shadow reports frequencies in ascending order, so the last report names the highest
        // one, 226500.
        assertEquals("Scanning 226500 kHz", text(R.id.information_text));
        assertEquals(List.of("1 Seven", "2 Seven Two", "3 ABC", "4 ABC Radio"), channelNames());

        // A leftover row for this input with display number 5 must be gone after a second scan,
        // which must also not duplicate channels 1 to 4.
        ContentValues fromAnEarlierScan = new ContentValues();
        fromAnEarlierScan.put(TvContract.Channels.COLUMN_INPUT_ID, FTAApplicationp.getInputId());
        fromAnEarlierScan.put(TvContract.Channels.COLUMN_DISPLAY_NUMBER, "5");
        fromAnEarlierScan.put(TvContract.Channels.COLUMN_DESCRIPTION, 4);
        activity.getContentResolver().insert(TvContract.Channels.CONTENT_URI, fromAnEarlierScan);
        scan();
        assertEquals(List.of("1 Seven", "2 Seven Two", "3 ABC", "4 ABC Radio"), channelNames());
    }

    @Test
    public void stoppingScanWritesNoChannels() throws Exception {
        startSetup();
        activity.findViewById(R.id.auto_button).performClick();
        assertEquals("Stop scan", text(R.id.auto_button));
        activity.findViewById(R.id.auto_button).performClick();
        // The scan thread checks the stop flag only after each 50 ms sleep, so 400 ms of real time
        // lets it exit before the main looper is idled.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Start scan", text(R.id.auto_button));
        assertEquals(List.of(), channelNames());
    }

    @Test
    public void settingsToggleAndShowVersion() {
        startSetup();
        assertEquals("Off", text(R.id.hardware_decode));
        // All three switches start Off; one click each turns them On and saves them, and a second
        // click on boot start turns it back Off.
        activity.findViewById(R.id.setting_hardware_decode_layout).performClick();
        activity.findViewById(R.id.setting_boot_start_layout).performClick();
        activity.findViewById(R.id.setting_plugin_start_layout).performClick();

        assertEquals("On", text(R.id.hardware_decode));
        assertEquals("On", text(R.id.boot_start));
        assertEquals("On", text(R.id.plugin_start));
        assertTrue(SPreferencesUtils.isHWDecode() && SPreferencesUtils.isBootStart() && SPreferencesUtils.isPluginStart());
        assertEquals("1.0", text(R.id.version_txt));

        activity.findViewById(R.id.setting_boot_start_layout).performClick();
        assertEquals("Off", text(R.id.boot_start));
        assertFalse(SPreferencesUtils.isBootStart());
    }

    @Test
    public void backKeyStopsScanOpensLiveTvAndCloses() throws Exception {
        startSetup();
        activity.findViewById(R.id.auto_button).performClick();
        // Back pressed during a scan must stop it, start Live TV and finish, with no channels
        // written.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(TvBox.LIVE_TV, shadowOf(TvBox.app()).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
        assertEquals(List.of(), channelNames());
    }

    @Test
    public void detachShowsNoDevicePanelAndAttachWithPermissionHidesIt() {
        startSetup();
        View panel = activity.findViewById(R.id.device_no_device);
        TvBox.pullOutTuner(tuner);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, tuner));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, panel.getVisibility());

        // With plugInTuner(false), the attach broadcast leaves the no-device panel up; only after
        // plugInTuner(true) does the same broadcast hide it.
        TvBox.plugInTuner(false);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, tuner));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, panel.getVisibility());

        TvBox.plugInTuner(true);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, tuner));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());
    }
}
