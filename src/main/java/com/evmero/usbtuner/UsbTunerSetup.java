/*
 * Runs the setup screen for a USB TV tuner. After the layout is inflated, initData loads the
 * country and frequency tables, creates a DVBClient, registers a broadcast receiver for USB and
 * screen events, and connects once no USB permission dialog is pending. Scan events from the
 * client reach mEventListener, which turns them into messages for mUpdateUIHandler; the handler
 * updates progress and channel counts, and when the scan ends it writes the channels into the TV
 * provider. Click and focus callbacks switch between the scan and settings panels, show the
 * country or frequency list, and toggle stored preferences. The flags isStartScan, mIsConnected
 * and mIsShowPermission link these paths, and initData must run before any click because it
 * creates mDVBClient and mArrayFreq.
 */
package com.evmero.usbtuner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Evtatro.tvservice.DVBClient;
import com.Evtatro.tvservice.DVBEvent;
import com.Evtatro.tvservice.TVService;
import com.Evtatro.util.UsbDRV;
import com.evmero.common.CountryAdapter;
import com.evmero.common.FreqAdapter;
import com.evmero.common.LogUtils;
import com.evmero.common.SPreferencesUtils;
import com.evmero.common.Utils;
import com.evmero.ftatif.BaseInputSetup;
import com.evmero.ftatif.DeviceListener;
import com.evmero.ftatif.FTAApplicationp;
import com.evmero.tiftuner.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One class serves as click, item-click and focus listener, and each callback branches on the view
 * id, so a new control needs a case in the matching switch.
 */
public class UsbTunerSetup extends BaseInputSetup implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnFocusChangeListener {

    private String TAG = UsbTunerSetup.class.getSimpleName();
    /**
     * Action of the PendingIntent given to UsbManager.requestPermission; the receiver listens for
     * the same string to learn the user's answer.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Registered with the receiver, but its branch only logs the media_name extra.
     */
    private static final String ACTION_MEDIA_DELETE = "com.evmero.padtv.media.delete";
    /**
     * Request code passed to PendingIntent.getBroadcast for the permission intent.
     */
    private static final int PERMISSIONS_REQUEST_TUNER = 1;
    private DeviceReceiver mBroadcastReceiver;
    private DeviceListener deviceListener;
    private Button setup1_scan_btn, setup1_setting_btn;
    private TextView contry_txt, startfreq_txt, TVChNum, RadiosChNum;
    private TextView information_text, progress_text, scan_button, select_tip;
    private TextView hardware_decode, boot_start, plugin_start, version_txt;
    private ImageView contry_img;
    private LinearLayout freq_select_layout, area_select_layout, start_freq_layout,
                         noDeviceImg;
    private RelativeLayout scan_column2_list_layout;
    private LinearLayout scan_column2_scan_layout;
    private ListView select_list;
    private View scanInclude, settingInclude;
    private ProgressBar mProgressBar;
    /**
     * isStartScan is true from the start of a scan until it is stopped or finished, and it blocks
     * the country and frequency lists meanwhile; mIsConnected is true only after open_device
     * succeeded and until close_device is called.
     */
    private boolean isStartScan, mIsConnected=false;
    /**
     * True while a permission dialog is outstanding; it keeps initData from connecting and stops
     * repeat requests, and the ACTION_USB_PERMISSION broadcast clears it.
     */
    private boolean mIsShowPermission = false;
    /**
     * Value from getdvbInfo, set on a successful open; insertTifChannel compares it with
     * TVService.DVB_ATSC to choose the channel numbering, and it stays -1 until a device opens.
     */
    private int mCurrentTunerType = -1;
    private CountryAdapter mAdapterCountry;
    /**
     * Frequency table of the current country; each map holds its value under "freq_item", read
     * both as text and as an Integer.
     */
    private ArrayList<HashMap<String, Object>> mArrayFreq;
    /**
     * country_index whose table is now in mArrayFreq; the starting -1 makes the first
     * updateFreqList call load a table.
     */
    private int mFreqIndex = -1;
    private AssetsUtil mAssetsUtil;

