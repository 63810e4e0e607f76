/*
 * Connects a USB tuner to the Android TV input framework and serves one TvInputService.Session at
 * a time. onCreate asks for USB permission and connects a DVBClient (the connection waits for a
 * pending permission grant). onConnected then opens the device, reads the DVB mode and restarts
 * playback. A tune maps the channel Uri to a tuner index, stops the old stream and publishes
 * tracks. The stream itself starts in switchAudio, either when an audio track is selected or when
 * a 3-second fallback fires. Overlay changes go through mHandler; five seconds after a tune, EPG
 * events are copied into TvContract programs, and in ATSC mode their ratings drive parental
 * blocking. mIsConnected, isPlay, playIndex and mSurface are shared by the receiver, the session
 * and the client callbacks.
 */
package com.evmero.usbtuner;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.tv.TvContentRating;
import android.media.tv.TvContract;
import android.media.tv.TvInputManager;
import android.media.tv.TvInputService;
import android.media.tv.TvTrackInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Evtatro.tvservice.DVBClient;
import com.Evtatro.tvservice.DVBDataProvider;
import com.Evtatro.tvservice.DVBEvent;
import com.Evtatro.tvservice.TVService;
import com.Evtatro.util.UsbDRV;
import com.evmero.cc.TVSubtitleView;
import com.evmero.common.LogUtils;
import com.evmero.common.SPreferencesUtils;
import com.evmero.common.TypeFaceUtils;
import com.evmero.dvbcodec.BasePlayer;
import com.evmero.dvbcodec.GeniaHWPlayer;
import com.evmero.dvbcodec.PlayEventListener;
import com.evmero.ftatif.BaseInputControl;
import com.evmero.tiftuner.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class UsbTunerInputControl extends BaseInputControl {

    private static final String TAG = UsbTunerInputControl.class.getSimpleName();

    /**
     * Decoder and renderer for the stream: created in onCreate, bound to the surface in
     * switchAudio and released in stopPlay.
     */
    private BasePlayer tunerPlayer;

    /**
     * Registered at the end of onCreate and unregistered in onDestroy.
     */
    private DeviceReceiver mBroadcastReceiver;

    /**
     * Set only when the overlay view is inflated, so it is null until then.
     */
    private TVSubtitleView subtitleView;

    /**
     * Message codes handled by mHandler. MSG_PARSE_EPG and MSG_WAIT_PLAY_TIME_OUT are sent with a
     * delay, and onTune and onSelectTrack cancel them.
     */
    private static final int MSG_PARSE_EPG = 1;
    private static final int MSG_WAIT_PLAY_TIME_OUT = 2;
    private static final int MSG_NO_SIGNAL = 3;
    private static final int MSG_SIGNAL_NORMAL = 4;
    private static final int MSG_NO_DEVICE = 5;
    private static final int MSG_DEVICE_NORMAL = 6;
    private static final int MSG_AUDIO_ONLY = 7;
    private static final int MSG_AUDIO_VIDEO = 8;

    /**
     * Row id of the tuned TvContract channel; parseEPG uses it as the channel id of inserted
     * programs.
     */
    private int currentChannelId;

    /**
     * Overlay children cached by onCreateOverlayView; they stay null before that, which is why
     * setVisibility checks for null.
     */
    private LinearLayout audio_only;
    private LinearLayout device_no_signal;
    private LinearLayout device_no_device;
    private TextView time_txt;


    /**
     * The PendingIntent passed to requestPermission broadcasts this action, so DeviceReceiver
     * receives the user's answer.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final String ACTION_MEDIA_DELETE = "com.evmero.padtv.media.delete";

    private TvInputManager mTvInputManager;
    /**
     * -1 until onConnected opens the device. Compared with TVService.DVB_ATSC to choose closed
     * captions, the caption track list and rating handling.
     */
    private int mDvbMode = -1;
    /**
     * True from the moment switchAudio starts the stream until stopPlay. It makes stopPlay a no-op
     * when nothing plays, and a later switchAudio only change the audio track.
     */
    private boolean isPlay = false;
    /**
     * The most recently created session; every notification from the receiver, handler and client
     * callbacks goes to it.
     */
    private TifSessionImpl mSimpleSession;
    private DVBClient mDVBClient = null;

    /**
     * Tuner-side channel index read from the channel row's description; -1 when the row is
     * missing, which makes startPlay and switchAudio do nothing.
     */
    private int playIndex;

    /**
     * True while the tuner device is open. The receiver, onConnected and closeDevice set or clear
     * it; onTune refuses to tune while it is false.
     */
    private boolean mIsConnected;
    /**
     * Lets screen-on reopen the device only when screen-off closed it, not after a detach.
     */
    private boolean mClosedByScreenOff = false;
    /**
     * True while a permission dialog is pending. It blocks a second request and makes onTune
     * refuse until the permission broadcast clears it.
     */
    private boolean mIsShowPermission = false;

    /**
     * Only a non-null, valid surface is stored; startPlay and switchAudio need it before playing.
     */
    private Surface mSurface;

    /**
     * Non-null once a DVB subtitle has been started, so startSubtitle and startCC stop the view
     * before reconfiguring it.
     */
    private TVSubtitleView.DVBSubParams subp;

    public UsbTunerInputControl(Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");

        tunerPlayer = new GeniaHWPlayer();

        mDVBClient = new DVBClient(mContext);
        // May raise the permission dialog and set mIsShowPermission. In that case connecting is
        // left to the ACTION_USB_PERMISSION branch of DeviceReceiver, which connects only if
        // permission was granted.
        requestPermission();
        LogUtils.d(LogUtils.TAG, "UsbTunerInputControl--onCreate mIsShowPermission="+mIsShowPermission);

        if(!mIsShowPermission){
            mDVBClient.connect();
            mDVBClient.setEventListener(mEventListener);
        }
        // When the player reports onStartPlay, the session marks video available, ending the
        // buffering state that startPlay set.
        tunerPlayer.setPlayEventListener(new PlayEventListener() {
            @Override
            public void onSignal() {

            }

            @Override
            public void onSize(int videoWidth, int videoHeight, int pixelWidthHeightRatioNum, int pixelWidthHeightRatioDen) {

            }

            @Override
            public void onStartPlay() {
                mSimpleSession.notifyVideoAvailable();
            }
        });

        registerReceiver();
    }

    /**
     * Clears the flag before closing, so close_device is called at most once per successful open.
     */
    private void closeDevice() {
        if (mIsConnected) {
            mIsConnected = false;
            mDVBClient.close_device();
        }
    }

    /**
     * Releases the client connection and the broadcast receiver.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");

        mDVBClient.disconnect();
        if (mBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
    }

    @Override
    public TvInputService.Session onCreateSession(String inputId) {
        // Each call replaces mSimpleSession. Enabling the overlay lets the framework call
        // onCreateOverlayView, which binds the status views used by mHandler.
        LogUtils.d(LogUtils.TAG, "TvService.onCreateSession." + "inputId:" + inputId+"mContext="+(mContext==null));
        mSimpleSession = new TifSessionImpl(mContext);
        mSimpleSession.setOverlayViewEnabled(true);
        return mSimpleSession;
    }

    @Override
    public void showTime(String timeStr) {
        // Does nothing until the overlay view exists.
        if (time_txt!=null) {
            time_txt.setText(timeStr);
        }
    }

    /**
     * One receiver covers USB attach and detach, the permission result, screen on and off, and the
     * media-delete broadcast.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(ACTION_USB_PERMISSION);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(ACTION_MEDIA_DELETE);
        mBroadcastReceiver = new DeviceReceiver();
        mContext.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private class DeviceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "getAction=="+intent.getAction());
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager
                        .EXTRA_DEVICE);
                // Ignores devices that UsbDRV does not recognise as the tuner, and detaches while
                // already closed. Playback stops before the device closes, then the no-device view
                // shows.
                if (UsbDRV.checkTunerDevice(mContext, usbDevice)&&mIsConnected) {
                    stopPlay();
                    closeDevice();
                    mHandler.sendEmptyMessage(MSG_NO_DEVICE);
                }

            }else if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())){
                UsbDevice usbDevice = intent.getParcelableExtra(UsbManager
                        .EXTRA_DEVICE);
                // An attached tuner is opened only if permission is already held; no request is
                // made here. On success, MSG_DEVICE_NORMAL calls startPlay for the channel already
                // tuned.
                if(UsbDRV.checkTunerDevice(mContext, usbDevice)){
                    boolean hasPermission = ((UsbManager) mContext.getSystemService(Context
                            .USB_SERVICE)).hasPermission(usbDevice);
                    Log.d(TAG, "ACTION_USB_DEVICE_ATTACHED hasPermission" + hasPermission);
                    if (!hasPermission) {
                        return;
                    }
                    Log.d(TAG, "ACTION_USB_DEVICE_ATTACHED "+mIsConnected);
                    if (!mIsConnected) {
                        int state = mDVBClient.open_device();
                        Log.d(TAG, "ACTION_USB_DEVICE_ATTACHED "+state);
                        // 100: the device could not be opened
                        if (state != 100) {
                            mIsConnected = true;
                            mHandler.sendEmptyMessage(MSG_DEVICE_NORMAL);
                        }
                    }
                }
            }else if(ACTION_USB_PERMISSION.equals(intent.getAction())){
                Log.d(TAG, "ACTION_USB_PERMISSION");
                // The dialog is answered either way, so onTune no longer refuses for that reason.
                // If permission is denied nothing connects, and mIsConnected stays false.
                mIsShowPermission = false;
                boolean hasPermission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (hasPermission) {
                    mDVBClient.connect();
                    mDVBClient.setEventListener(mEventListener);
                }
                Log.d(TAG, "ACTION_USB_PERMISSION permission="+hasPermission);
            }else if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction())){
                Log.d(TAG, "screen off");
                // The screen going off stops playback and closes the device; screen on opens it
                // again.
                if(mIsConnected){
                    stopPlay();
                    mIsConnected = false;
                    mDVBClient.close_device();
                    mClosedByScreenOff = true;
                }

            }else if(Intent.ACTION_SCREEN_ON.equals(intent.getAction())){
                Log.d(TAG, "screen on");
                // Opened as at the service's connection: the tuned channel plays again, or no
                // device shows if the tuner was pulled out meanwhile.
                if(mClosedByScreenOff && !mIsConnected){
                    mEventListener.onConnected(mDVBClient);
                }
                // Cleared on every screen-on, so a later screen-on without a preceding screen-off
                // close opens nothing.
                mClosedByScreenOff = false;
            }else if(ACTION_MEDIA_DELETE.equals(intent.getAction())){
                // This broadcast is only logged.
                Log.d(TAG, "ACTION_MEDIA_DELETE name="+intent.getStringExtra("media_name"));
            }
        }
    }

    /**
     * A request is made only when UsbDRV finds a device without permission and no dialog is
     * already pending. The flag is set before the request, and its answer arrives as an
     * ACTION_USB_PERMISSION broadcast. With no device, or with permission already granted, the
     * flag stays false and onCreate connects at once.
     */
    private void requestPermission() {

        UsbDRV usbDrv = new UsbDRV(mContext);
        UsbDevice usbDevice = usbDrv.UsbDrv_getDevice();
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (usbDevice != null) {
            if (!usbManager.hasPermission(usbDevice)) {
                if(!mIsShowPermission){
                    mIsShowPermission = true;
                    usbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0));
                }
            }
        }

    }

    /**
     * Null-safe, so handler messages can arrive before the overlay exists. A view already in the
     * requested state is left untouched.
     */
    private void setVisibility(View view, int status) {
        if (view != null&&view.getVisibility() != status) {
            view.setVisibility(status);
        }
    }

    public class TifSessionImpl extends TvInputService.Session {
        public TifSessionImpl(Context context) {
            super(context);
            // The manager is kept for checkBlock's parental-control and rating checks.
            mTvInputManager = (TvInputManager) mContext.getSystemService(Context.TV_INPUT_SERVICE);
            LogUtils.d(LogUtils.TAG, "TifSessionImpl--TifSessionImpl ");
        }

        @Override
        public View onCreateOverlayView() {
            LogUtils.d(LogUtils.TAG, "TifSessionImpl--onCreateOverlayView ");
            // Inflates the overlay and stores its children in the outer fields that mHandler and
            // the subtitle methods use. A device not yet open shows the no-device view at once.
            View v = LayoutInflater.from(mContext).inflate(R.layout.overlay_view, null);
            audio_only = v.findViewById(R.id.audio_only);
            device_no_signal = v.findViewById(R.id.device_no_signal);
            device_no_device = v.findViewById(R.id.device_no_device);
            subtitleView = v.findViewById(R.id.tvsubtitleview);
            time_txt = v.findViewById(R.id.time_txt);

            TypeFaceUtils.setTypeFace(v,R.id.audio_only_txt);
            TypeFaceUtils.setTypeFace(v,R.id.device_no_signal_txt);
            TypeFaceUtils.setTypeFace(v,R.id.device_no_device_txt);
            if (!mIsConnected) {
                device_no_device.setVisibility(View.VISIBLE);
            }
            return v;
        }

        @Override
        public void setOverlayViewEnabled(boolean b) {
            LogUtils.d(LogUtils.TAG, "TifSessionImpl--setOverlayViewEnabled ");
            super.setOverlayViewEnabled(b);
        }

        @Override
        public void onRelease() {
            LogUtils.d(LogUtils.TAG, "TifSessionImpl--onRelease ");
            // Stops the stream but leaves the device open for the next session.
            stopPlay();
        }

        @Override
        public boolean onSetSurface(Surface surface) {
            LogUtils.d(LogUtils.TAG, "TifSessionImpl.onSetSurface surface=" + surface);
            // An invalid surface is refused and does not replace the stored one.
            if (surface == null || !surface.isValid()) {
                return false;
            }
            mSurface = surface;
            return true;
        }


        @Override
        public void onSetStreamVolume(float v) {
            LogUtils.d(LogUtils.TAG, "TifSessionImpl--onSetStreamVolume ");
        }

        @Override
        public void onSetCaptionEnabled(boolean enabled) {

        }

        @Override
        public boolean onTune(Uri channelUri) {
            LogUtils.d(LogUtils.TAG, "TifSessionImpl--onTune channelUri=" + channelUri);
            // Without an open device, or while the permission dialog is pending, the tune fails
            // and the video is marked unavailable with an unknown reason.
            if (!mIsConnected || mIsShowPermission) {
                mSimpleSession.notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
                return false;
            }
            // A pending EPG parse is cancelled so that only the one scheduled below runs for this
            // tune.
            mHandler.removeMessages(MSG_PARSE_EPG);
            // parseId must run before stopPlay and startPlay, since both read currentChannelId and
            // playIndex.
            parseId(channelUri);
            stopPlay();
            // A blocked rating skips startPlay. The session stays blocked until onUnblockContent
            // calls unblockPlay. Outside ATSC mode checkBlock always returns false.
            if (!checkBlock()) {
                startPlay();
            }
            // Hides any audio-only view left from the previous channel; the signal event sets it
            // again for the new one.
            mHandler.sendEmptyMessage(MSG_AUDIO_VIDEO);
            mHandler.sendEmptyMessageDelayed(MSG_PARSE_EPG, 5000);
            return true;
        }

        @Override
        public boolean onSelectTrack(int type, String trackId) {
            LogUtils.d(LogUtils.TAG, "TifSessionImpl--onSelectTrack type=" + type + ";trackId=" + trackId);
            if (type == TvTrackInfo.TYPE_AUDIO) {
                // Cancelling the 3-second fallback lets the chosen track start playback instead of
                // "0-0".
                mHandler.removeMessages(MSG_WAIT_PLAY_TIME_OUT);
                switchAudio(trackId);
                notifyTrackSelected(TvTrackInfo.TYPE_AUDIO, trackId);
            } else if (type == TvTrackInfo.TYPE_SUBTITLE) {
                LogUtils.d(LogUtils.TAG, "TifSessionImpl--onSelectTrack DVB_MODE="+mDvbMode);
                // A null id turns subtitles off. In ATSC mode any other id starts closed captions;
                // otherwise the id's index selects a DVB subtitle stream.
                if (trackId == null) {
                    stopSubtitle();
                } else if(mDvbMode == TVService.DVB_ATSC){
                    startCC();
                }else{
                    startSubtitle(trackId);
                }
                notifyTrackSelected(TvTrackInfo.TYPE_SUBTITLE, trackId);
            }

            boolean b = super.onSelectTrack(type, trackId);
            LogUtils.d(LogUtils.TAG, "TifSessionImpl--onSelectTrack b=" + b);
            return b;
        }

        @Override
        public void notifyContentBlocked(TvContentRating rating) {
            LogUtils.d(LogUtils.TAG, "TifSessionImpl--notifyContentBlocked ");
            // A null rating is ignored. Otherwise the framework is told the content is blocked and
            // the stream stops.
            if (rating != null) {
                LogUtils.d(LogUtils.TAG, "TifSessionImpl--notifyContentBlocked rating=" + rating);
                super.notifyContentBlocked(rating);
                stopPlay();
            }
        }

        @Override
        public void onUnblockContent(TvContentRating unblockedRating) {
            LogUtils.d(LogUtils.TAG, "TifSessionImpl--onUnblockContent ");
            // Playback resumes only for a non-null rating, through startPlay, so the stream waits
            // for an audio selection or the fallback again.
            if (unblockedRating != null) {
                LogUtils.d(LogUtils.TAG, "TifSessionImpl--onUnblockContent unblockedRating=" + unblockedRating);
                unblockPlay();
            }
        }

    }

    private void parseId(Uri channelUri) {
        // The last path segment of the Uri is parsed as a long and narrowed to int. The tuner
        // index is then looked up from that channel row.
        currentChannelId = (int) ContentUris.parseId(channelUri);
        playIndex = getPlayIndex(currentChannelId);
    }

    /**
     * Consumes every message it handles by returning true. MSG_DEVICE_NORMAL calls startPlay,
     * which returns early if no channel has been tuned or there is no surface.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PARSE_EPG:
                    parseEPG();
                    break;
                case MSG_WAIT_PLAY_TIME_OUT:
                    // No audio selection arrived within 3000 ms of startPlay, so the first audio
                    // track "0-0" starts the stream.
                    switchAudio("0-0");
                    break;
                case MSG_NO_SIGNAL:
                    // Marks the video available, ending the buffering state set by startPlay, so
                    // the overlay's no-signal view is what shows.
                    mSimpleSession.notifyVideoAvailable();
                    setVisibility(device_no_signal, View.VISIBLE);
                    break;
                case MSG_SIGNAL_NORMAL:
                    setVisibility(device_no_signal, View.GONE);
                    break;
                case MSG_NO_DEVICE:
                    setVisibility(device_no_device, View.VISIBLE);
                    setVisibility(audio_only, View.GONE);
                    break;
                case MSG_DEVICE_NORMAL:
                    startPlay();
                    setVisibility(device_no_device, View.GONE);
                    setVisibility(device_no_signal, View.GONE);
                    break;
                case MSG_AUDIO_ONLY:
                    setVisibility(audio_only, View.VISIBLE);
                    break;
                case MSG_AUDIO_VIDEO:
                    setVisibility(audio_only, View.GONE);
                    break;
            }
            return true;
        }
    });

    private DVBClient.OnEventListener mEventListener = new DVBClient.OnEventListener() {

        @Override
        public void onConnected(DVBClient dvbClient) {
            LogUtils.d(LogUtils.TAG, "UsbTunerInputControl--onConnected ");
            // 100: no tuner device could be opened
            if (mDVBClient.open_device() == 100) {
                mHandler.sendEmptyMessage(MSG_NO_DEVICE);
            } else {
                mIsConnected = true;
                // The mode is read only after a successful open. ATSC switches on closed
                // captions and US content ratings in place of DVB subtitles.
                mDvbMode = mDVBClient.getdvbInfo();
                LogUtils.d(LogUtils.TAG, "UsbTunerInputControl--onConnected DVB_MODE="+mDvbMode);
                mHandler.sendEmptyMessage(MSG_DEVICE_NORMAL);
            }
        }

        @Override
        public void onEvent(DVBClient dvbClient, DVBEvent event) {
            Log.i(TAG, "mEventListener=" + event.type);
            // MSG_FOUND_SIGNAL carries the signal state in value: 0 is no signal, 1 is signal
            // found and 5 is device lost.
            if (event.type == TVService.MSG_FOUND_SIGNAL) {
                Log.i(TAG, "MSG_FOUND_SIGNAL=" + event.value);
                switch (event.value) {
                    case 0:
                        mHandler.sendEmptyMessage(MSG_NO_SIGNAL);
                        break;
                    case 1:
                        mHandler.sendEmptyMessage(MSG_SIGNAL_NORMAL);
                        // Channel info is read for the tuned index; a video PID of 0 shows the
                        // audio-only view. The session is marked available in either case.
                        Bundle channelInfo = mDVBClient.get_channel_info(playIndex);
                        int videopid = channelInfo.getInt("Video_pid");
                        Log.i(TAG, "videopid==" + videopid);
                        if (videopid == 0) {//audio
                            mHandler.sendEmptyMessage(MSG_AUDIO_ONLY);
                        } else {
                            mHandler.sendEmptyMessage(MSG_AUDIO_VIDEO);
                        }
                        mSimpleSession.notifyVideoAvailable();
                        break;
                    case 5:
                        mHandler.sendEmptyMessage(MSG_NO_DEVICE);
                        break;
                }
            } else if (event.type == DVBEvent.EVENT_FOUND_EPG_WHEN_PARSE) {
                // The current programme's event has arrived, so its rating can now be checked.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkBlock();
                    }
                });
            }

        }
    };

    /**
     * Reads the channel row's description column as a decimal tuner index, for example "12" gives
     * 12. A missing row gives -1. A description that is not a number makes Integer.parseInt throw
     * NumberFormatException, which this method does not catch.
     */
    private int getPlayIndex(int id) {
        int playIndex = -1;
        Uri uri = ContentUris.withAppendedId(TvContract.Channels.CONTENT_URI, id);
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            String playIndexStr = cursor.getString(cursor.getColumnIndex(TvContract.Channels.COLUMN_DESCRIPTION));
            Log.i(TAG, "playNumber==" + playIndexStr);
            playIndex = Integer.parseInt(playIndexStr);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return playIndex;
    }

    /**
     * Does not start the stream. It marks the session as buffering, publishes tracks from channel
     * info and arms the 3000 ms fallback. For two audio languages the tracks are "0-0" and "0-1":
     * selecting "0-1" starts with index 1, and no selection within 3 s starts with "0-0".
     */
    private void startPlay() {
        Log.i(TAG, "startPlay");
        if (playIndex < 0 || mSurface == null) {
            return;
        }

        mSimpleSession.notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_BUFFERING);
        mSimpleSession.notifyTracksChanged(getAllTracksById());
        mHandler.sendEmptyMessageDelayed(MSG_WAIT_PLAY_TIME_OUT, 3000);
    }


    private void stopPlay() {
        LogUtils.d(LogUtils.TAG, "UsbTunerInputControl--stopPlay isPlay="+isPlay);
        // Returns at once unless switchAudio started a stream, so repeated calls are harmless.
        if (!isPlay) {
            Log.i(TAG, "isPlay false");
            return;
        }
        isPlay = false;
        stopSubtitle();

        // The player is handed the channel index the client reports as current, not playIndex,
        // before the surface and the client's stream are released.
        int lastPlayIndex = mDVBClient.getCurrentChannelIndex();
        tunerPlayer.changeChannel(0, 1, 0, lastPlayIndex);
        tunerPlayer.releaseSurface();
        mDVBClient.stopPlay();

        Log.i(TAG, "stopPlay mSurface black 11");
        // Locks on this instance while it paints the surface black, which replaces the last
        // decoded picture on screen.
        synchronized (this) {
            if (mSurface != null && mSurface.isValid()) {
                Canvas canvas = mSurface.lockCanvas(null);
                canvas.drawColor(Color.BLACK);
                mSurface.unlockCanvasAndPost(canvas);
            }
        }
        Log.i(TAG, "stopPlay end");
    }

    private void unblockPlay() {
        // Playback restarts before the framework is told the content is allowed.
        startPlay();
        mSimpleSession.notifyContentAllowed();
    }

    private void switchAudio(String trackId) {
        LogUtils.d(LogUtils.TAG, "UsbTunerInputControl--switchAudio trackId=" + trackId + " isPlay=" + isPlay);
        // Playback actually starts here, not in startPlay, and only once per tune: while isPlay is
        // true a second audio selection only hands the chosen track to the tuner, without
        // restarting the stream.
        if (isPlay) {
            mDVBClient.set_channel_audiolist(getIndexFromTrackId(trackId));
            return;
        }

        LogUtils.d(LogUtils.TAG, "UsbTunerInputControl--switchAudio playIndex=" + playIndex + " mSurface=" + mSurface);
        if (playIndex >= 0 && mSurface != null) {

            isPlay = true;

            LogUtils.d(LogUtils.TAG, "UsbTunerInputControl--switchAudio playIndex=" + playIndex);

            // The track id's index picks the tuner's audio list entry, for example "0-1" gives 1.
            // It is set before the surface is bound and the channel is changed, and the client's
            // startPlay runs last.
            int index = getIndexFromTrackId(trackId);
            mDVBClient.set_channel_audiolist(index);
            tunerPlayer.initSurface(mSurface);

            int countryIndex = SPreferencesUtils.getCountryIndex();
            LogUtils.d(LogUtils.TAG, "UsbTunerInputControl--switchAudio countryIndex=" + countryIndex);
            // Both branches change the channel the same way and differ only in the hard-decode
            // value. When the stored country index is 64 the value comes from the channel check
            // below; otherwise it comes from the user's decode preference.
            if (64 == countryIndex) {
                tunerPlayer.changeChannel(1, 1, isRadio(playIndex) ? 1 : 0, playIndex);
                if (isSpecialChannelWhichWeMustUseSH()) {
                    mDVBClient.setHardDecode(0);
                } else {
                    mDVBClient.setHardDecode(2);
                }
            } else {
                tunerPlayer.changeChannel(1, 1, isRadio(playIndex) ? 1 : 0, playIndex);
                mDVBClient.setHardDecode(SPreferencesUtils.isHWDecode() ? 2 : 0);
            }
            mDVBClient.startPlay(playIndex);
        }
        Log.i(TAG, "switchAudio end");
    }

    /**
     * True only when the stored country index is 64 and the channel frequency is 575143. The
     * service id is read but only logged.
     */
    private boolean isSpecialChannelWhichWeMustUseSH() {
        Bundle info = mDVBClient.get_channel_info(playIndex);
        int serviceId = info.getInt("ServiceId");
        int freq = info.getInt("freq");
        int countryIndex = SPreferencesUtils.getCountryIndex();
        LogUtils.d(LogUtils.TAG, "UsbTunerInputControl--isSpecialChannelWhichWeMustUseSH countryIndex=" + countryIndex + " freq=" + freq + " serviceId=" + serviceId);
        return 64 == countryIndex && 575143 == freq;
    }

    /**
     * Missing channel info counts as radio, and so does a video PID of 0; the result chooses the
     * changeChannel radio flag in switchAudio.
     */
    public boolean isRadio(int progNum) {
        Bundle bundle = mDVBClient.get_channel_info(progNum);
        if (bundle == null) {
            return true;
        }
        boolean isRadio = bundle.getInt("Video_pid") == 0;
        LogUtils.d(LogUtils.TAG, "TVControl--isRadio isRadio=" + isRadio);
        return isRadio;
    }

    private boolean checkBlock() {
        // Rating checks apply only in ATSC mode with parental controls on. A blocked rating stops
        // tuning from starting playback until onUnblockContent.
        if (mDvbMode == TVService.DVB_ATSC && mTvInputManager.isParentalControlsEnabled()) {
            Log.i(TAG, "isParentalControlsEnabled true");
            TvContentRating contentRating = getCurrentProgramRating();
            // A null rating, because no event covers the current time or the event has no main
            // rating, never blocks.
            if (contentRating != null && mTvInputManager.isRatingBlocked(contentRating)) {
                Log.i(TAG, "--mSimpleSession.notifyContentBlocked--");
                mSimpleSession.notifyContentBlocked(contentRating);
                return true;
            }
        }
        return false;
    }

    private void startSubtitle(String trackId) {
        Log.i(TAG, "startSubtitle");
        if (subp != null && subtitleView != null) {
            subtitleView.stop();
        }

        // Subtitle arrays are read for the client's current channel index. The track id's index,
        // for example "2-1" giving 1, picks the same slot in the PID, composition-page and
        // ancillary-page arrays.
        Bundle info = mDVBClient.get_channel_info(mDVBClient.getCurrentChannelIndex());
        int[] vsubPid = info.getIntArray("sub_pidArray");
        int[] vsubCpid = info.getIntArray("composition_page_idArray");
        int[] vsubApid = info.getIntArray("ancillary_page_idArray");

        int index = getIndexFromTrackId(trackId);
        // If any of the three arrays is missing, the method returns without starting subtitles;
        // the view has already been stopped if subp was set.
        if (vsubPid == null ||vsubCpid == null || vsubApid == null) {
            return;
        }

        subp = new TVSubtitleView.DVBSubParams(
                0,
                vsubPid[index],
                vsubCpid[index],
                vsubApid[index]);

        subtitleView.initView();
        subtitleView.setMargin(100, 100, 100, 0);
        subtitleView.setActive(true);
        subtitleView.setSubParams(subp);
        subtitleView.startSub();
        subtitleView.show();
    }

    private void stopSubtitle() {
        if (subtitleView != null) {
            subtitleView.stop();
        }
    }

    private void startCC() {
        Log.i(TAG, "startCC");
        if (subp != null && subtitleView != null) {
            subtitleView.stop();
        }
       // Fixed caption parameters, applied in the same sequence as startSubtitle but without
       // margins; subp is not updated.
       TVSubtitleView.DTVCCParams param=new TVSubtitleView.DTVCCParams(0,0,0,
                0, 0, 0,0, 0);

        subtitleView.initView();
        subtitleView.setActive(true);
        subtitleView.setSubParams(param);
        subtitleView.startSub();
        subtitleView.show();
    }

    private void parseEPG() {
        // A negative UTC time means the stream time is not known yet. Parsing is retried every
        // 5000 ms until a non-negative value arrives.
        int time = mDVBClient.epg_get_utc_time();
        if (time < 0) {
            mHandler.sendEmptyMessageDelayed(MSG_PARSE_EPG, 5000);
            return;
        }

        long startTime;
        long endTime;
        String title;
        String description;

        Bundle info = mDVBClient.get_channel_info(playIndex);
        int db_id = info.getInt("ServiceId");
        int i_ts_id = info.getInt("ts_id");

        LogUtils.d(LogUtils.TAG, "UsbTunerInputControl--parseEPG db_id=" + db_id + ";i_ts_id=" + i_ts_id);
        // Events are matched to the tuned channel by service id and transport-stream id and
        // visited in order of start time.
        Cursor cursor = mContext.getContentResolver().query(DVBDataProvider.TABLE_EVENT, null, "db_srv_id=" + db_id + " and db_ts_id=" + i_ts_id, null, "start ASC");
        if (cursor != null && cursor.getCount() > 0) {

            Log.d(TAG, "cursor=" + cursor.getCount());

            if (cursor.moveToFirst()) {
                do {

                    // Start and end columns hold seconds. Multiplying by 1000L does the arithmetic
                    // in long, because any value above about 2.1 million seconds would overflow
                    // int once converted to milliseconds.
                    startTime = 1000L * cursor.getInt(cursor.getColumnIndex("start"));
                    endTime = 1000L * cursor.getInt(cursor.getColumnIndex("end"));
                    title = cursor.getString(cursor.getColumnIndex("name"));
                    description = cursor.getString(cursor.getColumnIndex("ext_descr"));
                    String ratings = cursor.getString(cursor.getColumnIndex("rrt_ratings"));
                    Cursor programCursor = mContext.getContentResolver().query(TvContract.buildProgramsUriForChannel(currentChannelId, startTime + 1, endTime - 1), null, null, null, null);
                    // A program is inserted only when none exists for this channel over the
                    // event's time range, so parsing again adds no duplicates. The range is open,
                    // so a program that ends just as this event starts does not count.
                    if (programCursor != null && programCursor.getCount() == 0) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(TvContract.Programs.COLUMN_TITLE, title);
                        contentValues.put(TvContract.Programs.COLUMN_CHANNEL_ID, currentChannelId);
                        contentValues.put(TvContract.Programs.COLUMN_LONG_DESCRIPTION, description);
                        contentValues.put(TvContract.Programs.COLUMN_SHORT_DESCRIPTION, description);
                        contentValues.put(TvContract.Programs.COLUMN_START_TIME_UTC_MILLIS, startTime);
                        contentValues.put(TvContract.Programs.COLUMN_END_TIME_UTC_MILLIS, endTime);
                        // Ratings are stored only in ATSC mode, and only when the rating string
                        // yields a main rating.
                        if (mDvbMode == TVService.DVB_ATSC) {
                            TvContentRating contentRating = getTvContentRating(ratings);
                            if (contentRating != null) {
                                contentValues.put(TvContract.Programs.COLUMN_CONTENT_RATING, contentRating.flattenToString());
                            }
                        }
                        mContext.getContentResolver().insert(TvContract.Programs.CONTENT_URI, contentValues);

                        Log.d(TAG, "start=" + SimpleDateFormat.getTimeInstance(DateFormat.FULL).format(System.currentTimeMillis()));
                    }
                    if (programCursor != null) {
                        programCursor.close();
                    }
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

    }

    /**
     * Selects the event that covers the current stream time on the tuned channel. The order clause
     * "start limit 1" also caps the result at one row. With no such event the ratings string stays
     * null, and the result is null.
     */
    private TvContentRating getCurrentProgramRating() {
        Bundle info = mDVBClient.get_channel_info(playIndex);
        int db_id = info.getInt("ServiceId");
        int i_ts_id = info.getInt("ts_id");
        int time = mDVBClient.epg_get_utc_time();
        Cursor cursor = mContext.getContentResolver().query(DVBDataProvider.TABLE_EVENT, null, "db_srv_id=" + db_id + " and db_ts_id=" + i_ts_id + " and start<=" + time + " and end>=" + time, null, "start limit 1");
        String ratings = null;
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    ratings = cursor.getString(cursor.getColumnIndex("rrt_ratings"));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return getTvContentRating(ratings);
    }

    /**
     * Each comma-separated entry is "dimension ratingIndex value". A value of 1 adds a sub-rating,
     * any other value sets the main rating, and a later entry overwrites an earlier one. Entries
     * with fewer than three fields are skipped, and non-numeric fields throw. Without a main rating
     * the result is null.
     */
    private TvContentRating getTvContentRating(String ratings) {
        String rating = null;
        TvContentRating contentRating = null;
        if (ratings != null && ratings.length() != 0) {
            String[] rrtRatings = ratings.split(",");  //multiple ratings divided by,
            if (rrtRatings.length > 0) {
                List<String> listSubRatings = new ArrayList<String>();
                for (String aRatings : rrtRatings) {
                    String[] ratings_value = aRatings.split(" ");
                    if (ratings_value.length >= 3) {
                        int rrt_dimensions_index = Integer.parseInt(ratings_value[0]);
                        int rrt_ratings_index = Integer.parseInt(ratings_value[1]);
                        int rrt_rating_value = Integer.parseInt(ratings_value[2]);
                        // An entry whose dimension and rating index have no TVDimension is
                        // skipped. For "1 2 3" the main rating becomes "US_" plus the dimension's
                        // abbreviation for value 3.
                        TVDimension tvDimension = TVDimension.selectByIndex(mContext, rrt_dimensions_index, rrt_ratings_index);
                        if (tvDimension != null) {
                            if (rrt_rating_value == 1) {
                                String abbrev = tvDimension.getAbbrev(rrt_rating_value);
                                listSubRatings.add("US_TV_" + abbrev); //for the sub-rating
                            } else {
                                String abbrev1 = tvDimension.getAbbrev(rrt_rating_value);
                                rating = "US_" + abbrev1;         //for the current rating
                                Log.i(TAG, "TVrating==" + rating  + ";ratings=" + aRatings);
                            }
                        }
                    }
                }
                String[] subRatings = listSubRatings.toArray(new String[listSubRatings.size()]);
                // Ratings are always built in the US_TV system: "US_" before each main rating's
                // abbreviation (already TV_...), "US_TV_" before each sub-rating's.
                if (rating != null)
                    contentRating = TvContentRating.createRating("com.android.tv", "US_TV", rating, subRatings);
                Log.i(TAG, "contentRating=" + contentRating);
            }
        }
        return contentRating;
    }

    /**
     * Audio ids are "0-i" and subtitle ids "2-i", where i is the position in the language array,
     * which is the same position getIndexFromTrackId returns to switchAudio and startSubtitle. For
     * aud_langArray {"eng","fra"} the ids are "0-0" (eng) and "0-1" (fra).
     */
    private List<TvTrackInfo> getAllTracksById() {
        Bundle info = mDVBClient.get_channel_info(playIndex);
        String[] aud_langArray = info.getStringArray("aud_langArray");
        List<TvTrackInfo> tracks = new ArrayList<>();
        int index;
        if (aud_langArray != null && aud_langArray.length > 0) {
            for (index = 0; index < aud_langArray.length; index++) {
                TvTrackInfo.Builder builder = new TvTrackInfo.Builder(TvTrackInfo.TYPE_AUDIO, "0-" + index);
                builder.setLanguage(aud_langArray[index]);
                tracks.add(builder.build());
            }
        }
        if (mDvbMode == TVService.DVB_ATSC) {
            // In ATSC mode only the single caption track "CC1" is listed, whatever subtitle data
            // the channel has.
            TvTrackInfo.Builder builder = new TvTrackInfo.Builder(TvTrackInfo.TYPE_SUBTITLE, "2-" + 0);
            builder.setLanguage("CC1");
            tracks.add(builder.build());
        } else {
            String[] sub_langArray =  info.getStringArray("sub_langArray");
            if (sub_langArray != null && sub_langArray.length > 0) {
                for (index = 0; index < sub_langArray.length; index++) {
                    TvTrackInfo.Builder builder2 = new TvTrackInfo.Builder(TvTrackInfo.TYPE_SUBTITLE, "2-" + index);
                    builder2.setLanguage(sub_langArray[index]);
                    tracks.add(builder2.build());
                }
            }
        }
        return tracks;
    }

    /**
     * Returns the number after the first '-', for example "2-3" gives 3. A non-numeric part such
     * as "0-x" prints a stack trace and gives 0. Only NumberFormatException is caught, so an id
     * without '-' or a null id throws.
     */
    private static int getIndexFromTrackId(String trackId) {
        int index = 0;
        try {
            String[] strings = trackId.split("-");
            index = Integer.parseInt(strings[1]);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return index;
    }

}
