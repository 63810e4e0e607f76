/*
 * Runs one JUnit test that goes through the app's launcher, setup screen and tuner service in
 * order, using TvBox's helpers to install, to pump the looper until a condition holds and to shut
 * down; print walks the view tree depth-first and skips invisible views together with their
 * children.
 */
package com.evmero.tvbox;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.media.tv.TvContract;
import android.media.tv.TvInputService;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evmero.dvbcodec.ShadowGeniaHWPlayer;
import com.evmero.ftatif.FTAApplicationp;
import com.evmero.ftatif.InputSetupActivity;
import com.evmero.ftatif.TunerInputService;
import com.evmero.tiftuner.R;
import com.evmero.usbtuner.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric as a TV box would, with the stand-ins of TvBox: the launcher, then
 * the input's setup screen with the stand-in USB tuner plugged in (or, with -Dtuner=network, the
 * stand-in network tuner NetTuner on the LAN), then the TV input service. It prints what the setup
 * screen shows and writes a picture of it to target/setup-screen.png. With the network tuner it then
 * scans there, lists the channels written to the TV provider and tunes the first one as Live TV does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class TvBoxRun {
    @Test
    public void start() throws Exception {
        TvBox.install();
        boolean network = "network".equals(System.getProperty("tuner"));
        if (network) {
            NetTuner.start();
        } else {
            TvBox.plugInTuner(true);
        }

        Robolectric.buildActivity(MainActivity.class).create();
        System.out.println("Launcher opened: " + shadowOf(TvBox.app()).getNextStartedActivity().getComponent());

        ActivityController<InputSetupActivity> controller = Robolectric.buildActivity(InputSetupActivity.class).setup();
        InputSetupActivity setup = controller.get();
        if (network) {
            TvBox.runUntil(() -> setup.findViewById(R.id.select_area_list) != null
                    && ((ListView) setup.findViewById(R.id.select_area_list)).getCount() > 0, 10000);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ServiceController<TunerInputService> service = null;
        if (!network) {
            service = Robolectric.buildService(TunerInputService.class).create();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }

        View root = setup.getWindow().getDecorView();
        System.out.println("Setup screen shows:");
        print(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 960, 540);
        Bitmap bitmap = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/setup-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
        if (network) {
            Uri channels = TvContract.buildChannelsUriForInput(FTAApplicationp.getInputId());
            setup.findViewById(R.id.auto_button).performClick();
            TvBox.runUntil(() -> TvBox.app().getContentResolver().query(channels, null, null, null, null).getCount() > 0, 20000);
            System.out.println("Scan ends: " + ((TextView) setup.findViewById(R.id.progress_text)).getText() + ", "
                    + ((TextView) setup.findViewById(R.id.tv_scan_number)).getText() + "; channels in the TV provider:");
            long first = -1;
            try (Cursor cursor = TvBox.app().getContentResolver().query(channels, null, null, null, null)) {
                while (cursor.moveToNext()) {
                    if (first < 0) first = cursor.getLong(cursor.getColumnIndex(TvContract.Channels._ID));
                    System.out.println("  " + cursor.getString(cursor.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NUMBER))
                            + " " + cursor.getString(cursor.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NAME)));
                }
            }
            controller.pause().stop().destroy();

            service = Robolectric.buildService(TunerInputService.class).create();
            TvInputService.Session session = service.get().onCreateSession(FTAApplicationp.getInputId());
            List<String> liveTv = TvBox.watch(session);
            session.onSetSurface(new Surface(new SurfaceTexture(0)));
            session.onTune(TvContract.buildChannelUri(first));
            TvBox.runUntil(() -> liveTv.contains("onVideoAvailable"), 5000);
            System.out.println("Tuned the first channel: the player reads " + ShadowGeniaHWPlayer.inputFile);
            System.out.println("Live TV hears: " + liveTv);
        }
        service.destroy();
        TvBox.shutDown();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
