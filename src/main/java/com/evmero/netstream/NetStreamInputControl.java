/*
 * Connects a network tuner device to the Android TV input framework, playing its streams through a
 * hardware player and showing status overlays. onCreate builds an HTTP helper from the saved
 * device address and key, asks it for the channel list, sets up the player's event listener and
 * starts a background thread that polls the device every 2 seconds. Results from the helper, the
 * player and the poll all arrive as messages on one Handler, which switches overlay views and
 * dialogs. A tune looks up the channel's stored identifier, stops the current stream and starts
 * the new one. The overlay view fields stay null until the framework asks the session for its
 * overlay, and the volatile isReadStatus flag stops the poll when the input is destroyed or the
 * session released.
 */
package com.evmero.netstream;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.media.tv.TvInputManager;
import android.media.tv.TvInputService;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmero.common.SPreferencesUtils;
import com.evmero.common.TypeFaceUtils;
import com.evmero.dvbcodec.BasePlayer;
import com.evmero.dvbcodec.GeniaHWPlayer;
import com.evmero.dvbcodec.PlayEventListener;
import com.evmero.ftatif.BaseInputControl;
import com.evmero.ftatif.FTAApplicationp;
import com.evmero.ftatif.InputSetupActivity;
import com.evmero.tiftuner.R;

import java.io.IOException;

public class NetStreamInputControl extends BaseInputControl {
    private static final String TAG=NetStreamInputControl.class.getSimpleName();
    private NetHttpHelper httpHelper;
    private BasePlayer tunerPlayer;

    /**
     * Written on the main side and read by the polling thread, hence volatile; the poll loop runs
     * only while it is true.
     */
    private volatile boolean isReadStatus=false;
    /**
     * Counts consecutive failed status reads; a successful read resets it to 0.
     */
    private int device_failure=0;

    private TifSessionImpl mSimpleSession;
    /**
     * These stay null until onCreateOverlayView runs, so every use goes through a null check.
     */
    private LinearLayout audio_only,device_no_signal,device_no_device;
    private TextView time_txt;

    /**
     * Each show method returns early while its dialog is already showing, so repeated messages do
     * not stack dialogs.
     */
    private SureDialog chChangeDialog,chClearDialog,deviceScanDialog;

    /**
     * The tuned channel's description column value; null before the first tune, and empty if the
     * channel row was not found.
     */
    private String channelIdentifier;