    /**
     * Message codes for mUpdateUIHandler; the gaps between values have no meaning in this class.
     */
    private static final int MSG_INIT_DATA = 5;
    private static final int MSG_UPDATE_SCAN = 6;
    private static final int MSG_NEW_CHANNEL = 7;
    private static final int MSG_SCAN_FINISHED = 8;
    private static final int MSG_NO_SIGNAL = 12;

    private DVBClient mDVBClient = null;
    /**
     * Created in the constructor on that thread's Looper, so client events posted here run their
     * view updates on that thread.
     */
    private Handler mUpdateUIHandler;

    /**
     * Forwards client events to mUpdateUIHandler instead of touching views itself; onConnected
     * does touch noDeviceImg directly.
     */
    private DVBClient.OnEventListener mEventListener = new DVBClient.OnEventListener() {

        @Override
        public void onEvent(DVBClient dvbclient, DVBEvent event) {
            switch(event.type) {
                case TVService.MSG_SCAN_PROGRESS:
                    // The message is "info;percent": for "A;42", info is "A" and progress is 42,
                    // which becomes an MSG_UPDATE_SCAN with arg1 42.
                    String[] strs = event.msg.split(";");
                    String info = strs[0];
                    int progress = Integer.valueOf(strs[1]);
                    Log.i(TAG, "percent==" + progress);
                    // Values up to 100 are progress; 101 or more marks the end of the scan and
                    // sends MSG_SCAN_FINISHED instead.
                    if(progress < 101) {
                        Message message = mUpdateUIHandler.obtainMessage(MSG_UPDATE_SCAN);
                        message.arg1 = progress;
                        message.obj = String.format(mContext.getString(R.string.start_scan_freq), info);
                        mUpdateUIHandler.sendMessage(message);
                    }else{
                        mUpdateUIHandler.sendEmptyMessage(MSG_SCAN_FINISHED);
                    }
                    break;
                // The channel value and text are forwarded, but the handler recounts every channel
                // from the client rather than reading them.
                case TVService.MSG_FOUND_CHANNEL:
                    Message m = mUpdateUIHandler.obtainMessage(MSG_NEW_CHANNEL);
                    m.arg1 = event.value;
                    m.obj = event.msg;
                    mUpdateUIHandler.sendMessage(m);
                    break;
                // The signal event is mapped to the local MSG_NO_SIGNAL, carrying the event value
                // in arg1.
                case TVService.MSG_FOUND_SIGNAL:
                    Message m2 = mUpdateUIHandler.obtainMessage(MSG_NO_SIGNAL);
                    m2.arg1 = event.value;
                    mUpdateUIHandler.sendMessage(m2);
                    break;
            }
        }

        @Override
        public void onConnected(DVBClient dvbclient) {
            // Called after connect(); a return of 100 shows the no-device panel and leaves
            // mIsConnected false, and any other value marks the tuner connected and records its
            // type.
            if(mDVBClient.open_device() == 100) {
                noDeviceImg.setVisibility(View.VISIBLE);
            }else{
                mIsConnected = true;
                mCurrentTunerType = mDVBClient.getdvbInfo();
                Log.i(TAG, "dvb mode:" + mCurrentTunerType);
            }
        }
    };
    /**
     * Tells which adapter select_list holds: true for countries, false for frequencies;
     * onItemClick and onFocusChange read it.
     */
    private boolean isAreaList = false;
    public UsbTunerSetup(Activity activity) {
        super(activity);
        // Handles every MSG_ code; MSG_INIT_DATA is posted by setRootView, and the others come
        // from mEventListener.
        mUpdateUIHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                String str;
                switch(msg.what) {
                    case MSG_INIT_DATA:
                        initData();
                        break;
                    case MSG_UPDATE_SCAN:
                        int percent = msg.arg1;
                        str = msg.obj.toString();
                        // Progress is drawn only once findView has bound the bar and only for 0 to
                        // 100, so an out-of-range percent is dropped.
                        if(mProgressBar != null && percent <= 100) {
                            mProgressBar.setProgress(percent);
                            information_text.setText(str);
                            // For percent 42 the label becomes "42" followed by the
                            // R.string.percent text.
                            str = percent + mContext.getResources().getString(R.string.percent);
                            progress_text.setText(str);
                        }
                        break;
                    case MSG_NEW_CHANNEL:
                        // Recounts the whole channel list on each found channel: a Video_pid of 0
                        // counts as radio and any other value as TV, so 5 channels with two zero
                        // PIDs show 3 TV and 2 radio.
                        int size = mDVBClient.getChannelSize();
                        int tvSize = 0, radioSize = 0;
                        for (int i = 0; i < size; i++) {
                            Bundle channelInfo = mDVBClient.get_channel_info(i);
                            int videoPid = channelInfo.getInt("Video_pid");
                            if(videoPid == 0x00) {
                                radioSize++;
                            }else{
                                tvSize++;
                            }
                        }
                        TVChNum.setText(
                                String.format(mContext.getString(R.string.tv), String.valueOf(tvSize)));
                        RadiosChNum.setText(
                                String.format(mContext.getString(R.string.radio), String.valueOf(radioSize)));
                        break;
                    case MSG_SCAN_FINISHED:
                        // save program
                        insertTifChannel();
                        mDVBClient.stopSeachChannel();
                        scan_button.setText(R.string.scan);
                        information_text.setVisibility(View.GONE);
                        isStartScan = false;
                        break;
                    case MSG_NO_SIGNAL:
                        Log.d(TAG, "MSG_NO_SIGNAL "+msg.arg1);
                        // Only arg1 equal to 0x05 shows the no-device panel; other values are just
                        // logged.
                        if(msg.arg1 == 0x05) {
                            noDeviceImg.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                // Returning false lets the Handler's own handleMessage run as well, and a plain
                // Handler does nothing there.
                return false;
            }
        });
    }

    @Override
    public void setRootView(LinearLayout root) {
        Log.d(TAG, "onCreate");
        View v = LayoutInflater.from(mContext).inflate(R.layout.setup_activity, null);
        root.addView(v);
        findView();
        Log.d(TAG, "onCreate2");
        mUpdateUIHandler.sendEmptyMessageDelayed(MSG_INIT_DATA, 100);
    }

    @Override
    public void onDestroy(){
        // mDVBClient is created only in initData. If the activity is destroyed before
        // MSG_INIT_DATA runs, it is still null here and the pending init is dropped.
        mUpdateUIHandler.removeMessages(MSG_INIT_DATA);
        if(mDVBClient != null) {
            mDVBClient.disconnect();
        }
        // The receiver is registered only in initData, so it is null if that never ran, and
        // unregistering is skipped.
        if(mBroadcastReceiver != null)
            mContext.unregisterReceiver(mBroadcastReceiver);
    }
    @Override
    public void onPause() {
    }
    @Override
    public void onResume() {
    }
    @Override
    public void onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK){
        	if(isStartScan){
        		mDVBClient.stopSeachChannel();
        	}
        	Utils.startTIFPlayer();
        	noDeviceImg.setVisibility(View.GONE);
        	mContext.finish();
        }
    }


	@Override
	public void setOnDeviceListener(DeviceListener listener) {
		deviceListener = listener;
	}

	@Override
	public void findDevice() {
		UsbDRV usbDRV = new UsbDRV(mContext);
		if(deviceListener != null) {
			deviceListener.onDevice(usbDRV.UsbDrv_getDevice() != null);
		}
	}

    /**
     * Uses mContext.findViewById, so it must run after setRootView has added the inflated layout;
     * it also hides both resolution rows and registers this class on every interactive view.
     */
    private void findView() {
        setup1_scan_btn = mContext.findViewById(R.id.setup1_scan_btn);
        setup1_setting_btn = mContext.findViewById(R.id.setup1_setting_btn);
        scanInclude = mContext.findViewById(R.id.scan_include);
        settingInclude = mContext.findViewById(R.id.setting_include);
        setup1_setting_btn.setOnFocusChangeListener(this);
        setup1_scan_btn.setOnFocusChangeListener(this);
        contry_txt = mContext.findViewById(R.id.contry_txt);
        startfreq_txt = mContext.findViewById(R.id.startfreq_txt);
        contry_img = mContext.findViewById(R.id.contry_img);
        scan_column2_list_layout = mContext.findViewById(R.id.scan_column2_list_layout);
        scan_column2_scan_layout = mContext.findViewById(R.id.scan_column2_scan_layout);
        LinearLayout area_layout = mContext.findViewById(R.id.area_layout);
        start_freq_layout = mContext.findViewById(R.id.start_freq_layout);
        select_tip = mContext.findViewById(R.id.select_tip);
        select_list = mContext.findViewById(R.id.select_area_list);
        noDeviceImg = mContext.findViewById(R.id.device_no_device);

        information_text = mContext.findViewById(R.id.information_text);
        progress_text = mContext.findViewById(R.id.progress_text);
        scan_button = mContext.findViewById(R.id.auto_button);
        TVChNum = mContext.findViewById(R.id.tv_scan_number);
        RadiosChNum = mContext.findViewById(R.id.radios_scan_number);
        mProgressBar = mContext.findViewById(R.id.ProgressBar);

        mContext.findViewById(R.id.resolution_layout).setVisibility(View.GONE);
        mContext.findViewById(R.id.setting_resolution_layout3).setVisibility(View.GONE);
        area_select_layout = mContext.findViewById(R.id.area_select_layout);
        freq_select_layout = mContext.findViewById(R.id.freq_select_layout);
        area_layout.setOnClickListener(this);

        start_freq_layout.setOnClickListener(this);
        scan_button.setOnClickListener(this);
        scan_button.setOnFocusChangeListener(this);
        area_layout.setOnFocusChangeListener(this);
        start_freq_layout.setOnFocusChangeListener(this);
        select_list.setOnItemClickListener(this);
        select_list.setOnFocusChangeListener(this);
        LinearLayout hardware_decode_layout = mContext.findViewById(R.id.setting_hardware_decode_layout);
        LinearLayout boot_start_layout = mContext.findViewById(R.id.setting_boot_start_layout);
        LinearLayout plugin_start_layout = mContext.findViewById(R.id.setting_plugin_start_layout);
        hardware_decode = mContext.findViewById(R.id.hardware_decode);
        boot_start = mContext.findViewById(R.id.boot_start);
        plugin_start = mContext.findViewById(R.id.plugin_start);
        version_txt = mContext.findViewById(R.id.version_txt);

        hardware_decode_layout.setOnClickListener(this);
        boot_start_layout.setOnClickListener(this);
        plugin_start_layout.setOnClickListener(this);
    }
    /**
     * The order matters: the assets and country list load first, then the client gets the saved
     * country, and updateFreqList fills mArrayFreq before the labels read from it.
     */
    private void initData() {
        String path = mContext.getFilesDir().getAbsolutePath();
        Log.d(TAG, "path=" + path);
        mAssetsUtil = new AssetsUtil(mContext, path);
        mAssetsUtil.initAssetsResource();
        mAssetsUtil.initCountryList();
        mDVBClient = new DVBClient(mContext);
        mDVBClient.setCountryIndex(SPreferencesUtils.getCountryIndex());
        updateFreqList();
        // The saved country index selects the row in the country list, and the saved frequency
        // index selects the row in mArrayFreq, so both must fall inside the loaded tables.
        HashMap<String, Object> item = mAssetsUtil.getCountryList().get(SPreferencesUtils.getCountryIndex());
        contry_img.setBackgroundResource((Integer)item.get("country_flag"));
        contry_txt.setText(item.get("country_name").toString());
        startfreq_txt.setText(mArrayFreq.get(SPreferencesUtils.getFreqIndex()).get("freq_item").toString());

        hardware_decode.setText(SPreferencesUtils.isHWDecode()?mContext.getString(R.string.on) : mContext.getString(R.string.off));
        boot_start.setText(SPreferencesUtils.isBootStart()?mContext.getString(R.string.on) : mContext.getString(R.string.off));
        plugin_start.setText(SPreferencesUtils.isPluginStart()?mContext.getString(R.string.on) : mContext.getString(R.string.off));
        version_txt.setText(FTAApplicationp.getVersionName());

        // The receiver is registered before the permission request, so the ACTION_USB_PERMISSION
        // answer can reach it.
        registerReceiver();
        requestPermission();
        Log.i(TAG, "mIsShowPermission==" + mIsShowPermission);
        // If a dialog was just shown, connect is left to the ACTION_USB_PERMISSION branch of
        // DeviceReceiver; otherwise the client connects here.
        if(!mIsShowPermission) {
            mDVBClient.connect();
            mDVBClient.setEventListener(mEventListener);
        }
        setup1_scan_btn.setBackgroundResource(R.drawable.setup1);
    }
    /**
     * Asks only when a device is present, lacks permission and no dialog is already pending; with
     * no device or permission already granted, mIsShowPermission stays false and initData connects
     * at once.
     */
    private void requestPermission() {
        UsbDRV usbDRV = new UsbDRV(mContext);
        UsbDevice usbDevice = usbDRV.UsbDrv_getDevice();
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        Log.i(TAG, "device==" + (usbDevice==null));
        if(usbDevice != null) {
            if(!usbManager.hasPermission(usbDevice)) {
                if(!mIsShowPermission) {
                    Log.i(TAG, "device PendingIntent==");
                    mIsShowPermission = true;
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, PERMISSIONS_REQUEST_TUNER, new Intent(ACTION_USB_PERMISSION), 0);

                    usbManager.requestPermission(usbDevice, permissionIntent);
                }
            }
        }
    }
    /**
     * One receiver handles USB attach and detach, the permission answer, screen on and off, and
     * the media action; onDestroy unregisters it.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(ACTION_MEDIA_DELETE);
        mBroadcastReceiver = new DeviceReceiver();
        mContext.registerReceiver(mBroadcastReceiver, filter);
    }
    /**
     * Runs on the thread that registerReceiver dispatches to, and shares mIsConnected and
     * mDVBClient with the listener and handler paths.
     */
    private class DeviceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice usbDevice;
            Log.d(TAG, "getAction==" + intent.getAction());
            // A detached tuner shows the no-device panel, and is closed if it was connected.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (UsbDRV.checkTunerDevice(mContext, usbDevice)) {
                    if(mIsConnected) {
                        mIsConnected = false;
                        mDVBClient.close_device();
                    }
                    noDeviceImg.setVisibility(View.VISIBLE);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (UsbDRV.checkTunerDevice(mContext, usbDevice)) {
                    UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
                    boolean hasPermission = usbManager.hasPermission(usbDevice);
                    Log.d(TAG, "ACTION_USB_DEVICE_ATTACHED hasPermission" + hasPermission);
                    if (!hasPermission) {
                        return;
                    }

                    Log.d(TAG, "ACTION_USB_DEVICE_ATTACHED " + mIsConnected);
                    // 100: the device could not be opened, as in onConnected
                    if (!mIsConnected && mDVBClient.open_device() != 100) {
                        mIsConnected = true;
                        mCurrentTunerType = mDVBClient.getdvbInfo();
                        noDeviceImg.setVisibility(View.GONE);
                    }
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(intent.getAction())) {
                Log.d(TAG, "ACTION_USB_ACCESSORY_ATTACHED");
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(intent.getAction())) {
                Log.d(TAG, "ACTION_USB_ACCESSORY_DETACHED");
            } else if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                Log.d(TAG, "ACTION_USB_PERMISSION");
                mIsShowPermission = false;
                boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (permission) {
                    mDVBClient.connect();
                    mDVBClient.setEventListener(mEventListener);
                }
                Log.d(TAG, "ACTION_USB_PERMISSION permission=" + permission);
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                Log.d(TAG, "screen off");
                if(mIsConnected) {
                    mIsConnected = false;
                    mDVBClient.close_device();
                }
                mContext.finish();
            } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                Log.d(TAG, "screen on");
            } else if (ACTION_MEDIA_DELETE.equals(intent.getAction())) {
                Log.d(TAG, "ACTION_MEDIA_DELETE name=" + intent.getStringExtra("media_name"));
            }
        }
    }

    /**
     * Maps the saved country to its country_index, then takes the first frequency entry whose
     * freq_index matches; for example, index 3 with mFreqIndex already 3 returns at once, and if
     * no entry matches, mArrayFreq and mFreqIndex stay unchanged.
     */
    private void updateFreqList() {
        int index = (Integer)mAssetsUtil.getCountryList().get(SPreferencesUtils.getCountryIndex()).get("country_index");
        Log.d(TAG, ",index=" + index + ",mFreqIndex=" + mFreqIndex);
        if(index == mFreqIndex) return;
        for(HashMap<String, Object> item : mAssetsUtil.getFreqList()) {
            int ix = (Integer)item.get("freq_index");
            if(index == ix) {
                mFreqIndex = index;
                mArrayFreq = (ArrayList<HashMap<String, Object>>)item.get("freq_list");
                break;
            }
        }
    }


    /**
     * Channels are matched to existing provider rows by display number. A matching row is updated
     * and any other number is inserted. Rows whose numbers were not found in this scan are
     * deleted, since their description holds an index of the earlier scan.
     */
    private void insertTifChannel() {
        Map<String, Uri> chs = getLocalChannelList();
        int count = mDVBClient.getChannelSize();
        LogUtils.d(LogUtils.TAG, "UsbTunerSetup--insertTifChannel size=" + count +
                " localChannelList.size=" + chs.size());
        // With zero channels nothing is written and no stale row is deleted, so an empty scan
        // leaves the provider as it was.
        if(count > 0) {
            Set<String> found = new HashSet<String>();
            for (int i = 0; i < count; i++) {
                ContentValues values = new ContentValues();
                values.put(TvContract.Channels.COLUMN_INPUT_ID, FTAApplicationp.getInputId());
                String proNo;
                // ATSC channels are numbered major-minor
                if (mCurrentTunerType == TVService.DVB_ATSC) {
                    Bundle bundle = mDVBClient.get_channel_info(i);
                    int major = bundle.getInt("major", 0);
                    int minor = bundle.getInt("minor", 0);
                    proNo = major + "-" + minor;
                } else {
                    // Non-ATSC channels are numbered by scan position, so index 0 becomes "1" and
                    // index 4 becomes "5".
                    proNo = String.valueOf(i + 1);
                }
                LogUtils.d(LogUtils.TAG, "UsbTunerSetup--insertTifChannel proNo=" + proNo);
                found.add(proNo);
                values.put(TvContract.Channels.COLUMN_DISPLAY_NUMBER, proNo);
                values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, mDVBClient.getChannelName(i));
                // The description holds the client's channel index i, linking the provider row to
                // its position in this scan.
                values.put(TvContract.Channels.COLUMN_DESCRIPTION, i);
                if(chs.containsKey(proNo)) {
                    Uri uri = chs.get(proNo);
                    int rows = mContext.getContentResolver().update(uri, values, null, null);
                    LogUtils.d(LogUtils.TAG, "UsbTunerSetup--insertTifChannel update=" + rows);
                }else{
                    Uri resultUri = mContext.getContentResolver().insert(TvContract.Channels.CONTENT_URI, values);
                    LogUtils.d(LogUtils.TAG, "UsbTunerSetup--insertTifChannel resultUri=" + resultUri);
                }
            }
            // After all inserts and updates, every earlier number not in found is deleted by its
            // channel URI.
            for (Map.Entry<String, Uri> ch : chs.entrySet()) {
                if (!found.contains(ch.getKey()))
                    mContext.getContentResolver().delete(ch.getValue(), null, null);
            }
        }
    }
    /**
     * Maps display numbers to channel URIs for this input; if two rows share a number, the later
     * one overwrites the earlier, and on any exception the map built so far is returned.
     */
    private Map<String, Uri> getLocalChannelList() {
        Map<String, Uri> chs = new HashMap<String, Uri>();
        Cursor cursor = null;
        try {
            String projection[] = {TvContract.Channels._ID, TvContract.Channels.COLUMN_DISPLAY_NUMBER};
            cursor = mContext.getContentResolver().query(
                    TvContract.buildChannelsUriForInput(FTAApplicationp.getInputId()),
                    projection, null, null, null);
            while (cursor.moveToNext()) {
                String number = cursor.getString(cursor.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NUMBER));
                int id = cursor.getColumnIndex(TvContract.Channels._ID);
                LogUtils.d(LogUtils.TAG, "UsbTunerSetup--getLocalChannelList columnIndex=" + id);
                chs.put(number, TvContract.buildChannelUri(cursor.getLong(id)));
            }
        } catch (Exception e) {
            LogUtils.e(LogUtils.TAG, "UsbTunerSetup--getLocalChannelList ", e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return chs;
    }



    /**
     * Country and frequency clicks are ignored during a scan; the auto button toggles the scan,
     * and the three settings rows flip their stored preference and label.
     */
    @Override
    public void onClick(View v) {
        int index = 0;
        switch(v.getId()) {
            case R.id.area_layout:
                if(!isStartScan) {
                    // The country adapter is built once and reused, since the country list does
                    // not change after initData.
                    if(mAdapterCountry == null) {
                        mAdapterCountry = new CountryAdapter(mContext, mAssetsUtil.getCountryList(),
                                R.layout.country_item, new String[]{"country_flag", "country_name"},
                                new int[]{R.id.image_country, R.id.text_country});
                    }
                    select_list.setAdapter(mAdapterCountry);
                    select_list.setVisibility(View.VISIBLE);
                    select_tip.setVisibility(View.GONE);
                    isAreaList = true;
                    select_list.requestFocus();
                    index = SPreferencesUtils.getCountryIndex();
                    select_list.setSelection(index);
                }
                break;
            case R.id.start_freq_layout:
                if(!isStartScan) {
                    // The frequency adapter is rebuilt on each click because mArrayFreq changes
                    // when another country is chosen.
                    FreqAdapter adapterFreq = new FreqAdapter(mContext, mArrayFreq, R.layout.freq_item,
                                    new String[]{"freq_item"}, new int[]{R.id.text_freq});
                    select_list.setAdapter(adapterFreq);
                    select_list.setVisibility(View.VISIBLE);
                    select_tip.setVisibility(View.GONE);
                    isAreaList = false;
                    select_list.requestFocus();
                    index = SPreferencesUtils.getFreqIndex();
                    select_list.setSelection(index);
                }
                break;
            case R.id.auto_button:
                if(isStartScan) {
                    mDVBClient.stopSeachChannel();
                    mProgressBar.setProgress(0);
                    information_text.setText("");
                    scan_button.setText(R.string.scan);
                    information_text.setVisibility(View.GONE);
                }else{
                    mDVBClient.stopPlay();
                    // The scan covers the saved start entry through the last entry of the table;
                    // with saved index 2, freqStart is entry 2's freq_item and freqEnd is the
                    // final entry's.
                    int freqStart = (Integer)mArrayFreq.get(SPreferencesUtils.getFreqIndex()).get("freq_item");
                    int freqEnd = (Integer)mArrayFreq.get(mArrayFreq.size() - 1).get("freq_item");
                    mDVBClient.scan_transponder(freqStart, freqEnd, 0, 0);
                    LogUtils.d(LogUtils.TAG, "UsbTunerSetup--onClick freqStart=" + freqStart + " freqEnd=" + freqEnd);
                    scan_button.setText(R.string.stopscan);
                    TVChNum.setText(String.format(mContext.getString(R.string.tv), String.valueOf(0)));
                    RadiosChNum.setText(String.format(mContext.getString(R.string.radio), String.valueOf(0)));
                    information_text.setVisibility(View.VISIBLE);
                }
                // Flipped after both branches, so a click during a scan stops it and the next
                // click starts a new one.
                isStartScan = !isStartScan;
                break;
            case R.id.setting_hardware_decode_layout:
                // Each settings row inverts its stored boolean and shows on or off to match.
                boolean enabled = !SPreferencesUtils.isHWDecode();
                SPreferencesUtils.setHWDecode(enabled);
                hardware_decode.setText(enabled?mContext.getString(R.string.on) : mContext.getString(R.string.off));
                break;
            case R.id.setting_boot_start_layout:
                enabled = !SPreferencesUtils.isBootStart();
                SPreferencesUtils.setBootStart(enabled);
                boot_start.setText(enabled?mContext.getString(R.string.on) : mContext.getString(R.string.off));
                break;
            case R.id.setting_plugin_start_layout:
                enabled = !SPreferencesUtils.isPluginStart();
                SPreferencesUtils.setPluginStart(enabled);
                plugin_start.setText(enabled?mContext.getString(R.string.on) : mContext.getString(R.string.off));
                break;

        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus){
            switch(v.getId()){
                case R.id.area_layout:
                    if(!isStartScan){
                        select_tip.setText(mContext.getString(R.string.area_tip));
                        select_tip.setVisibility(View.VISIBLE);
                        select_list.setVisibility(View.GONE);
                        scan_column2_scan_layout.setVisibility(View.GONE);
                        scan_column2_list_layout.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.start_freq_layout:
                    if(!isStartScan){
                        select_tip.setText(mContext.getString(R.string.frequency_tip));
                        select_tip.setVisibility(View.VISIBLE);
                        select_list.setVisibility(View.GONE);
                        scan_column2_scan_layout.setVisibility(View.GONE);
                        scan_column2_list_layout.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.setup1_scan_btn:
                    setup1_scan_btn.setBackgroundResource(R.drawable.setup1);
                    setup1_setting_btn.setBackgroundResource(R.drawable.transparent);
                    scanInclude.setVisibility(View.VISIBLE);
                    settingInclude.setVisibility(View.GONE);
                    setup1_scan_btn.getPaint().setFakeBoldText(true);
                    break;
                case R.id.setup1_setting_btn:
                    setup1_scan_btn.setBackgroundResource(R.drawable.transparent);
                    setup1_setting_btn.setBackgroundResource(R.drawable.setup1);
                    scanInclude.setVisibility(View.GONE);
                    settingInclude.setVisibility(View.VISIBLE);
                    setup1_setting_btn.getPaint().setFakeBoldText(true);
                    break;
                case R.id.auto_button:
                    scan_column2_scan_layout.setVisibility(View.VISIBLE);
                    scan_column2_list_layout.setVisibility(View.GONE);
                    break;
                // Highlights the area or frequency box, whichever list select_list shows; losing
                // focus clears both.
                case R.id.select_area_list:
                    if(isAreaList) {
                        area_select_layout.setBackgroundResource(R.drawable.area_select_bg);
                    }else{
                        freq_select_layout.setBackgroundResource(R.drawable.area_select_bg);
                    }
                    break;
            }
        }else{
            switch(v.getId()){
                case R.id.setup1_scan_btn:
                    setup1_scan_btn.getPaint().setFakeBoldText(false);
                    break;
                case R.id.setup1_setting_btn:
                    setup1_setting_btn.getPaint().setFakeBoldText(false);
                    break;
                case R.id.select_area_list:
                    area_select_layout.setBackgroundResource(R.drawable.transparent);
                    freq_select_layout.setBackgroundResource(R.drawable.transparent);
                    break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Choosing a country stores the index, reloads the frequency list, and labels the start
        // frequency with its first entry; setCountryIndex resets the saved frequency index to
        // that entry. Focus then moves to the frequency row.
        if(isAreaList) {
            mDVBClient.setCountryIndex(position);
            SPreferencesUtils.setCountryIndex(position);
            updateFreqList();
            startfreq_txt.setText(mArrayFreq.get(0).get("freq_item").toString());
            contry_img.setBackgroundResource((Integer)mAssetsUtil.getCountryList().get(position).get("country_flag"));
            contry_txt.setText(mAssetsUtil.getCountryList().get(position).get("country_name").toString());
            start_freq_layout.requestFocus();
        }else{
            // A frequency choice saves its position, relabels the start frequency, and moves focus
            // to the scan button.
            SPreferencesUtils.setFreqIndex(position);
            startfreq_txt.setText(mArrayFreq.get(position).get("freq_item").toString());
            scan_button.requestFocus();
        }
    }
}
