/*
 * Opens Live TV sessions against the tuner shadows: most tests plug in a tuner, scan the broadcast
 * description from the setup screen, and create a TunerInputService session with an overlay and a
 * surface. They then tune channels by display number and check the shadows' state, the overlay's
 * panels and the notifications that TvBox logs. describe() swaps the description mid-test, and
 * @After restores the default. Delays are measured in simulated main-looper time through idle.
 */
package com.evmero.usbtuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.tv.TvContentRating;
import android.media.tv.TvContract;
import android.media.tv.TvTrackInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import com.Evtatro.tvservice.DVBDataProvider;
import com.Evtatro.tvservice.PadTVJni;
import com.Evtatro.tvservice.ShadowPadTVJni;
import com.evmero.cc.TVSubtitleView;
import com.evmero.common.SPreferencesUtils;
import com.evmero.dvbcodec.ShadowGeniaHWPlayer;
import com.evmero.ftatif.FTAApplicationp;
import com.evmero.ftatif.InputSetupActivity;
import com.evmero.ftatif.TunerInputService;
import com.evmero.tiftuner.R;
import com.evmero.tvbox.BoxTest;
import com.evmero.tvbox.TvBox;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class UsbTunerSessionTest extends BoxTest {
    /**
     * A flattened TvContentRating (domain/system/rating/subrating) that one test blocks and then
     * expects both in onContentBlocked and in the program's rating column.
     */
    private static final String BLOCKED = "com.android.tv/US_TV/US_TV_14/US_TV_V";
    private UsbDevice tuner;
    private UsbTunerInputControl.TifSessionImpl session;
    private List<String> liveTv;
    private View overlay;
    private Surface surface;

    @After
    public void restoreDescription() {
        // Without this, the tuner shadow in a later test would still read this test's description
        // file.
        System.clearProperty("tuner.description");
    }

    /**
     * Moves the main looper's simulated clock forward by ms and runs whatever falls due; unlike
     * idleUntil, it does not wait on other threads.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Points tuner.description at a temp file of these lines. The shadow rereads that property on
     * each tune, so later tunes see the new services and signal, while channels already scanned
     * keep their list indexes.
     */
    private static void describe(String... lines) throws Exception {
        File file = File.createTempFile("broadcast", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), List.of(lines));
        System.setProperty("tuner.description", file.getPath());
    }

    /** Scans the described broadcast from the setup screen, then opens a session as Live TV does. */
    private void scanAndOpenSession() {
        tuner = TvBox.plugInTuner(true);
        ActivityController<InputSetupActivity> setup = Robolectric.buildActivity(InputSetupActivity.class).setup();
        // The button may not exist yet when setup returns, so the test waits up to 2 s of real
        // time, then lets 200 ms of simulated time pass before clicking.
        idleUntil(() -> setup.get().findViewById(R.id.auto_button) != null, 2000);
        idle(200);
        setup.get().findViewById(R.id.auto_button).performClick();
        // The shadow scans on a thread of its own, sleeping between frequencies, so this wait is
        // in real time until the provider holds a channel for this input.
        idleUntil(() -> count(TvContract.buildChannelsUriForInput(FTAApplicationp.getInputId()), null) > 0, 5000);
        setup.pause().stop().destroy();

        session = (UsbTunerInputControl.TifSessionImpl) Robolectric.buildService(TunerInputService.class).create().get()
                .onCreateSession(FTAApplicationp.getInputId());
        // The returned list is TvBox's text log of the session's notifications, such as
        // onVideoAvailable, which the tests search with contains.
        liveTv = TvBox.watch(session);
        overlay = session.onCreateOverlayView();
        surface = new Surface(new SurfaceTexture(0));
        assertTrue(session.onSetSurface(surface));
        idle(100);
    }

    /**
     * Looks up a display number such as 1 or 7-1 among every input's channels and returns its URI,
     * or null when no row matches.
     */
    private static Uri channel(String number) {
        try (Cursor c = TvBox.app().getContentResolver().query(TvContract.Channels.CONTENT_URI, null,
                TvContract.Channels.COLUMN_DISPLAY_NUMBER + "=?", new String[]{number}, null)) {
            return c != null && c.moveToFirst() ? TvContract.buildChannelUri(c.getLong(c.getColumnIndex("_id"))) : null;
        }
    }

    private void tuneAndPlay(String number, String audioTrack) {
        assertTrue(session.onTune(channel(number)));
        session.onSelectTrack(TvTrackInfo.TYPE_AUDIO, audioTrack);
        idle(100);
    }

    private int count(Uri uri, String selection) {
        try (Cursor c = TvBox.app().getContentResolver().query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void tuneListsTracksAndPlaysTheChosenAudio() {
        scanAndOpenSession();
        assertTrue(session.onTune(channel("1")));
        // Track ids are type-index, with TvTrackInfo's audio type 0 and subtitle type 2, so
        // channel 1 offers two audio tracks and one subtitle.
        assertTrue(liveTv.contains("onTracksChanged [0-0:eng, 0-1:ita, 2-0:eng]"));

        session.onSelectTrack(TvTrackInfo.TYPE_AUDIO, "0-1");

        assertEquals(1, ShadowPadTVJni.audioIndex);
        assertEquals(surface, ShadowGeniaHWPlayer.surface);
        assertTrue(ShadowGeniaHWPlayer.decoding);
        // No hardware-decode setting was made, so the shadow's hardDecode stays 0; channel 1 is
        // the first one scanned, at list index 0.
        assertEquals(0, ShadowPadTVJni.hardDecode);
        assertEquals(0, PadTVJni.native_Genia_get_channel_index());
        assertTrue(liveTv.contains("onTrackSelected 0 0-1"));
        assertTrue(liveTv.contains("onVideoAvailable"));

        session.onSelectTrack(TvTrackInfo.TYPE_AUDIO, "0-0");
        assertEquals(0, ShadowPadTVJni.audioIndex);
    }

    @Test
    public void withNoAudioChosenTheFirstPlaysAfterThreeSeconds() {
        SPreferencesUtils.setHWDecode(true);
        scanAndOpenSession();
        session.onTune(channel("3"));
        // Playback must not have started at 2.9 s of simulated time but must have started by 3.1
        // s, which brackets the default-audio delay.
        idle(2900);
        assertFalse(ShadowGeniaHWPlayer.decoding);
        idle(200);

        assertTrue(ShadowGeniaHWPlayer.decoding);
        assertEquals(2, PadTVJni.native_Genia_get_channel_index());
        assertEquals(0, ShadowPadTVJni.audioIndex);
        // With hardware decoding turned on, the app is expected to pass 2 to
        // native_PadTV_SetHardDecode.
        assertEquals(2, ShadowPadTVJni.hardDecode);
    }

    @Test
    public void overlaysShowAudioOnlyAndNoSignal() throws Exception {
        scanAndOpenSession();
        tuneAndPlay("4", "0-0");
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.audio_only).getVisibility());

        // This description has a mode line and no services. Tuning channel 1 now finds nothing on
        // its frequency, so the shadow reports signal 0 and sends no events, and the no-signal
        // panel replaces the audio-only one.
        describe("mode=2");
        tuneAndPlay("1", "0-0");
        assertEquals(View.GONE, overlay.findViewById(R.id.audio_only).getVisibility());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.device_no_signal).getVisibility());
    }

    /** The broadcast's two events are back to back: the second starts as the first ends. */
    @Test
    public void eventsBecomeProgramsOfTheChannelOnce() {
        scanAndOpenSession();
        tuneAndPlay("1", "0-0");
        tuneAndPlay("1", "0-0");
        // Two tunes of channel 1 still leave two event rows for its service, so the repeated EIT
        // adds none.
        assertEquals(2, count(DVBDataProvider.TABLE_EVENT, "db_srv_id=1025"));
        Uri programs = TvContract.buildProgramsUriForChannel(channel("1"));
        // No programs exist right after tuning; both appear within the 5 s idled below, and a
        // third tune must not add them again.
        assertEquals(0, count(programs, null));

        idle(5000);
        assertEquals(2, count(programs, null));
        tuneAndPlay("1", "0-0");
        idle(5000);
        assertEquals(2, count(programs, null));
        try (Cursor c = TvBox.app().getContentResolver().query(programs, null, null, null,
                TvContract.Programs.COLUMN_START_TIME_UTC_MILLIS)) {
            c.moveToFirst();
            assertEquals("Evening News", c.getString(c.getColumnIndex(TvContract.Programs.COLUMN_TITLE)));
        }
    }

    @Test
    public void blockedRatingBlocksTheChannelUntilUnblocked() throws Exception {
        // The S fields are frequency, name, transport, network, service, video pid, audio
        // lang:pid, subtitle lang:pid:composition:ancillary, lcn, major and minor. Event start and
        // end are seconds from now, so Late Show began 600 s ago and ends in 3000 s. Both events
        // carry ratings, so the shadow sends them as message 12.
        describe("mode=1", "S|177500|KABC|1|1|3|49|eng:52|eng:60:0:0|7|7|1",
                "E|1|-600|3000|Late Show|1 0 4|Talk show.|1 0 4,1 4 1",
                "E|2|3000|6600|Late Movie|1 4 1|A film.|1 4 1");
        TvBox.parentalControls = true;
        TvBox.blockedRatings.add(BLOCKED);
        scanAndOpenSession();
        tuneAndPlay("7-1", "0-0");
        // The subtitle entry eng:60:0:0 is listed as track 2-0 named CC1 rather than by its
        // language.
        assertTrue(liveTv.contains("onTracksChanged [0-0:eng, 2-0:CC1]"));
        assertTrue(liveTv.contains("onContentBlocked " + BLOCKED));
        assertFalse(ShadowGeniaHWPlayer.decoding);

        session.onUnblockContent(TvContentRating.unflattenFromString(BLOCKED));
        idle(5100);
        assertTrue(liveTv.contains("onContentAllowed"));
        assertTrue(ShadowGeniaHWPlayer.decoding);
        try (Cursor c = TvBox.app().getContentResolver().query(
                TvContract.buildProgramsUriForChannel(channel("7-1")), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(BLOCKED, c.getString(c.getColumnIndex(TvContract.Programs.COLUMN_CONTENT_RATING)));
        }
        // Clearing the log lets the retune show that an unblock does not carry over to the next
        // tune of the channel.
        liveTv.clear();
        assertTrue(session.onTune(channel("7-1")));
        assertTrue(liveTv.contains("onContentBlocked " + BLOCKED));
        assertFalse(ShadowGeniaHWPlayer.decoding);

        // Captions can be chosen while the content is blocked; for this service they get
        // closed-caption parameters rather than DVB subtitle ones.
        session.onSelectTrack(TvTrackInfo.TYPE_SUBTITLE, "2-0");
        TVSubtitleView captions = overlay.findViewById(R.id.tvsubtitleview);
        assertTrue(captions.subParams instanceof TVSubtitleView.DTVCCParams);
        assertEquals(View.VISIBLE, captions.getVisibility());
        session.onSelectTrack(TvTrackInfo.TYPE_SUBTITLE, null);
        assertEquals(View.GONE, captions.getVisibility());
    }

    @Test
    public void subtitleTrackStartsTheSubtitleView() {
        scanAndOpenSession();
        tuneAndPlay("1", "0-0");
        session.onSelectTrack(TvTrackInfo.TYPE_SUBTITLE, "2-0");

        TVSubtitleView subtitles = overlay.findViewById(R.id.tvsubtitleview);
        // Channel 1's subtitle must reach the view as DVB parameters with pid 520, composition
        // page 1 and ancillary page 2.
        TVSubtitleView.DVBSubParams params = (TVSubtitleView.DVBSubParams) subtitles.subParams;
        assertEquals(520, params.pid);
        assertEquals(1, params.compositionPageId);
        assertEquals(2, params.ancillaryPageId);
        assertTrue(subtitles.started);
        assertEquals(View.VISIBLE, subtitles.getVisibility());

        session.onSelectTrack(TvTrackInfo.TYPE_SUBTITLE, null);
        assertFalse(subtitles.started);
        assertEquals(View.GONE, subtitles.getVisibility());
    }

    @Test
    public void screenOffClosesScreenOnReplaysDetachShowsNoDeviceAttachReplays() {
        scanAndOpenSession();
        tuneAndPlay("1", "0-0");
        View noDevice = overlay.findViewById(R.id.device_no_device);

        // The tuner is removed before the detach broadcast. Within 100 ms, the no-device panel
        // shows, decoding stops and tunes fail.
        TvBox.pullOutTuner(tuner);
        TvBox.app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, tuner));
        idle(100);
        assertEquals(View.VISIBLE, noDevice.getVisibility());
        assertFalse(ShadowGeniaHWPlayer.decoding);
        assertFalse(session.onTune(channel("1")));

        // The attach broadcast names the first device again. Within 3.1 s, playback resumes and
        // the panel hides.
        TvBox.plugInTuner(true);
        TvBox.app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, tuner));
        idle(3100);
        assertEquals(View.GONE, noDevice.getVisibility());
        assertTrue(ShadowGeniaHWPlayer.decoding);

        TvBox.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(100);
        assertFalse(ShadowGeniaHWPlayer.decoding);
        assertFalse(session.onTune(channel("1")));

        liveTv.clear();
        // Screen on must replay the last channel without a new tune, as onVideoAvailable shows.
        TvBox.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(3100);
        assertTrue(liveTv.contains("onVideoAvailable"));
        assertTrue(session.onTune(channel("1")));

        // Screen off, detach and attach come with no idle between them, and playback must still
        // return after the 3.1 s idle.
        TvBox.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        liveTv.clear();
        TvBox.pullOutTuner(tuner);
        TvBox.app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, tuner));
        TvBox.plugInTuner(true);
        TvBox.app().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, tuner));
        idle(3100);
        assertTrue(liveTv.contains("onVideoAvailable"));
    }

    @Test
    public void noDeviceShowsWhenTheOverlayComesAfterAFailedOpen() {
        // No tuner is plugged in here, and the tuner shadow's init answers 100 when the driver has
        // no device.
        session = (UsbTunerInputControl.TifSessionImpl) Robolectric.buildService(TunerInputService.class).create().get()
                .onCreateSession(FTAApplicationp.getInputId());
        idle(100);
        // The overlay is made only after that failed open, and it must still show the no-device
        // panel.
        assertEquals(View.VISIBLE, session.onCreateOverlayView().findViewById(R.id.device_no_device).getVisibility());
    }
}
