/*
 * Wraps a native media decoder: instance calls such as initSurface, setInputFile, changeChannel
 * and stopPlay forward straight to native methods, while static methods manage one shared
 * AudioTrack and relay events to a listener. The track and the listener are static, so every
 * instance shares them and the last setPlayEventListener call wins. audioInit must succeed before
 * either audioWrite method, since both write to mAudioTrack without a null check, and audioQuit
 * releases it so a later audioInit builds a new one. Decryption keys reach the native side through
 * setAESEncrypt.
 */
package com.evmero.dvbcodec;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class GeniaHWPlayer extends BasePlayer {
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
    public static final int PARAM_VIDEO_DECODE_UNSUPPORT = 4106;
    public static final int PARAM_VIDEO_HEIGHT = 4099;
    public static final int PARAM_VIDEO_WIDTH = 4098;
    /**
     * Null until audioInit succeeds, and again after audioQuit or a failed initialization.
     */
    public static AudioTrack mAudioTrack;
    private static PlayEventListener mOnPlayEventListener;
    /**
     * Direct buffer reused for every key passed to nativeSetDecrypt; holds at most 16 bytes.
     */
    private static ByteBuffer ToKeyBuffer = ByteBuffer.allocateDirect(16);
    public static Thread mAudioThread = null;

    public native void nativeOnPlay();

    private static native void nativeOnPause();

    private static native void nativeOnResume();

    public static native void nativeQuit();

    private static native void nativeOnSeekTo(int sec);

    public static native void nativeSetDecrypt(int mode, ByteBuffer keyBuffer);

    private static native void nativeOnStop();

    public static native int ChangeChannel(int pid, int mode, int times, int cs, int extra1, int extra2);

    public static native void nativeCaptureAsPng(String path);

    public static native int nativeOnFFFW(int value);

    public static native int nativeGetCaptureStatus();

    public static native void nativeInitSurface(Object surface);

    public static native void nativeLowMemory();

    public static native void nativeReleaseSurface();

    public native void nativeSetInputFile(String path) throws IOException;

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
    public int changeChannel(int pid, int mode,int times, int cs){
        // The two trailing native arguments are always zero.
        return ChangeChannel(pid, mode, times, cs, 0, 0);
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

    public GeniaHWPlayer(){
    }

    public GeniaHWPlayer (String path, Handler handler, String cachedir) {
    }

    /**
     * The shared buffer is reset and overwritten on each call; a key longer than 16 bytes makes
     * put throw BufferOverflowException before the native call is reached.
     */
    public static void setAESEncrypt(int mode, byte[] buf){
        ToKeyBuffer.clear();
        ToKeyBuffer.put(buf);
        nativeSetDecrypt(mode, ToKeyBuffer);
    }

    /**
     * Returns 0 when a track is ready and -1 when creating one fails. onStartPlay fires first,
     * even if setup then fails. An existing track is kept as is, so new format arguments are
     * ignored and the second log reports that track.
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
        // Bytes per frame, for example 16-bit stereo gives 2 * 2 = 4.
        int sampleSize = (is16Bit ? 2 : 1) * channelCount;
        Log.v("SDL", "SDL audio: wanted " + (isStereo ? "stereo" : "mono") + " " + (is16Bit ? "16-bit" : "8-bit")
                + " " + (sampleRate / 1000.0f) + "kHz, " + desiredFrames + " frames buffer");
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        // Rounds the byte minimum up to whole frames and uses the larger of that and
        // desiredFrames. Example: minBufferSize 3530 with sampleSize 4 gives (3530 + 3) / 4 = 883
        // frames, so a request for 512 becomes 883 and the track gets 3532 bytes.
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
     * Blocks until the whole array is queued: write returns how many shorts it took, zero means no
     * room so the loop sleeps 1 ms and retries, and a negative result logs and drops the rest. An
     * empty array returns at once.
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
                        // Interruption is ignored and the loop keeps retrying.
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
     * Same loop for 8-bit data, counting bytes.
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
     * With no track this does nothing, so repeated calls have no further effect.
     */
    public static void audioQuit() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

    /**
     * PARAM_VIDEO_WIDTH passes width, height, num and den in p1 to p4 to onSize; PARAM_SINGNAL
     * goes to onSignal; any other code, or a null listener, is ignored.
     */
    public static void RequestEvent(int event, int p1, int p2, int p3, int p4) {
        if (event == PARAM_VIDEO_WIDTH) {
            Log.w("HW", "width " + p1 + " height " + p2 + " num " + p3 + " den " + p4);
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
