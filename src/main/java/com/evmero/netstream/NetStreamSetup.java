/*
 * Runs the setup screen for a network tuner: it finds the device, then shows a country list, scan
 * controls and settings. findDevice starts a PlexDiscovery whose callback saves the device IP and
 * key and creates httpHelper, passing in this class's handler. setRootView must come after that;
 * it inflates the layout, wires the views, asks for the country and channel lists, and starts a
 * thread that polls device status. Messages coded with NetHttpHelper constants reach the handler,
 * which updates the progress bar and labels. isStartScan is shared by onClick, onKeyDown and the
 * handler, and it decides whether the scan button starts or stops a scan.
 */
package com.evmero.netstream;

import android.app.Activity;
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
import android.widget.Toast;

import com.evmero.common.CountryAdapter;
import com.evmero.common.FreqAdapter;
import com.evmero.common.SPreferencesUtils;
import com.evmero.common.Utils;
import com.evmero.ftatif.BaseInputSetup;
import com.evmero.ftatif.DeviceListener;
import com.evmero.ftatif.FTAApplicationp;
import com.evmero.tiftuner.R;

import java.util.ArrayList;
import java.util.HashMap;

public class NetStreamSetup extends BaseInputSetup implements View.OnClickListener ,AdapterView.OnItemClickListener,
                                                              View.OnFocusChangeListener{
    private static final String TAG = NetStreamSetup.class.getSimpleName();
    private TextView informationFreq;
    private ProgressBar mProgressBar;
    private TextView TVChNum,progress_text;
    private TextView scan_button;
    private LinearLayout resolution_layout;
    private TextView resolution_txt;
    /**
     * Null until a discovery reply supplies both an IP and a key. Every later method uses it
     * without a null check.
     */
    private NetHttpHelper httpHelper;

    private RelativeLayout scan_column2_list_layout;
    private LinearLayout scan_column2_scan_layout;

    private Button setup1_scan_btn,setup1_setting_btn;
    private View scanInclude,settingInclude;

    private TextView  contry_txt,select_tip;
    private ImageView contry_img;
    private ListView select_list,resolution_listview;
    private LinearLayout setting_hardware_decode_layout,setting_boot_start_layout;
    private TextView version_txt, hardware_decode, boot_start;
    private RelativeLayout setting_layout3, setting_resolution_layout3;
    /**
     * Set when a scan starts and on each progress message. Cleared on manual stop, start failure
     * and scan end.
     */
    private boolean isStartScan = false;
    /**
     * Volatile because the polling thread reads it while onDestroy writes it on the UI thread.
     */
    private volatile boolean isReadStatus = false;
    /**
     * Counts MSG_GET_CHANNELS_FAILURE retries. It is reset to 0 whenever a fresh channel request
     * follows a scan stop or a scan end.
     */
    private int tryGetChannels = 0;

    private DeviceListener deviceListener;

    public NetStreamSetup(Activity context) {
        super(context);
    }

    @Override
    public void findDevice() {
        // Constructing the anonymous PlexDiscovery starts its network sweep and timeout. No
        // reference to it is kept. If several devices reply with a key, this callback runs once
        // per reply, and each run replaces the stored IP, key and httpHelper.
        new PlexDiscovery() {
            @Override
            public  void  onPlexFoundDevice(String ip, String key) {
                // The discovery timeout calls with both values null, so nothing is stored and any
                // earlier httpHelper stays.
                if(ip!=null && key!= null) {
                    SPreferencesUtils.setNetDeviceIP(ip);
                    SPreferencesUtils.setNetDeviceKey(key);
                    httpHelper = new NetHttpHelper(handler, ip, key);
                }
                // The listener gets true only when an IP was found. It must be registered before
                // discovery reports, or the result is dropped.
                if(deviceListener != null)
                    deviceListener.onDevice(ip != null);
            }
        };
    }

    @Override
    public void setOnDeviceListener(DeviceListener deviceListener) {
          this.deviceListener = deviceListener;
    }

    @Override
    public void setRootView(LinearLayout layout) {
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.setup_activity, null);
        // The inflated tree is attached first so that findView can locate its views through
        // mContext.
        layout.addView(rootView);
        // findView must come before initData, because initData writes into the views that findView
        // looks up.
        findView();
        initData();
        // httpHelper must already be set by findDevice. Its country reply arrives as
        // MSG_UPDATE_COUNTRY.
        httpHelper.requestCountry();
        // The polling thread starts last, after httpHelper has been used successfully on this
        // thread.
        readDeviceStatus();
    }

    @Override
    public void onResume() {
        Log.i(TAG,"--onResume--");
    }

    @Override
    public void onPause() {
        Log.i(TAG,"--onPause--");
    }

    @Override
    public void onDestroy() {
        Log.i(TAG,"--onDestroy--");
        // The polling loop checks this flag only between sleeps, so it can still make one more
        // status request up to 2 s after this call.
        isReadStatus = false;
    }

    @Override
    public void onKeyDown(int keyCode, KeyEvent event) {
        // Only Back is handled. It stops a running scan, starts the TIF player and closes the
        // activity. Other keys do nothing here.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (isStartScan)
                    httpHelper.stopScan();
                Utils.startTIFPlayer();
                mContext.finish();
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.auto_button:
                // A second press on the scan button while a scan runs takes this stop branch.
                if (isStartScan) {
                    httpHelper.stopScan();
                    isStartScan = false;
                    mProgressBar.setProgress(0);
                    scan_button.setText(R.string.scan);
                    // After a manual stop, the channel list found so far is fetched, and the retry
                    // counter for MSG_GET_CHANNELS_FAILURE is reset.
                    httpHelper.requestChannels(NetHttpHelper.MSG_GET_CHANNELS);
                    tryGetChannels = 0;
                } else {
                    // When the device reports it is busy, a toast is shown and no scan state
                    // changes.
                    if (!httpHelper.isAvailable()) {
                        Toast.makeText(mContext, mContext.getString(R.string.device_occupied), Toast.LENGTH_LONG).show();
                        return;
                    }
                    progress_text.setText("0%");
                    scan_button.setText(R.string.stopscan);
                    int index = SPreferencesUtils.getCountryIndex();
                    // As in setDefaultCountry, a stored index past the device's list means entry
                    // 0. country_index is the device's own id, which can differ from the list
                    // position.
                    if(index >= httpHelper.getCountry().size())
                        index = 0;
                    // country_index is stored as an Object, so it is turned into a string and
                    // parsed. For example, a stored index of 5 with 3 countries becomes 0, and cid
                    // is parsed from entry 0.
                    int cid = Integer.parseInt(httpHelper.getCountry().get(index).get("country_index").toString());
                    httpHelper.startScan(cid);
                    // Set right away, before any progress message arrives, so an immediate second
                    // press stops the scan.
                    isStartScan = true;
                    TVChNum.setText(String.format(mContext.getString(R.string.tv), "0"));
                }
                break;
            case R.id.setting_hardware_decode_layout:
                // Each toggle reads the stored flag, flips it, saves it and shows the new value.
                // The label therefore always mirrors the preference.
                boolean isHD = !SPreferencesUtils.isHWDecode();
                SPreferencesUtils.setHWDecode(isHD);
                hardware_decode.setText(isHD ? mContext.getString(R.string.on) : mContext.getString(R.string.off));
                break;
            case R.id.setting_boot_start_layout:
                boolean isBoot = !SPreferencesUtils.isBootStart();
                SPreferencesUtils.setBootStart(isBoot);
                boot_start.setText(isBoot ? mContext.getString(R.string.on) : mContext.getString(R.string.off));
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // Focus, not clicks, decides which panels show. The two tab buttons swap the scan and
        // settings panels. The area row opens the country list, the scan button brings back the
        // scan panel, and the settings rows swap the right-hand detail panel.
        if (b) {
            switch (view.getId()) {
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
                case R.id.area_layout:
                    // While a scan runs, the country list stays hidden so the country cannot be
                    // changed mid-scan.
                    if (!isStartScan) {
                        scan_column2_scan_layout.setVisibility(View.GONE);
                        scan_column2_list_layout.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.setting_hardware_decode_layout:
                case R.id.setting_boot_start_layout:
                    setViewVisibility(setting_resolution_layout3, View.GONE);
                    setViewVisibility(setting_layout3, View.VISIBLE);
                    break;
                case R.id.resolution_layout:
                    setViewVisibility(setting_resolution_layout3, View.VISIBLE);
                    setViewVisibility(setting_layout3, View.GONE);
                    break;
                case R.id.auto_button:
                    scan_column2_scan_layout.setVisibility(View.VISIBLE);
                    scan_column2_list_layout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
        else{
            // Losing focus only removes the bold from the tab labels. Panel visibility stays as
            // the last focused view set it.
            switch (view.getId()) {
                case R.id.setup1_scan_btn:
                    setup1_scan_btn.getPaint().setFakeBoldText(false);
                    break;
                case R.id.setup1_setting_btn:
                    setup1_setting_btn.getPaint().setFakeBoldText(false);
                    break;
            }
        }
    }

    /**
     * Calls setVisibility only when the visibility actually changes. A view already in the
     * requested state is left alone.
     */
    private void setViewVisibility(View view, int i) {
        if (view.getVisibility() != i)
            view.setVisibility(i);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The list position i is saved as the country index and also used to index getCountry.
        // This relies on the adapter rows being in the same order as that list.
        if (adapterView == select_list) {
            SPreferencesUtils.setCountryIndex(i);
            // country_flag holds a drawable resource id stored as an Object, so it is cast to int.
            contry_img.setBackgroundResource((int) httpHelper.getCountry().get(i).get("country_flag"));
            contry_txt.setText(httpHelper.getCountry().get(i).get("country_name").toString());
            // Moving focus to the scan button also makes onFocusChange swap the country list back
            // to the scan panel.
            scan_button.requestFocus();
        } else if (adapterView == resolution_listview) {
            // The resolution position is saved, and the label is rebuilt from the stored
            // preference string.
            SPreferencesUtils.setNetsStreamResolution(i);
            resolution_txt.setText(getNetsStreamResolutionStr());
        }
    }

    /**
     * Runs once the country list has arrived. For example, a stored index of 7 with 4 countries
     * shows entry 0. setSelection highlights the same row in the list.
     */
    private void setDefaultCountry() {
        int index = SPreferencesUtils.getCountryIndex();
        if(index >= httpHelper.getCountry().size())
            index = 0;

        String defaultCountryName = httpHelper.getCountry().get(index).get("country_name").toString();
        contry_img.setBackgroundResource((int) httpHelper.getCountry().get(index).get("country_flag"));
        contry_txt.setText(defaultCountryName);
        select_list.setSelection(index);
    }

    /**
     * Looks up every view through the activity, after setRootView has added the inflated layout,
     * and registers this object as click, focus and item listener.
     */
    private void findView() {
        setup1_scan_btn = mContext.findViewById(R.id.setup1_scan_btn);
        setup1_setting_btn = mContext.findViewById(R.id.setup1_setting_btn);
        scanInclude = mContext.findViewById(R.id.scan_include);
        settingInclude = mContext.findViewById(R.id.setting_include);
        setup1_setting_btn.setOnFocusChangeListener(this);
        setup1_scan_btn.setOnFocusChangeListener(this);

        contry_txt = mContext.findViewById(R.id.contry_txt);
        contry_img = mContext.findViewById(R.id.contry_img);
        scan_column2_list_layout = mContext.findViewById(R.id.scan_column2_list_layout);
        scan_column2_scan_layout = mContext.findViewById(R.id.scan_column2_scan_layout);
        LinearLayout areaLayout = mContext.findViewById(R.id.area_layout);
        select_tip = mContext.findViewById(R.id.select_tip);
        select_list = mContext.findViewById(R.id.select_area_list);
        progress_text = mContext.findViewById(R.id.progress_text);
        scan_button = mContext.findViewById(R.id.auto_button);
        TVChNum = mContext.findViewById(R.id.tv_scan_number);
        mProgressBar = mContext.findViewById(R.id.ProgressBar);
        informationFreq = mContext.findViewById(R.id.information_text);
        resolution_layout = mContext.findViewById(R.id.resolution_layout);
        resolution_txt = mContext.findViewById(R.id.gl_resolution);
        resolution_listview = mContext.findViewById(R.id.resolution_listview);
        setting_layout3 = mContext.findViewById(R.id.setting_layout3);
        setting_resolution_layout3 = mContext.findViewById(R.id.setting_resolution_layout3);
        LinearLayout countryLayout = mContext.findViewById(R.id.area_select_layout);
        View freqLayout = mContext.findViewById(R.id.freq_select_layout);
        View startFreqLayout = mContext.findViewById(R.id.start_freq_layout);

        // The frequency rows are hidden because a scan here is started only from a country id.
        freqLayout.setVisibility(View.GONE);
        startFreqLayout.setVisibility(View.GONE);

        areaLayout.setOnClickListener(this);
        scan_button.setOnClickListener(this);
        scan_button.setOnFocusChangeListener(this);
        areaLayout.setOnFocusChangeListener(this);
        select_list.setOnItemClickListener(this);
        select_list.setOnFocusChangeListener(this);
        resolution_layout.setOnFocusChangeListener(this);
        resolution_listview.setOnItemClickListener(this);

        hardware_decode =  mContext.findViewById(R.id.hardware_decode);
        boot_start =  mContext.findViewById(R.id.boot_start);
        version_txt =  mContext.findViewById(R.id.version_txt);
        setting_hardware_decode_layout =  mContext.findViewById(R.id.setting_hardware_decode_layout);
        setting_hardware_decode_layout.setOnClickListener(this);
        setting_hardware_decode_layout.setOnFocusChangeListener(this);
        setting_boot_start_layout =  mContext.findViewById(R.id.setting_boot_start_layout);
        setting_boot_start_layout.setOnClickListener(this);
        setting_boot_start_layout.setOnFocusChangeListener(this);
        mContext.findViewById(R.id.setting_plugin_start_layout).setVisibility(View.GONE);
        // The screen starts with the country list visible and the focus on the country row.
        scan_column2_list_layout.setVisibility(View.VISIBLE);
        countryLayout.requestFocus();
        select_tip.setVisibility(View.GONE);
        informationFreq.setVisibility(View.VISIBLE);
        resolution_layout.setVisibility(View.VISIBLE);
        setting_resolution_layout3.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the scan panel to its idle state after a failed start. The channel count label is
     * cleared, not set to 0.
     */
    private void resetScanView() {
        TVChNum.setText("");
        mProgressBar.setProgress(0);
        progress_text.setText("0%");
        scan_button.setText(R.string.scan);
        informationFreq.setText("");
    }

    private void initData() {
        // Labels are filled from preferences and the app version before any device reply arrives.
        version_txt.setText(FTAApplicationp.getVersionName());
        TVChNum.setText(String.format(mContext.getString(R.string.tv),"0"));
        hardware_decode.setText(SPreferencesUtils.isHWDecode() ? mContext.getString(R.string.on) : mContext.getString(R.string.off));
        boot_start.setText(SPreferencesUtils.isBootStart() ? mContext.getString(R.string.on) : mContext.getString(R.string.off));

        // This channel request answers with MSG_INIT_GET_CHANNELS, which the handler ignores, so
        // the initial count label stays at "0".
        httpHelper.requestChannels(NetHttpHelper.MSG_INIT_GET_CHANNELS);
        // The resolution label and list are both built from the same stored string, so the list
        // positions match the stored index.
        resolution_txt.setText(getNetsStreamResolutionStr());
        FreqAdapter providerAdapter = new FreqAdapter(mContext,
                getNetsStreamResolutionList() , R.layout.freq_item,
                new String[]{"resolution"}, new int[]{R.id.text_freq});
        resolution_listview.setAdapter(providerAdapter);
    }

    /**
     * Created during field initialisation with no Looper given, so it runs on the thread that
     * constructs this object. Because it updates views, that thread must be the main thread.
     * Returning false lets Handler run its own handleMessage as well. Codes not listed are
     * ignored.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // scan progress: arg1 percent, arg2 channel count, obj current frequency
                case NetHttpHelper.MSG_SCAN_PROGRESS: {
                    // Setting the flag here also shows the stop button for a scan the screen did
                    // not start itself. For example, arg1 40 and arg2 12 show a 40% bar, "40%" and
                    // a count of 12.
                    isStartScan = true;
                    scan_button.setText(R.string.stopscan);
                    mProgressBar.setProgress(msg.arg1);
                    informationFreq.setText(String.format(mContext.getString(R.string.start_scan_freq), msg.obj.toString()));
                    progress_text.setText(msg.arg1 + "%");
                    TVChNum.setText(String.format(mContext.getString(R.string.tv), String.valueOf(msg.arg2)));
                    break;
                }
                case NetHttpHelper.MSG_START_SCAN_FAILURE: {
                    // The failure clears the scan state and resets all progress views before
                    // showing the toast.
                    isStartScan = false;
                    resetScanView();
                    Toast.makeText(mContext, mContext.getString(R.string.sart_scan_failed),
                            Toast.LENGTH_LONG).show();
                    break;
                }
                case NetHttpHelper.MSG_SCAN_END: {
                    // After a manual stop the flag is already false, so a late end message does
                    // not request the channels a second time.
                    if (isStartScan) {
                        isStartScan = false;
                        mProgressBar.setProgress(100);
                        informationFreq.setText("");
                        progress_text.setText("100%");
                        scan_button.setText(R.string.scan);
                        httpHelper.requestChannels(NetHttpHelper.MSG_GET_CHANNELS);
                        tryGetChannels = 0;
                    }
                    break;
                }
                case NetHttpHelper.MSG_GET_CHANNELS: {
                    // The count comes from the size of the fetched list. The channels are then
                    // written into the TIF database.
                    TVChNum.setText(String.format(mContext.getString(R.string.tv), String.valueOf(httpHelper.getChannels().size())));
                    httpHelper.insertTifChannel();
                    break;
                }
                // request the channel list again, at most 10 times
                case NetHttpHelper.MSG_GET_CHANNELS_FAILURE: {
                    // The check comes before the increment, so failures seen while the counter is
                    // 0 to 9 each schedule a retry 1 s later. The 11th and later failures are only
                    // counted.
                    if(tryGetChannels < 10)
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                httpHelper.requestChannels(NetHttpHelper.MSG_GET_CHANNELS);
                            }
                        },1000);
                    tryGetChannels++;
                    break;
                }
                case NetHttpHelper.MSG_UPDATE_COUNTRY: {
                    // The adapter is built from the country list held by httpHelper.
                    // setDefaultCountry then shows the saved choice.
                    CountryAdapter countryAdapter = new CountryAdapter(mContext,
                            httpHelper.getCountry(), R.layout.country_item,
                            new String[]{"country_flag", "country_name"},
                            new int[]{R.id.image_country,R.id.text_country});
                    select_tip.setVisibility(View.GONE);
                    select_list.setAdapter(countryAdapter);
                    select_list.setVisibility(View.VISIBLE);
                    setDefaultCountry();
                    break;
                }
            }
            return false;
        }
    });

    /**
     * The stored string holds entries separated by '|', each in the form "key:label". This returns
     * the label of the entry at the stored index. For example, "a:720p|b:1080p" with index 1 gives
     * "1080p". The index must be within the entry count, and each entry must contain a ':'.
     */
    public static String getNetsStreamResolutionStr() {
        return SPreferencesUtils.getNetsAllStreamResolution().split("\\|")[SPreferencesUtils.getNetsStreamResolution()].split(":")[1];
    }

    /**
     * Builds one map per entry, keyed "resolution", in stored order. List positions therefore
     * match the index that onItemClick saves. Only the text between the first and second ':' is
     * kept.
     */
    public static ArrayList<HashMap<String, Object>> getNetsStreamResolutionList() {
        String[] allResolutions = SPreferencesUtils.getNetsAllStreamResolution().split("\\|");
        ArrayList<HashMap<String, Object>> resolutions = new ArrayList<HashMap<String, Object>>();
        for (String r : allResolutions) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("resolution", r.split(":")[1]);
            resolutions.add(item);
        }
        return resolutions;
    }

    /**
     * A plain background thread calls httpHelper.readDeviceStatus, then sleeps 2 s. An interrupt
     * is only printed and the loop goes on, so only clearing isReadStatus ends it.
     */
    private void readDeviceStatus(){
        isReadStatus = true;
        // Polls the device status every 2 s until onDestroy clears isReadStatus.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isReadStatus){
                    httpHelper.readDeviceStatus();
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

}
