package com.evmero.tvbox;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test in a fresh TV box (TvBox) and closes the app's process after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BoxTest {
    @Before
    public void installBox() throws Exception {
        TvBox.install();
    }

    @After
    public void shutDownApp() {
        TvBox.shutDown();
    }

    /** Runs the main looper until the condition holds, for work that arrives from other threads. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // A condition that already holds returns without running the looper at all.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each step runs main-looper work due within the next 20 ms, so delayed posts also
            // fire while waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