    public NetStreamInputControl(Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        Log.i(TAG,"--onCreate---");
        // The helper is given the handler, so its replies come back as messages to handleMessage
        // below.
        httpHelper=new NetHttpHelper(handler,SPreferencesUtils.getNetDeviceIP(),
                SPreferencesUtils.getNetDeviceKey());
        httpHelper.setPrefs();
        // MSG_INIT_GET_CHANNELS tells the handler to compare the device list with the stored
        // channels. Rescans after a device scan use MSG_GET_CHANNELS, which skips that comparison.
        httpHelper.requestChannels(NetHttpHelper.MSG_INIT_GET_CHANNELS);
        tunerPlayer=new GeniaHWPlayer();
        tunerPlayer.setPlayEventListener(new PlayEventListener() {
            @Override
            public void onStartPlay() {
                mSimpleSession.notifyVideoAvailable();
            }

            @Override
            public void onSize(int w, int h, int den, int num) {
                Log.i(TAG,"w="+w+";h="+h);
                // A size of 0 by 0 is treated as a stream with no video track.
                if(w==0&&h==0) {
                    // radio channel
                    handler.sendEmptyMessage(NetHttpHelper.MSG_PLAY_AUDIO_ONLY);
                }
            }

            @Override
            public void onSignal() {
                Log.i(TAG,"onSignal==");
                // Posting a message instead of touching the view here keeps all view changes on
                // the handler's thread.
                handler.sendEmptyMessage(NetHttpHelper.MSG_SIGNAL_NORMAL);

                // show the no-signal view if no further signal arrives within 6 seconds
                handler.removeMessages(NetHttpHelper.MSG_SIGNAL_TIME_OUT);
                handler.sendEmptyMessageDelayed(NetHttpHelper.MSG_SIGNAL_TIME_OUT,6000);
            }
        });

        // poll the device status in the background
        readDeviceStatus();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG,"--onDestroy---");
        // Clearing the flag ends the poll loop after its current sleep, so at most about 2 seconds
        // later.
        isReadStatus=false;
        dismissChannelsChange();
        dismissCHClearDialog();
        dismissDeviceScanDialog();
        // The poll thread copies this field before use, so nulling it here cannot cause a failure
        // mid-call there.
        httpHelper=null;
    }

    @Override
    public TvInputService.Session onCreateSession(String inputId) {
        // Each new session replaces the previous one, and the player listener and view helpers
        // always act on the latest.
        mSimpleSession=new TifSessionImpl(mContext);
        // Enabling the overlay makes the framework call onCreateOverlayView, which fills the view
        // fields.
        mSimpleSession.setOverlayViewEnabled(true);
        return mSimpleSession;
    }

    @Override
    public void showTime(String timestr) {
        if(time_txt!=null) {
            time_txt.setText(timestr);
        }
    }

    /**
     * 由channelId获取播放的频道索引值
     *
     * @param id
     * @return
     */
    private String getPlayIndex(int id) {
        String playNumber ="";
        Uri uri = ContentUris.withAppendedId(TvContract.Channels.CONTENT_URI, id);
        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
        // moveToNext on a fresh cursor moves to the first row, so only the first match is read.
        if (cursor != null && cursor.moveToNext()) {
            playNumber = cursor.getString(cursor.getColumnIndex(TvContract.Channels.COLUMN_DESCRIPTION));
            Log.i(TAG,"playNumber=="+playNumber);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return playNumber;
    }

    private void parseId(Uri uri) {
        // parseId takes the trailing number of the channel URI, e.g. a URI ending in /42 gives 42,
        // narrowed to int for the lookup.
        channelIdentifier=getPlayIndex((int) ContentUris.parseId(uri));
    }
    private void startPlay() {
        Log.i(TAG,"--startPlay--");
        // If no signal event arrives within 10 seconds of starting, MSG_SIGNAL_TIME_OUT shows the
        // no-signal view. Any onSignal call replaces this with its own 6 second timeout.
        handler.sendEmptyMessageDelayed(NetHttpHelper.MSG_SIGNAL_TIME_OUT,10000);
        String playUrl=httpHelper.getPlayURL(channelIdentifier);
        // Marks video as buffering until the player's onStartPlay reports video available.
        mSimpleSession.notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_BUFFERING);

        try {
            tunerPlayer.setInputFile(playUrl);
            tunerPlayer.changeChannel(1,1,0,0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void stopPlay() {
        Log.i(TAG,"--stopPlay--");
        // Dropping the pending timeout keeps the no-signal view from appearing after this stream
        // is stopped.
        handler.removeMessages(NetHttpHelper.MSG_SIGNAL_TIME_OUT);
        hideNoSignalView();
        hideRadioView();
        try {
            tunerPlayer.setInputFile("");
        } catch (IOException e) {
            e.printStackTrace();
        }
        tunerPlayer.changeChannel(0,1,0,0);
    }
    private void readDeviceStatus() {
        // Guards against starting a second polling thread while one is already running.
        if(isReadStatus) {
            return;
        }
        isReadStatus=true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while(isReadStatus) {
                    // onDestroy can null the helper between the check and this call.
                    NetHttpHelper helper=httpHelper;
                    if(helper!=null) helper.readDeviceStatus();
                    try {
                        // With this 2 second interval, failed reads at 0, 2, 4, 6 and 8 seconds
                        // mean the no-device view first appears about 8 seconds after the first
                        // failure.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        // An interrupted sleep is only logged; the loop keeps going while the flag
                        // is true.
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private void showNoSignalView() {
        // Marks video available before showing the overlay, ending the buffering state set by
        // startPlay.
        mSimpleSession.notifyVideoAvailable();
        setVisibility(device_no_signal,View.VISIBLE);
    }
    private void hideNoSignalView() {
        setVisibility(device_no_signal,View.GONE);
    }

    /**
     * Handler(Callback) binds to the Looper of the thread that builds this object, so all messages
     * below run on that thread.
     */
    private Handler handler=new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case NetHttpHelper.MSG_PLAY_AUDIO_ONLY:
                    showRadioView();
                    break;
                case NetHttpHelper.MSG_SIGNAL_TIME_OUT: // no signal
                    showNoSignalView();
                    break;
                case NetHttpHelper.MSG_SIGNAL_NORMAL:
                    hideNoSignalView();
                    break;
                case NetHttpHelper.MSG_READ_DEVICE_FAILURE:
                    // Both device messages arrive from the status poll, which runs every 2 seconds.
                    // The no-device view appears only once more than three failures have been
                    // counted, so the fifth consecutive failure is the first to show it (counts 0
                    // to 3 pass silently). Brief network drops do not flash the overlay.
                    if(device_failure>3){
                        showNoDeviceView();
                    }
                    device_failure++;
                    break;
                case NetHttpHelper.MSG_READ_DEVICE_NORMAL:
                    // A counter above 3 means the no-device view was showing, so the stream was
                    // lost and playback of the tuned channel, if any, is restarted once the device
                    // answers again. Resetting the counter afterwards means only the first
                    // reachable reply after an outage calls startPlay.
                    if(device_failure>3&&channelIdentifier!=null){
                        startPlay();
                    }
                    device_failure=0;
                    hideNoDeviceView();
                    break;
                case NetHttpHelper.MSG_SCAN_PROGRESS: // device scan started
                    dismissChannelsChange();
                    dismissCHClearDialog();
                    showDeviceScanDialog(mContext.getString(R.string.net_scan_tip));
                    break;
                case NetHttpHelper.MSG_SCAN_END:
                    // The scan has finished, so the channel list is requested again and the retry
                    // counter is reset for MSG_GET_CHANNELS_FAILURE.
                    dismissDeviceScanDialog();
                    httpHelper.requestChannels(NetHttpHelper.MSG_GET_CHANNELS);
                    tryGetChannels=0;
                    break;
                case NetHttpHelper.MSG_GET_CHANNELS_FAILURE: // channel request failed, retry
                    // Up to 10 delayed retries are scheduled, one second apart. tryGetChannels
                    // keeps counting past the limit, so later failures schedule nothing until a
                    // finished scan (MSG_SCAN_END) resets it to 0.
                    if(tryGetChannels<10) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                httpHelper.requestChannels(NetHttpHelper.MSG_GET_CHANNELS);
                            }
                        },1000);
                    }
                    tryGetChannels++;
                    break;
                case NetHttpHelper.MSG_INIT_GET_CHANNELS: // compare device channels with the stored ones
                    // An empty channel list from the device prompts the user with the setup screen
                    // instead of comparing.
                    if(httpHelper.getChannels().size()==0) {
                        showChannelsClear(mContext.getString(R.string.net_channel_clear));
                    } else {
                        // Only counts are compared: 20 stored channels against 20 on the device
                        // shows no dialog even if the lists differ.
                        Uri uri = TvContract.buildChannelsUriForInput(FTAApplicationp.getInputId());
                        Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, null);
                        int channelCount;
                        if (cursor == null) {
                            channelCount=0;
                        } else {
                            channelCount=cursor.getCount();
                        }
                        if(channelCount!=httpHelper.getChannels().size()) {
                            showChannelsChange(mContext.getString(R.string.net_channel_change));
                        }

                        if(cursor!=null) {
                            cursor.close();
                        }
                    }
                    break;
            }
            // Returning false lets the Handler also run its own handleMessage, which does nothing
            // for a plain Handler.
            return false;
        }
    });
    /**
     * Inner, non-static session that reads and writes the outer class's player, views and flags.
     */
    public class TifSessionImpl extends TvInputService.Session {

        TifSessionImpl(Context context) {
            super(context);
        }

        @Override
        public View onCreateOverlayView() {
            Log.i(TAG,"onCreateOverlayView");
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Inflated without a parent; the framework places the returned view over the video.
            View overlayView=inflater.inflate(R.layout.overlay_view,null);

            audio_only= overlayView.findViewById(R.id.audio_only);
            device_no_signal= overlayView.findViewById(R.id.device_no_signal);
            device_no_device= overlayView.findViewById(R.id.device_no_device);
            // Stored in the outer fields so handler messages and showTime can change them later.
            time_txt= overlayView.findViewById(R.id.time_txt);

            ((TextView)overlayView.findViewById(R.id.device_no_device_txt)).setText(R.string.net_no_device_tip);
            ((TextView)overlayView.findViewById(R.id.device_no_signal_txt)).setText(R.string.net_no_signal);

            TypeFaceUtils.setTypeFace(overlayView,R.id.audio_only_txt);
            TypeFaceUtils.setTypeFace(overlayView,R.id.device_no_signal_txt);
            TypeFaceUtils.setTypeFace(overlayView,R.id.device_no_device_txt);

            return overlayView;
        }

        @Override
        public void onRelease() {
            Log.i(TAG,"onRelease");
            // Releasing the session also stops the device poll, which readDeviceStatus starts only
            // from onCreate.
            isReadStatus=false;
            stopPlay();
        }

        @Override
        public boolean onSetSurface(Surface surface) {
            Log.i(TAG,"TifSessionImpl.onSetSurface." + surface);
            // A null or invalid surface is rejected and the player keeps whatever surface it
            // already had.
            if (surface == null || !surface.isValid()) {
                return false;
            }

            tunerPlayer.initSurface(surface);
            return true;
        }

        @Override
        public void onSetStreamVolume(float v) {
            Log.i(TAG,"---onSetStreamVolume--");
        }

        @Override
        public boolean onTune(Uri uri) {
            Log.i(TAG,"---onTune--");

            // The identifier must be set before startPlay builds the URL; stopPlay runs first to
            // clear the old stream's timeout and overlays.
            parseId(uri);
            stopPlay();
            startPlay();
            return true;
        }

        @Override
        public void onSetCaptionEnabled(boolean enabled) {
            Log.i(TAG,"---onSetCaptionEnabled--");
        }

    } // end TifSessionImpl

    /**
     * Skips the call when the view is not yet inflated or already has the wanted visibility.
     */
    private void setVisibility(View view,int visibility){
        if(view!=null&&view.getVisibility()!=visibility) {
            view.setVisibility(visibility);
        }
    }

    private void showChannelsClear(String text) {
        if(chClearDialog!=null&&chClearDialog.isShowing()) {
            return;
        }

        chClearDialog=new SureDialog(text) {
            @Override
            public void onSetPositiveButton() {
                // Confirming the empty-list dialog opens the input setup screen.
                mContext.startActivity(new Intent(mContext, InputSetupActivity.class));
            }

        };
    }

    private void dismissCHClearDialog() {
        if(chClearDialog!=null&&chClearDialog.isShowing()) {
            chClearDialog.dismissDialog();
        }
    }

    private void showChannelsChange(String text) {
        if(chChangeDialog!=null&&chChangeDialog.isShowing()) {
            return;
        }
        chChangeDialog=new SureDialog(text) {
            @Override
            public void onSetPositiveButton() {
                // Confirming the change dialog hands the device's channel list to
                // httpHelper.insertTifChannel.
                httpHelper.insertTifChannel();
            }
        };
    }
    private void dismissChannelsChange(){
        if(chChangeDialog!=null&&chChangeDialog.isShowing()) {
            chChangeDialog.dismissDialog();
        }
    }

    private void showNoDeviceView() {
        // The poll runs from the input's start, so the device can be lost before any session.
        if (mSimpleSession != null)
            mSimpleSession.notifyVideoAvailable();
        setVisibility(device_no_device,View.VISIBLE);
    }
    private void hideNoDeviceView() {
        setVisibility(device_no_device,View.GONE);
    }

    private void showRadioView() {
        setVisibility(audio_only,View.VISIBLE);
    }
    private void hideRadioView() {
        setVisibility(audio_only,View.GONE);
    }
    /**
     * Number of channel-list retries since the last finished scan; compared against 10 in the
     * failure case.
     */
    private int tryGetChannels=0;
    private void showDeviceScanDialog(String text) {
        if(deviceScanDialog!=null&&deviceScanDialog.isShowing()) {
            return;
        }
        deviceScanDialog=new SureDialog(text) {
            @Override
            public void onSetPositiveButton() {
                // The scan dialog's positive button performs the same channel insert as the change
                // dialog.
                httpHelper.insertTifChannel();
            }

        };
    }
    private void dismissDeviceScanDialog(){
        if(deviceScanDialog!=null&&deviceScanDialog.isShowing()) {
            deviceScanDialog.dismissDialog();
        }
    }
}
