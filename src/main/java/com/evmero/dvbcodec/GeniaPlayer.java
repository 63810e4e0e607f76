/*
 * Wraps a native media decoder: instance calls for surface, input, channel change and stop forward
 * to native methods, while static methods own one shared AudioTrack and route events to a static
 * listener shared by every instance. audioInit must succeed before either audioWrite method, since
 * both use mAudioTrack without a null check; audioQuit stops and releases it so the next audioInit
 * creates a fresh track. Unlike GeniaHWPlayer, most native methods here are instance methods,
 * there is no key setter, and the native channel change takes only two values.
 */
package com.evmero.dvbcodec;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

public final class GeniaPlayer extends BasePlayer {
    public static final int MSG_OPEN_DONE = 1330660686;
    public static final int MSG_OPEN_FAILED = 1178683724;
    public static final int MSG_PLAY_COMPLETED = 1162757152;
    public static final int MSG_PLAY_PROGRESS = 1381322272;
    public static final int PARAM_AUDIO_VOLUME = 4101;
    public static final int PARAM_AVSYNC_TIME_DIFF = 4104;
    public static final int PARAM_MEDIA_DURATION = 4096;
    public static final int PARAM_MEDIA_POSITION = 4097;
    public static final int PARAM_PLAY_SPEED = 4102;
    public static final int PARAM_SINGNAL = 4128;
    public static final int PARAM_VIDEO_HEIGHT = 4099;
    public static final int PARAM_VIDEO_WIDTH = 4098;
    /**
     * Shared by all instances; null before a successful audioInit, after a failed one and after
     * audioQuit.
     */
    public static AudioTrack mAudioTrack;
    public static Thread mAudioThread;
    /**
     * The last setPlayEventListener call on any instance wins; null drops events.
     */
    private static PlayEventListener mOnPlayEventListener;

    public native void nativeOnPlay();

    private native void nativeOnPause();

    private native void nativeOnResume();

    public static native void nativeQuit();

    private native void nativeOnSeekTo(int sec);

    private native void nativeOnStop();

    public static native int ChangeChannel(int pid, int times);

    private native void nativeCaptureAsPng(String path);

    private native int nativeGetCaptureStatus();

    private native void nativeInitSurface(Object surface);

    public static native void nativeLowMemory();

    private native void nativeReleaseSurface();

    private native void nativeSetInputFile(String path) throws IOException;

