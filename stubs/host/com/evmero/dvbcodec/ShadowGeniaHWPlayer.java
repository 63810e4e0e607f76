package com.evmero.dvbcodec;

import com.Evtatro.tvservice.ShadowPadTVJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the hardware player's native decoder: it remembers its surface and input, and on
 * ChangeChannel(1, ...) starts "decoding" the tuned channel (cs): audio output opens (the listener
 * hears onStartPlay) and the video size is reported, 0x0 for a radio service. ChangeChannel(0, ...)
 * stops it. It decodes and draws nothing.
 */
@Implements(GeniaHWPlayer.class)
public class ShadowGeniaHWPlayer {
    public static Object surface;
    public static String inputFile;
    public static boolean decoding;

    @Implementation
    protected static int ChangeChannel(int start, int mode, int times, int cs, int extra1, int extra2) {
        decoding = start == 1;
        if (decoding) {
            GeniaHWPlayer.audioInit(48000, true, true, 1024);
            boolean radio = ShadowPadTVJni.videoPid(cs) == 0;
            GeniaHWPlayer.RequestEvent(GeniaHWPlayer.PARAM_VIDEO_WIDTH, radio ? 0 : 1920, radio ? 0 : 1080, 1, 1);
        }
        return 0;
    }

    @Implementation
    protected static void nativeInitSurface(Object viewSurface) {
        surface = viewSurface;
    }

    @Implementation
    protected static void nativeReleaseSurface() {
        surface = null;
    }

    @Implementation
    protected void nativeSetInputFile(String path) {
        inputFile = path;
    }

    public static void reset() {
        surface = null;
        inputFile = null;
        decoding = false;
    }
}
