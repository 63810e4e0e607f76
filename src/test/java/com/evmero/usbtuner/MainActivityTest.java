package com.evmero.usbtuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherOpensLiveTvAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName liveTv = new ComponentName("com.google.android.tv", "com.google.android.tv.LiveTv");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(liveTv);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(liveTv, filter);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(liveTv, started.getComponent());
        assertTrue(controller.get().isFinishing());
    }
}
