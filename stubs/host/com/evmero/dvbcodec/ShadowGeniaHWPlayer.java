package com.evmero.dvbcodec;

import com.Evtatro.tvservice.ShadowPadTVJni;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the hardware player's native decoder: it remembers its surface and input, and on
 * ChangeChannel(1, ...) starts "decoding" the tuned channel (cs): audio output opens (the listener
 * hears onStartPlay) and the video size is reported, 0x0 for a radio service. With an http input
 * file (the network tuner) it reads that stream instead: the size from its first line "size WxH",
 * then a signal event for each 188-byte packet. ChangeChannel(0, ...) stops it. It decodes and
 * draws nothing.
 */
@Implements(GeniaHWPlayer.class)
public class ShadowGeniaHWPlayer {
    public static Object surface;
    public static String inputFile;
    public static boolean decoding;
    private static HttpURLConnection stream;

    @Implementation
    protected static int ChangeChannel(int start, int mode, int times, int cs, int extra1, int extra2) {
        decoding = start == 1;
        if (stream != null) {
            stream.disconnect();
            stream = null;
        }
        if (decoding && inputFile != null && inputFile.startsWith("http")) {
            play(inputFile);
        } else if (decoding) {
            GeniaHWPlayer.audioInit(48000, true, true, 1024);
            boolean radio = ShadowPadTVJni.videoPid(cs) == 0;
            GeniaHWPlayer.RequestEvent(GeniaHWPlayer.PARAM_VIDEO_WIDTH, radio ? 0 : 1920, radio ? 0 : 1080, 1, 1);
        }
        return 0;
    }

    private static void play(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            stream = connection;
            new Thread(() -> {
                try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
                    StringBuilder line = new StringBuilder();
                    for (int c = in.read(); c != '\n'; c = in.read()) {
                        if (c < 0) return;
                        line.append((char) c);
                    }
                    String[] size = line.substring("size ".length()).split("x");
                    GeniaHWPlayer.audioInit(48000, true, true, 1024);
                    GeniaHWPlayer.RequestEvent(GeniaHWPlayer.PARAM_VIDEO_WIDTH, Integer.parseInt(size[0]),
                            Integer.parseInt(size[1]), 1, 1);
                    byte[] packet = new byte[188];
                    while (true) {
                        in.readFully(packet);
                        GeniaHWPlayer.RequestEvent(GeniaHWPlayer.PARAM_SINGNAL, 0, 0, 0, 0);
                    }
                } catch (IOException ended) {
                    // no stream, or it ended: no more signal
                }
            }).start();
        } catch (IOException e) {
            stream = null;
        }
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
        if (stream != null) stream.disconnect();
        stream = null;
    }
}
