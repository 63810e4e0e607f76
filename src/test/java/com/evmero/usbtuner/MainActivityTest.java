/*
 * Checks that creating the launcher activity starts the Live TV component and finishes at once,
 * read from Robolectric's record of the next activity the app started.
 */
package com.evmero.usbtuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.evmero.tvbox.BoxTest;
import com.evmero.tvbox.TvBox;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends BoxTest {
    @Test
    public void launcherOpensLiveTvAndCloses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        assertEquals(TvBox.LIVE_TV, shadowOf(TvBox.app()).getNextStartedActivity().getComponent());
        assertTrue(activity.isFinishing());
    }
}
