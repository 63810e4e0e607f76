package com.evmero.dvbcodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the software player's native decoder: ChangeChannel(1, times) opens audio output and
 * reports the video size, 0x0 when times flags a radio service; its other natives do nothing.
 */
@Implements(GeniaPlayer.class)
public class ShadowGeniaPlayer {
    @Implementation
    protected static int ChangeChannel(int start, int times) {
        if (start == 1) {
            GeniaPlayer.audioInit(48000, true, true, 1024);
            boolean radio = times == 1;
            GeniaPlayer.RequestEvent(GeniaPlayer.PARAM_VIDEO_WIDTH, radio ? 0 : 1920, radio ? 0 : 1080, 1, 1);
        }
        return 0;
    }
}
