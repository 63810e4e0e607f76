/*
 * Drives the network tuner's TV input against the test tuner from TvBox: tuning builds the stream
 * URL from the device address, key and channel description, and the overlay shows its audio-only,
 * no-signal and no-device panels after set delays. It also checks the dialogs the input shows when
 * the device has no channels, other channels or a scan running, the retries of a failed channel
 * request and the scan-end report of NetHttpHelper. Most tests scan in the setup screen first,
 * then start the input with the device type and key that setup stores.
 */
package com.evmero.netstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.evmero.common.SPreferencesUtils;
import com.evmero.dvbcodec.ShadowGeniaHWPlayer;
import com.evmero.ftatif.DeviceEnum;
import com.evmero.ftatif.FTAApplicationp;
import com.evmero.ftatif.InputSetupActivity;
import com.evmero.ftatif.TunerInputService;
import com.evmero.tiftuner.R;
import com.evmero.tvbox.BoxTest;
import com.evmero.tvbox.NetTuner;
import com.evmero.tvbox.TvBox;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class NetStreamInputControlTest extends BoxTest {
    /**
     * Stream URLs begin with this path: the tuner's address, port and device key.
     */
    private static final String DEVICE = "http://127.0.0.1:58888/plexbase/devices/NT58888";
    private static final String NO_CHANNELS = "The network tuner has no channels. Open the setup to scan?";
    private ServiceController<TunerInputService> input;
    private NetStreamInputControl.TifSessionImpl session;
    private List<String> liveTv;
    private View overlay;

    @After
    public void closeInput() {
        // The session is released before the service that owns its control is destroyed.
        if (session != null) session.onRelease();
        if (input != null) input.destroy();
    }

    /**
     * Advances the main looper's virtual clock, which the overlay delays run on; network threads
     * keep real time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Scans Australia on the network tuner from the setup screen, as the user does first. */
    private static void scanInSetup() throws Exception {
        ActivityController<InputSetupActivity> setup = NetStreamSetupTest.openSetup();
        NetStreamSetupTest.scan(setup);
        setup.pause().stop().destroy();
    }

    /**
     * Starts the TV input for the network tuner that the setup found and, unless only its start is
     * looked at, a session that Live TV watches.
     */
    private void startInput(boolean session) {
        SPreferencesUtils.setDeviceType(DeviceEnum.NetTuner);
        // Stores the key the test tuner answers to, as the setup does.
        SPreferencesUtils.setNetDeviceKey("NT58888");
        input = Robolectric.buildService(TunerInputService.class).create();
        // Without a session, only the input's start-up checks run.
        if (!session) return;
        this.session = (NetStreamInputControl.TifSessionImpl) input.get().onCreateSession(FTAApplicationp.getInputId());
        liveTv = TvBox.watch(this.session);
        overlay = this.session.onCreateOverlayView();
        // A surface is set before any tune.
        assertTrue(this.session.onSetSurface(new Surface(new SurfaceTexture(0))));
    }

    /**
     * Finds a channel row by the display number the scan wrote.
     */
    private static Uri channel(String number) {
        try (Cursor c = TvBox.app().getContentResolver().query(TvContract.Channels.CONTENT_URI, null,
                TvContract.Channels.COLUMN_DISPLAY_NUMBER + "=?", new String[]{number}, null)) {
            c.moveToFirst();
            return TvContract.buildChannelUri(c.getLong(c.getColumnIndex(TvContract.Channels._ID)));
        }
    }

    private int visibility(int id) {
        return overlay.findViewById(id).getVisibility();
    }

    /** The dialog showing with that text, or null. */
    private static Dialog dialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && ((TextView) dialog.findViewById(R.id.content)).getText().toString().equals(text)) {
                return dialog;
            }
        }
        return null;
    }

    @Test
    public void tunePlaysTheChannelStreamAndNoSignalShowsSixSecondsAfterTheLast() throws Exception {
        scanInSetup();
        startInput(true);
        assertTrue(session.onTune(channel("7")));
        // Channel 7's description au7 becomes the channelIdentifier of the stream URL.
        assertEquals(DEVICE + "/media?channelIdentifier=au7", ShadowGeniaHWPlayer.inputFile);
        assertTrue(TvBox.runUntil(() -> liveTv.contains("onVideoAvailable"), 3000));
        assertEquals(View.GONE, visibility(R.id.audio_only));

        assertTrue(session.onTune(channel("20")));
        assertEquals(DEVICE + "/media?channelIdentifier=au20", ShadowGeniaHWPlayer.inputFile);
        // Channel 20 is ABC Radio, so its stream shows the audio-only panel.
        assertTrue(TvBox.runUntil(() -> visibility(R.id.audio_only) == View.VISIBLE, 3000));

        NetTuner.stop();
        // Real time for the stream reader to see the device gone; the waits after it run on the
        // virtual clock.
        Thread.sleep(700);
        idle(4500);
        assertEquals(View.GONE, visibility(R.id.device_no_signal));
        idle(1600);
        // Hidden at 4.5 s and shown by 6.1 s: no-signal follows the last data by about six
        // seconds.
        assertEquals(View.VISIBLE, visibility(R.id.device_no_signal));
    }

    @Test
    public void withNoStreamNoSignalShowsAfterTenSeconds() throws Exception {
        scanInSetup();
        // Another client holds the tuner on de1, so the session gets no stream for channel 2.
        HttpURLConnection otherClient = (HttpURLConnection) new URL(DEVICE + "/media?channelIdentifier=de1").openConnection();
        otherClient.getInputStream().read();
        startInput(true);
        session.onTune(channel("2"));
        TvBox.runUntil(() -> false, 500);
        idle(9400);
        assertEquals(View.GONE, visibility(R.id.device_no_signal));
        idle(200);
        // Still hidden 9.4 s after the first half second, shown 0.2 s later: about ten seconds in
        // all.
        assertEquals(View.VISIBLE, visibility(R.id.device_no_signal));
        otherClient.disconnect();
    }

    @Test
    public void deviceGoneShowsNoDeviceAfterRepeatedFailuresAndItsReturnReplays() throws Exception {
        scanInSetup();
        startInput(true);
        session.onTune(channel("7"));
        assertTrue(TvBox.runUntil(() -> liveTv.contains("onVideoAvailable"), 3000));

        NetTuner.stop();
        TvBox.runUntil(() -> false, 3000);
        // Three seconds without the device are not yet enough for the no-device panel.
        assertEquals(View.GONE, visibility(R.id.device_no_device));
        // The panel follows within twelve seconds, after repeated failed requests, with no-signal
        // also shown.
        assertTrue(TvBox.runUntil(() -> visibility(R.id.device_no_device) == View.VISIBLE, 12000));
        assertEquals(View.VISIBLE, visibility(R.id.device_no_signal));

        NetTuner.start();
        assertTrue(TvBox.runUntil(() -> visibility(R.id.device_no_device) == View.GONE, 5000));
        // By the time the device is back, Live TV has seen reason 3 twice.
        assertEquals(2, Collections.frequency(liveTv, "onVideoUnavailable 3"));
        assertTrue(TvBox.runUntil(() -> visibility(R.id.device_no_signal) == View.GONE, 3000));
    }

    @Test
    public void deviceGoneAndBackBeforeAnySessionStartsNothing() throws Exception {
        startInput(false);
        // The device stays off for 10.5 s and then comes on; with no session, its return must not
        // start playback.
        TvBox.runUntil(() -> false, 10500);
        NetTuner.start();
        TvBox.runUntil(() -> false, 2500);
        assertNull(ShadowGeniaHWPlayer.inputFile);
    }

    @Test
    public void emptyDeviceListAsksToOpenTheSetup() throws Exception {
        // The tuner is on but nothing was scanned, so it reports no channels.
        NetTuner.start();
        startInput(false);
        assertTrue(TvBox.runUntil(() -> dialog(NO_CHANNELS) != null, 3000));

        dialog(NO_CHANNELS).findViewById(R.id.yes).performClick();
        // Yes opens the setup screen.
        assertEquals(InputSetupActivity.class.getName(),
                shadowOf(TvBox.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void destroyingTheInputDismissesItsDialog() throws Exception {
        NetTuner.start();
        startInput(false);
        assertTrue(TvBox.runUntil(() -> dialog(NO_CHANNELS) != null, 3000));

        input.destroy();
        input = null;
        // Destroying the input dismisses the dialog it showed.
        assertNull(dialog(NO_CHANNELS));
    }

    @Test
    public void changedChannelCountAsksToRewriteTheChannels() throws Exception {
        scanInSetup();
        // A scan with provider 1, run by another client, changes the device's channels; the sleep
        // lets it finish in real time.
        HttpURLConnection otherClient = (HttpURLConnection) new URL(DEVICE + "/scan?provider=1").openConnection();
        otherClient.setRequestMethod("POST");
        assertEquals(200, otherClient.getResponseCode());
        Thread.sleep(3500);

        startInput(false);
        String change = "The network tuner's channels have changed. Update them?";
        assertTrue(TvBox.runUntil(() -> dialog(change) != null, 3000));
        dialog(change).findViewById(R.id.yes).performClick();
        // Yes replaces the four Australian channels with the device's two German ones.
        assertEquals(List.of("1 Das Erste de1", "2 ZDF de2"), NetStreamSetupTest.channels());
    }

    @Test
    public void scanRunningOnTheDeviceShowsItsDialog() throws Exception {
        NetTuner.start();
        HttpURLConnection otherClient = (HttpURLConnection) new URL(DEVICE + "/scan?provider=0").openConnection();
        otherClient.setRequestMethod("POST");
        assertEquals(200, otherClient.getResponseCode());

        startInput(false);
        String scanning = "The network tuner is scanning. Update the channels now?";
        assertTrue(TvBox.runUntil(() -> dialog(scanning) != null, 3000));
        // The dialog closes by itself within eight seconds, with no click.
        assertTrue(TvBox.runUntil(() -> dialog(scanning) == null, 8000));
    }

    @Test
    public void failedChannelRequestIsRetriedTenTimes() throws Exception {
        ShadowLog.clear();
        startInput(true);
        // No tuner is running; thirty rounds of 30 ms real and one second virtual time leave room
        // for every retry.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(30);
            idle(1000);
        }
        long requests = ShadowLog.getLogsForTag("NetHttpHelper").stream()
                .filter(log -> log.msg.startsWith("requestChannels==")).count();
        // One first request and ten retries, then no more.
        assertEquals(11, requests);
    }

    @Test
    public void scanEndIsSeenOnceWhenATunerTurnsFromScanningToIdle() throws Exception {
        NetTuner.start();
        List<Integer> messages = new CopyOnWriteArrayList<>();
        // The helper posts its results as messages to a main-looper handler, and their what codes
        // are collected.
        NetHttpHelper helper = new NetHttpHelper(new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what)),
                "127.0.0.1", "NT58888");
        helper.readDeviceStatus();
        assertTrue(TvBox.runUntil(() -> messages.contains(NetHttpHelper.MSG_READ_DEVICE_NORMAL), 3000));
        assertTrue(helper.isAvailable());
        helper.startScan(2);
        // Polls the status up to ten times until a progress message shows that the scan has begun.
        for (int poll = 0; poll < 10 && !messages.contains(NetHttpHelper.MSG_SCAN_PROGRESS); poll++) {
            helper.readDeviceStatus();
            TvBox.runUntil(() -> messages.contains(NetHttpHelper.MSG_SCAN_PROGRESS), 300);
        }
        assertTrue(messages.contains(NetHttpHelper.MSG_SCAN_PROGRESS));
        // Real time for the device's scan to end.
        Thread.sleep(2000);
        for (int poll = 0; poll < 2; poll++) {
            messages.clear();
            helper.readDeviceStatus();
            assertTrue(TvBox.runUntil(() -> messages.contains(NetHttpHelper.MSG_READ_DEVICE_NORMAL), 3000));
            TvBox.runUntil(() -> false, 200);
            // Only the first poll after the scan sees the change from scanning to idle and reports
            // scan end; the second sees idle again and does not.
            assertEquals(poll == 0, messages.contains(NetHttpHelper.MSG_SCAN_END));
        }
        // The idle status brings no progress message.
        assertFalse(messages.contains(NetHttpHelper.MSG_SCAN_PROGRESS));
    }
}
