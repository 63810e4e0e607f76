package com.evmero.tvbox;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmero.ftatif.InputSetupActivity;
import com.evmero.ftatif.TunerInputService;
import com.evmero.usbtuner.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in Robolectric as a TV box would, with the stand-ins of TvBox: the launcher, then
 * the input's setup screen with the stand-in USB tuner plugged in, then the TV input service. It
 * prints what the setup screen shows and writes a picture of it to target/setup-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class TvBoxRun {
    @Test
    public void start() throws Exception {
        TvBox.install();
        TvBox.plugInTuner(true);

        Robolectric.buildActivity(MainActivity.class).create();
        System.out.println("Launcher opened: " + shadowOf(TvBox.app()).getNextStartedActivity().getComponent());

        InputSetupActivity setup = Robolectric.buildActivity(InputSetupActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Robolectric.buildService(TunerInputService.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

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
