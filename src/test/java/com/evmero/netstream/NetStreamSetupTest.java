/*
 * Checks the network tuner's setup screen against the test tuner: discovery stores the device
 * address, key and resolution list, and a host that answers with an error is not taken for the
 * tuner. The country and resolution lists come from the device and the choices are kept. A scan
 * shows the device's progress, writes its channels to the TV provider and can be stopped, and it
 * is refused when the tuner is busy or gone. NetStreamInputControlTest uses the static helpers as
 * well.
 */
package com.evmero.netstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.media.tv.TvContract;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.evmero.common.SPreferencesUtils;
import com.evmero.ftatif.DeviceEnum;
import com.evmero.ftatif.FTAApplicationp;
import com.evmero.ftatif.InputSetupActivity;
import com.evmero.ftatif.TunerInputService;
import com.evmero.tiftuner.R;
import com.evmero.tvbox.BoxTest;
import com.evmero.tvbox.NetTuner;
import com.evmero.tvbox.TvBox;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class NetStreamSetupTest extends BoxTest {
    private ActivityController<InputSetupActivity> setup;

    @After
    public void closeSetup() {
        // Runs pause, stop and destroy so that the setup's own onPause and onDestroy run.
        if (setup != null) setup.pause().stop().destroy();
    }

    /** Opens the setup screen with the network tuner on, once it shows the device's countries and status. */
    static ActivityController<InputSetupActivity> openSetup() throws Exception {
        NetTuner.start();
        ActivityController<InputSetupActivity> setup = Robolectric.buildActivity(InputSetupActivity.class).setup();
        // The area list fills only once the device's countries have arrived, so this also waits
        // out discovery.
        assertTrue(TvBox.runUntil(() -> setup.get().findViewById(R.id.select_area_list) != null
                && ((ListView) setup.get().findViewById(R.id.select_area_list)).getCount() > 0, 10000));
        // A further 300 ms lets answers still queued run before the caller acts.
        TvBox.runUntil(() -> false, 300);
        return setup;
    }

    /** Starts a scan from the setup screen and waits for its end, when the channels are in the TV provider. */
    static void scan(ActivityController<InputSetupActivity> setup) throws Exception {
        setup.get().findViewById(R.id.auto_button).performClick();
        // Done once the scan's channels appear in the TV provider.
        assertTrue(TvBox.runUntil(() -> channels().size() > 0, 15000));
    }

    static List<String> channels() {
        List<String> channels = new ArrayList<>();
        try (Cursor c = TvBox.app().getContentResolver().query(TvContract.buildChannelsUriForInput(
                FTAApplicationp.getInputId()), null, null, null, null)) {
            while (c.moveToNext()) {
                // Each channel as "number name description", e.g. "7 Seven au7".
                channels.add(c.getString(c.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NUMBER)) + " "
                        + c.getString(c.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NAME)) + " "
                        + c.getString(c.getColumnIndex(TvContract.Channels.COLUMN_DESCRIPTION)));
            }
        }
        return channels;
    }

    private String text(int id) {
        return ((TextView) setup.get().findViewById(id)).getText().toString();
    }

    @Test
    public void discoveryFindsTheTunerAndStoresItsAddressKeyAndResolutions() throws Exception {
        setup = openSetup();

        assertEquals(DeviceEnum.NetTuner, SPreferencesUtils.getDeviceType());
        assertEquals("127.0.0.1", SPreferencesUtils.getNetDeviceIP());
        assertEquals("NT58888", SPreferencesUtils.getNetDeviceKey());
        // Resolutions are stored as index:label pairs joined by "|".
        assertEquals("0:720p|1:1080p", SPreferencesUtils.getNetsAllStreamResolution());
    }

    @Test
    public void withNoTunerAnsweringDiscoveryReportsNoDeviceAfterFiveSeconds() throws Exception {
        // another host on the LAN answers the tuner's port with an error
        HttpServer otherHost = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 58888), 0);
        // Every path answers 404 with no body, so only a real tuner's answer can count.
        otherHost.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        otherHost.start();
        try {
            // Answers are collected straight from the listener, whatever thread calls it.
            List<Boolean> answers = new ArrayList<>();
            // The activity is built but not created, so only this setup's search runs.
            NetStreamSetup net = new NetStreamSetup(Robolectric.buildActivity(InputSetupActivity.class).get());
            net.setOnDeviceListener(answers::add);
            net.findDevice();
            Thread.sleep(1500);

            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
            assertTrue(answers.isEmpty());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // No answer before 4.9 s, then exactly one false by 5.1 s.
            assertEquals(List.of(false), answers);
        } finally {
            otherHost.stop(0);
        }
    }

    @Test
    public void countryListComesFromTheDeviceAndTheChoiceIsKept() throws Exception {
        setup = openSetup();
        ListView list = setup.get().findViewById(R.id.select_area_list);
        // The device's list has three countries.
        assertEquals(3, list.getCount());
        assertEquals("Australia", text(R.id.contry_txt));

        // Position 1 stores country index 1 and shows Germany.
        list.performItemClick(null, 1, 1);
        assertEquals(1, SPreferencesUtils.getCountryIndex());
        assertEquals("Germany", text(R.id.contry_txt));

        // Closed and reopened, so the country must come from the stored settings.
        setup.pause().stop().destroy();
        setup = openSetup();
        // Reopened, the screen shows the stored country again.
        assertEquals("Germany", text(R.id.contry_txt));
    }

    @Test
    public void scanShowsTheDeviceProgressAndWritesItsChannels() throws Exception {
        // a country chosen from the USB tuner's longer list: the device's first entry is scanned
        SPreferencesUtils.setCountryIndex(5);
        setup = openSetup();
        setup.get().findViewById(R.id.auto_button).performClick();
        // While the scan runs, the button offers to stop it.
        assertEquals("Stop scan", text(R.id.auto_button));
        // The progress text starts with "Scanning 1", from the device's own progress.
        assertTrue(TvBox.runUntil(() -> text(R.id.information_text).startsWith("Scanning 1"), 5000));

        assertTrue(TvBox.runUntil(() -> channels().size() > 0, 15000));
        assertEquals("100%", text(R.id.progress_text));
        // Four TV channels found in all, and the button is back to start.
        assertEquals("TV: 4", text(R.id.tv_scan_number));
        assertEquals("Start scan", text(R.id.auto_button));
        // The provider holds Australia's four channels with number, name and identifier.
        assertEquals(List.of("7 Seven au7", "72 Seven Two au72", "2 ABC au2", "20 ABC Radio au20"), channels());
    }

    @Test
    public void stoppingTheScanStopsItOnTheDeviceAndKeepsWhatItFound() throws Exception {
        setup = openSetup();
        setup.get().findViewById(R.id.auto_button).performClick();
        // Waits until two TV channels are found, in the middle of the scan.
        assertTrue(TvBox.runUntil(() -> text(R.id.tv_scan_number).equals("TV: 2"), 5000));

        setup.get().findViewById(R.id.auto_button).performClick();
        assertEquals("Start scan", text(R.id.auto_button));
        assertTrue(TvBox.runUntil(() -> channels().size() == 2, 5000));
        // Stopping keeps the two channels found so far.
        assertEquals(List.of("7 Seven au7", "72 Seven Two au72"), channels());
    }

    @Test
    public void scanIsRefusedWhileTheTunerIsBusyAndReportedWhenTheDeviceIsGone() throws Exception {
        setup = openSetup();
        HttpURLConnection otherClient = (HttpURLConnection) new URL(
                "http://127.0.0.1:58888/plexbase/devices/NT58888/media?channelIdentifier=de1").openConnection();
        // Another client's stream holds the tuner.
        otherClient.getInputStream().read();
        // the setup's next status poll (every 2 s) sees no idle tuner
        TvBox.runUntil(() -> false, 4500);
        setup.get().findViewById(R.id.auto_button).performClick();
        // The setup's last status showed the tuner busy, so it refuses with a toast and does not
        // start.
        assertEquals("The network tuner is busy.", ShadowToast.getTextOfLatestToast());
        assertEquals("Start scan", text(R.id.auto_button));

        otherClient.disconnect();
        // With the other stream closed, the next poll sees the tuner idle again.
        TvBox.runUntil(() -> false, 4500);
        NetTuner.stop();
        setup.get().findViewById(R.id.auto_button).performClick();
        // With the device gone, the start request fails and the setup reports it.
        assertTrue(TvBox.runUntil(() -> "The scan could not be started.".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("Start scan", text(R.id.auto_button));
    }

    @Test
    public void resolutionChoiceIsShownKeptAndSentToTheDevice() throws Exception {
        setup = openSetup();
        // Stored index 0 shows 720p.
        assertEquals("720p", text(R.id.gl_resolution));
        ListView resolutions = setup.get().findViewById(R.id.resolution_listview);
        assertEquals(2, resolutions.getCount());

        resolutions.performItemClick(null, 1, 1);
        assertEquals("1080p", text(R.id.gl_resolution));
        resolutions.performItemClick(null, 0, 0);
        assertEquals(0, SPreferencesUtils.getNetsStreamResolution());
        // The choice is stored at once, but the device keeps 1 until the input starts.
        assertEquals(1, NetTuner.resolution());

        ServiceController<TunerInputService> input = Robolectric.buildService(TunerInputService.class).create();
        // Starting the input sends the stored resolution, 0, to the device.
        assertTrue(TvBox.runUntil(() -> NetTuner.resolution() == 0, 3000));
        // its channel check (the device has none yet) has answered before it is destroyed
        assertTrue(TvBox.runUntil(() -> ShadowDialog.getLatestDialog() != null, 3000));
        input.destroy();
    }

    @Test
    public void resolutionLabelsAreReadFromTheStoredList() {
        SPreferencesUtils.setNetsAllStreamResolution("0:480p|1:720p|2:1080p");
        SPreferencesUtils.setNetsStreamResolution(2);
        // Index 2 of "0:480p|1:720p|2:1080p" reads 1080p.
        assertEquals("1080p", NetStreamSetup.getNetsStreamResolutionStr());
        assertEquals("[{resolution=480p}, {resolution=720p}, {resolution=1080p}]",
                NetStreamSetup.getNetsStreamResolutionList().toString());

        SPreferencesUtils.setNetsStreamResolution(3);
        // Index 3 is past the three labels and throws.
        assertThrows(ArrayIndexOutOfBoundsException.class, NetStreamSetup::getNetsStreamResolutionStr);
        SPreferencesUtils.setNetsAllStreamResolution("720p");
        // A stored list without index:label pairs throws too.
        assertThrows(ArrayIndexOutOfBoundsException.class, NetStreamSetup::getNetsStreamResolutionList);
    }
}