    /**
     * An IOException from the native call is printed, not thrown, unlike setInputFile.
     */
    public void onOldPlay(String mediaUrl, Surface surface){

        try {
            nativeSetInputFile(mediaUrl);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int onNewPlay(int type, Surface surface){
        return 0;
    }

    public void setSurface(Surface surface){

    }

    public void stopPlay(){
        nativeOnStop();
    }

    @Override
    public void initSurface(Object viewSurface){
        nativeInitSurface(viewSurface);
    }

    @Override
    public int changeChannel(int pid, int mode, int times, int cs){
        // Only pid and times reach the native side; mode and cs are dropped.
        return ChangeChannel(pid, times);
    }

    @Override
    public void releaseSurface(){
        nativeReleaseSurface();
    }

    @Override
    public void setInputFile(String mediaUrl) throws IOException {
        nativeSetInputFile(mediaUrl);
    }

    @Override
    public void setPlayEventListener(PlayEventListener event){
        mOnPlayEventListener = event;
    }

    @Override
    protected void finalize() {
    }

    public GeniaPlayer(){
    }

    public GeniaPlayer (String path, Handler handler, String cachedir) {
    }

    /**
     * Returns 0 when a track is ready, -1 when creating one fails. onStartPlay is sent before any
     * setup. An existing track is reused untouched, so later calls with other formats change
     * nothing but the log.
     */
    public static int audioInit(int sampleRate, boolean is16Bit, boolean isStereo, int desiredFrames) {
        int channelConfig;
        int audioFormat;
        int channelCount;
        int samples;
        if (mOnPlayEventListener != null){
            mOnPlayEventListener.onStartPlay();
        }
        channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        if (isStereo) {
            channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
        }
        audioFormat = AudioFormat.ENCODING_PCM_8BIT;
        if (is16Bit) {
            audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        }
        channelCount = 1;
        if (isStereo) {
            channelCount = 2;
        }
        // Frame size in bytes: 8-bit mono is 1, 16-bit stereo is 4.
        int sampleSize = (is16Bit ? 2 : 1) * channelCount;
        Log.v("SDL", "SDL audio: wanted " + (isStereo ? "stereo" : "mono") + " " + (is16Bit ? "16-bit" : "8-bit")
                + " " + (sampleRate / 1000.0f) + "kHz, " + desiredFrames + " frames buffer");
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        // Ceiling division turns the byte minimum into frames, and the larger of that and
        // desiredFrames is used. Example: 8-bit mono with minBufferSize 2000 needs 2000 frames, so
        // desiredFrames 4096 is kept and gives a 4096-byte buffer.
        if (desiredFrames < ((minBufferSize + sampleSize) - 1) / sampleSize) {
            samples = ((minBufferSize + sampleSize) - 1) / sampleSize;
        } else {
            samples = desiredFrames;
        }
        if (mAudioTrack == null) {
            // The buffer size is in bytes, hence frames times frame size.
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat,
                    samples * sampleSize, AudioTrack.MODE_STREAM);
            // Any other state releases the reference so a later call can retry.
            if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                Log.e("SDL", "Failed during initialization of Audio Track");
                mAudioTrack = null;
                return -1;
            }
            mAudioTrack.play();
        }
        Log.v("SDL", "SDL audio: got " + (mAudioTrack.getChannelCount() >= 2 ? "stereo" : "mono") + " "
                + (mAudioTrack.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT ? "16-bit" : "8-bit") + " "
                + (mAudioTrack.getSampleRate() / 1000.0f) + "kHz, " + samples + " frames buffer");
        return 0;
    }

    /**
     * Loops until every short is queued; a zero return means no room, so it sleeps 1 ms and
     * retries, and a negative return logs and abandons the rest of the array.
     */
    public static void audioWriteShortBuffer(short[] buffer) {
        int i = 0;
        while (true) {
            if (i < buffer.length) {
                int result = mAudioTrack.write(buffer, i, buffer.length - i);
                if (result > 0) {
                    i += result;
                } else if (result == 0) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                    }
                } else {
                    Log.w("SDL", "SDL audio: error return from write(short)");
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Byte variant of the same retry loop, for 8-bit audio.
     */
    public static void audioWriteByteBuffer(byte[] buffer) {
        int i = 0;
        while (i < buffer.length) {
            int result = mAudioTrack.write(buffer, i, buffer.length - i);
            if (result > 0) {
                i += result;
            } else if (result == 0) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
            } else {
                Log.w("SDL", "SDL audio: error return from write(byte)");
                return;
            }
        }
    }

    /**
     * Stops and releases the track and clears the reference; with no track it does nothing.
     */
    public static void audioQuit() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * PARAM_VIDEO_WIDTH sends p1 to p4 as width, height, num and den to onSize; PARAM_SINGNAL
     * sends onSignal; other codes and a null listener are ignored.
     */
    public static void RequestEvent(int event, int p1, int p2, int p3, int p4) {
        if (event == PARAM_VIDEO_WIDTH) {
            Log.w("Soft", "width " + p1 + " height " + p2 + " num " + p3 + " den " + p4);
            if (mOnPlayEventListener != null) {
                mOnPlayEventListener.onSize(p1, p2, p3, p4);
            }
        } else if (event == PARAM_SINGNAL) {
            if (mOnPlayEventListener != null) {
                mOnPlayEventListener.onSignal();
            }
        }
    }
}
