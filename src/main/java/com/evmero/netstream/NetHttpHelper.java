/*
 * Talks over HTTP to a networked tuner device on a fixed port and builds every request URL from
 * the device IP and ID given to the constructor. Each request method enqueues an asynchronous
 * OkHttp call. The callbacks parse the XML reply with a pull parser into lists of attribute maps
 * held in fields, then report the outcome to the caller's Handler with the MSG_ codes. The country
 * and channel lists are cleared when their request starts and are only complete once the matching
 * message arrives. readDeviceStatus is meant to be polled: it compares each tuner's status with
 * the previous poll to detect the end of a scan and to keep an availability flag. insertTifChannel
 * copies the last fetched channel list into the TV provider for this input.
 */
package com.evmero.netstream;

import android.content.ContentValues;
import android.content.res.TypedArray;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.evmero.common.SPreferencesUtils;
import com.evmero.ftatif.FTAApplicationp;
import com.evmero.tiftuner.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParser;

class NetHttpHelper {
    /**
     * Codes sent to the handler; MSG_SCAN_PROGRESS carries values in arg1, arg2 and obj.
     * requestChannels sends whatever success code its caller passes in rather than a fixed one.
     */
    static final int MSG_SCAN_PROGRESS = 11;
    static final int MSG_UPDATE_COUNTRY = 10;
    static final int MSG_START_SCAN_FAILURE = 12;
    static final int MSG_SCAN_END = 13;
    static final int MSG_GET_CHANNELS = 14;
    static final int MSG_GET_CHANNELS_FAILURE = 15;
    static final int MSG_INIT_GET_CHANNELS = 17;
    static final int MSG_SIGNAL_TIME_OUT = 20;
    static final int MSG_SIGNAL_NORMAL = 21;
    static final int MSG_PLAY_AUDIO_ONLY = 23;
    static final int MSG_READ_DEVICE_FAILURE = 18;
    static final int MSG_READ_DEVICE_NORMAL = 19;

    /**
     * Keys of each country map built by requestCountry: a drawable resource id, the provider index
     * as text, and a display name.
     */
    static final String ITEM_COUNTRY_FLAG = "country_flag";
    static final String ITEM_COUNTRY_INDEX = "country_index";
    static final String ITEM_COUNTRY_NAME = "country_name";

    /**
     * One map per Scanner element of the last country reply, filled on an OkHttp callback thread
     * and handed out live by getCountry.
     */
    private ArrayList<HashMap<String, Object>> mArrayCountry = new ArrayList<>();
    private ArrayList<HashMap<String, Object>> mArrayChannels = new ArrayList<>();
    private String requestArea;
    private String requestScan;
    private String requestChannels;
    private String baseAddress;
    private Handler handler;
    private static final String TAG = NetHttpHelper.class.getSimpleName();
    private static final int PORT = 58888;
    private boolean deviceIsAvailable = false;
    /**
     * One map per Tuner element holding all of its attributes; the old list is the previous poll's
     * copy, compared with the current one by position.
     */
    private ArrayList<HashMap<String, String>> mArrayCurrentDeviceStatus = new ArrayList<>();
    private ArrayList<HashMap<String, String>> mArrayOldDeviceStatus = new ArrayList<>();
    /**
     * Loaded lazily and used as parallel arrays: entry i of the code array pairs with flag i of
     * the typed array.
     */
    private String []countryCodes;
    private TypedArray typeflags;

    NetHttpHelper(Handler handler, String deviceIP , String deviceID) {
        Log.i(TAG, "deviceIP=" + deviceIP);
        this.handler = handler;
        baseAddress = "http://"+deviceIP + ":" + PORT+"/plexbase/devices/"+deviceID;
        requestArea = baseAddress+"/scanners";
        requestScan = baseAddress+"/scan";
        requestChannels = baseAddress + "/channels";
    }
    /**
     * The identifier is appended as given, so for identifier 5 the URL ends in
     * "/media?channelIdentifier=5".
     */
    String getPlayURL(String channelIndex){
        return baseAddress + "/media?channelIdentifier=" + channelIndex;
    }

    void requestCountry() {
        Log.i(TAG, "--requestArea--");

        // Cleared before the call, so the list stays empty if the request fails; onFailure sends
        // no message, so the caller is never told.
        mArrayCountry.clear();
        OKHttpUtils.get(requestArea).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "onFailure: ");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    ResponseBody body;
                    if ((body = response.body()) != null) {
                        String responStr = body.string();
                        Log.i(TAG, "requestCountry onResponse=" + responStr);
                        /*
                         * 解析XML字符串
                         */
                        XmlPullParser pullParser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
                        pullParser.setInput(new ByteArrayInputStream(responStr.getBytes("UTF-8")), "utf-8"); // 设置输入流
                        int eventType = pullParser.getEventType();
                        // One map collects the country attribute of a Scanner tag and the
                        // enumValues of the Setting tags inside it, until that Scanner closes.
                        HashMap<String, Object> map = new HashMap<>();
                        while (eventType != XmlPullParser.END_DOCUMENT) { // 如果不是xml文档的末尾的话
                            switch (eventType) {
                                case XmlPullParser.START_TAG: // 如果是标签的开始
                                    String tagName = pullParser.getName(); // 获取标签名
                                    if ("Scanner".equals(tagName)) { // 如果是Scanner
                                        int len = pullParser.getAttributeCount(); // 获取属性个数
                                        for (int i = 0; i < len; i++) { // 逐个判断属性是否为名为country的属性
                                            if (pullParser.getAttributeName(i).equals("country")) {
                                                String attrValue = pullParser.getAttributeValue(i);
                                                Log.i(TAG, "country="+attrValue);
                                                // Stores a drawable id; a code not found in the
                                                // resource arrays gets the launcher icon.
                                                map.put(ITEM_COUNTRY_FLAG, getCountryIcon(attrValue));
                                                break;
                                            }
                                        }
                                    } else if ("Setting".equals(tagName)) {
                                        int len = pullParser.getAttributeCount();
                                        for (int i = 0; i < len; i++) {
                                            if (pullParser.getAttributeName(i).equals("enumValues")) {
                                                String attrValue = pullParser.getAttributeValue(i);
                                                // For "0:de Germany" the index is "0", the text
                                                // before the first colon, and the name is "Germany",
                                                // the second space-separated word. A value with no
                                                // space makes index 1 out of range; the exception
                                                // ends the parse, so MSG_UPDATE_COUNTRY is not sent.
                                                // If several Setting tags carry enumValues, the last
                                                // one wins.
                                                map.put(ITEM_COUNTRY_INDEX, attrValue.split(":")[0]);
                                                map.put(ITEM_COUNTRY_NAME, attrValue.split(" ")[1]);
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                case XmlPullParser.END_TAG: // 如果是标签的结尾
                                    if ("Scanner".equals(pullParser.getName())) { // 结束Scanner
                                        // A fresh map is started so the next Scanner does not
                                        // inherit this one's values; a Scanner with no matching
                                        // Setting still adds a map holding only the flag.
                                        mArrayCountry.add(map);
                                        map = new HashMap<>();
                                    }
                                    break;
                            }
                            eventType = pullParser.next();
                        }
                        // Sent only after the whole reply parses; a null body or any exception
                        // skips it.
                        handler.sendEmptyMessage(MSG_UPDATE_COUNTRY);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Linear search of the cached code array. For a code found at position 4, it returns the
     * resource id at position 4 of the flag array, or 0 if that entry holds no resource. The
     * arrays stay cached across calls.
     */
    private int getCountryIcon(String curCode){
        if(countryCodes == null)
            countryCodes = FTAApplicationp.getAppResources().getStringArray(R.array.country_code_array);
        if(typeflags == null)
            typeflags = FTAApplicationp.getAppResources().obtainTypedArray(R.array.country_code_ico_array);

        for(int i=0;i<typeflags.length();i++){
            if(curCode.equals(countryCodes[i])){
                return typeflags.getResourceId(i,0);
            }
        }
        return R.drawable.ic_launcher;
    }
    /**
     * Returns the live list, so later callbacks change what the caller holds.
     */
    ArrayList<HashMap<String, Object>> getCountry(){
        Log.i(TAG, "mArrayCountry=" + mArrayCountry.size());
        if(mArrayCountry == null)
            mArrayCountry = new ArrayList<>();
        return mArrayCountry;
    }
    /**
     * index becomes the provider query parameter. Only a failed connection reports
     * MSG_START_SCAN_FAILURE: any HTTP reply, whatever its status, counts as started. The reply's
     * message attribute is only logged, and scan progress comes from readDeviceStatus polling.
     */
    void startScan(int index) {
        OKHttpUtils.post(requestScan+"?provider="+index).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "onFailure: ");
                handler.sendEmptyMessage(MSG_START_SCAN_FAILURE);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    ResponseBody body;

                    if ((body = response.body()) != null) {
                        String responStr = body.string();
                        Log.d(TAG, "startScan onResponse: " + responStr);

                    /*
                     * 解析XML字符串
                     */
                        XmlPullParser pullParser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
                        pullParser.setInput(new ByteArrayInputStream(responStr.getBytes("UTF-8")), "utf-8"); // 设置输入流
                        int eventType = pullParser.getEventType();
                        while (eventType != XmlPullParser.END_DOCUMENT) { // 如果不是xml文档的末尾的话
                            String tagName;
                            switch (eventType) {
                                case XmlPullParser.START_TAG: // 如果是标签的开始
                                    tagName = pullParser.getName(); // 获取标签名
                                    if ("MediaContainer".equals(tagName)) { // 如果是MediaContainer
                                        int len = pullParser.getAttributeCount(); // 获取属性个数
                                        for (int i = 0; i < len; i++) { // 逐个判断属性是否为名为message的属性
                                            if (pullParser.getAttributeName(i).equals("message")) {
                                                String attrValue = pullParser.getAttributeValue(i);
                                                Log.i(TAG, "message="+attrValue);
                                                break;
                                            }
                                        }
                                    }
                                    break;
                            }
                            eventType = pullParser.next();
                        }

                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Sends DELETE to the scan URL; neither outcome is reported to the handler.
     */
    void stopScan() {
        OKHttpUtils.delete(requestScan).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "onFailure: ");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body;
                if ((body = response.body()) != null) {
                    String responStr = body.string();
                    Log.d(TAG, "onResponse: " + responStr);
                }
            }
        });
    }

    /**
     * A GET on the device base URL returns one Tuner element per tuner. The current list is
     * cleared here and refilled in the callback.
     */
    void readDeviceStatus(){
        mArrayCurrentDeviceStatus.clear();
        OKHttpUtils.get(baseAddress).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "onFailure: ");
                handler.sendEmptyMessage(MSG_READ_DEVICE_FAILURE);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    ResponseBody body;
                    if ((body = response.body()) != null) {
                        String responStr = body.string();
                        // Sent as soon as a body is read and before parsing, so it signals that
                        // the device answered, not that the reply was valid.
                        handler.sendEmptyMessage(MSG_READ_DEVICE_NORMAL);
                        response.close();
                        Log.d(TAG, "onResponse: " + responStr);

                    /*
                     * 解析XML字符串
                     */
                        XmlPullParser pullParser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
                        pullParser.setInput(new ByteArrayInputStream(responStr.getBytes("UTF-8")), "utf-8"); // 设置输入流
                        int eventType = pullParser.getEventType();
                        // Keeps every attribute of the current Tuner tag, as strings, until the
                        // tag closes.
                        HashMap<String, String> map = new HashMap<>();
                        while (eventType != XmlPullParser.END_DOCUMENT) { // 如果不是xml文档的末尾的话
                            String tagName;
                            switch (eventType) {
                                case XmlPullParser.START_TAG: // 如果是标签的开始
                                    tagName = pullParser.getName(); // 获取标签名
                                    if ("Tuner".equals(tagName)) { // 如果是Tuner
                                        int len = pullParser.getAttributeCount(); // 获取属性个数
                                        for (int i = 0; i < len; i++) { // 逐个保存属性
                                            map.put(pullParser.getAttributeName(i), pullParser.getAttributeValue(i));
                                        }
                                    }
                                    break;
                                case XmlPullParser.END_TAG: // 如果是标签的结尾
                                    tagName = pullParser.getName(); // 获取标签名
                                    if ("Tuner".equals(tagName)) {
                                        // A Tuner without a status attribute throws here. The
                                        // catch below then ends this poll, skipping the
                                        // availability update, the scan-end check and the copy to
                                        // the old list. Statuses other than "scanning" send
                                        // nothing.
                                        switch (Objects.requireNonNull(map.get("status"))){
                                            case "scanning":
                                                int progress = Integer.parseInt(Objects.requireNonNull(map.get("progress")));
                                                int channelsFound = Integer.parseInt(Objects.requireNonNull(map.get("channelsFound")));
                                                int frequency = Integer.parseInt(Objects.requireNonNull(map.get("frequency")));
                                                // For progress "40", channelsFound "12" and
                                                // frequency "474000", the handler gets what 11, arg1
                                                // 40, arg2 12 and obj the boxed Integer 474000.
                                                Message msg = handler.obtainMessage(NetHttpHelper.MSG_SCAN_PROGRESS, progress, channelsFound, frequency);
                                                handler.sendMessage(msg);
                                                break;
                                        }
                                        mArrayCurrentDeviceStatus.add(map);
                                        map = new HashMap<>();
                                    }
                                    break;
                            }
                            eventType = pullParser.next();
                        }
                        // Each poll decides afresh: the device is available only while some
                        // tuner reports idle.
                        boolean available = false;
                        for(int i=0;i<mArrayCurrentDeviceStatus.size();i++) {
                            String currentSt = mArrayCurrentDeviceStatus.get(i).get("status");
                            if (currentSt != null && currentSt.equals("idle")) {
                                available = true;
                                break;
                            }
                        }
                        deviceIsAvailable = available;
                        // On the first successful poll there is no old list, so no scan end can be
                        // detected. Tuners are paired by index; if this poll reports more tuners
                        // than the last, get(i) on the old list throws and the catch ends the
                        // poll.
                        if(mArrayOldDeviceStatus.size()!=0) {
                            for (int i = 0; i < mArrayCurrentDeviceStatus.size(); i++) {
                                String currentSt = mArrayCurrentDeviceStatus.get(i).get("status");
                                String oldSt = mArrayOldDeviceStatus.get(i).get("status");
                                if (!(currentSt == null || oldSt == null)) {
                                    // Only a scanning-to-idle change on some tuner counts; at most
                                    // one MSG_SCAN_END is sent per poll.
                                    if (!currentSt.equals(oldSt) && currentSt.equals("idle") && oldSt.equals("scanning")) {
                                        handler.sendEmptyMessage(MSG_SCAN_END);
                                        break;
                                    }
                                }
                            }
                        }
                        // Clearing the old list only drops its references; the maps themselves are
                        // new on each poll.
                        mArrayOldDeviceStatus.clear();
                        // clone is shallow, so the old list shares this poll's map objects.
                        // Clearing the current list on the next call does not empty this copy.
                        mArrayOldDeviceStatus = (ArrayList) mArrayCurrentDeviceStatus.clone();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * msg is the code sent after a successful parse, so callers choose which completion they
     * receive. Each Channel map keeps all of that tag's attributes as strings; insertTifChannel
     * requires number, name and channelIdentifier among them.
     */
    void requestChannels(int msg) {
        Log.i(TAG, "requestChannels=="+requestChannels);
        // Cleared at once, so getChannels and insertTifChannel see an empty or partial list until
        // the completion message.
        mArrayChannels.clear();
        OKHttpUtils.get(requestChannels).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "requestChannels onFailure: ");
                handler.sendEmptyMessage(MSG_GET_CHANNELS_FAILURE);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                ResponseBody body;
                if ((body = response.body()) != null) {
                    String responStr = body.string();
                    Log.d(TAG, "requestChannels onResponse: " + responStr);

                    /*
                     * 解析XML字符串
                     */
                    XmlPullParser pullParser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
                    pullParser.setInput(new ByteArrayInputStream(responStr.getBytes("UTF-8")), "utf-8"); // 设置输入流
                    int eventType = pullParser.getEventType();
                    HashMap<String, Object> map = new HashMap<>();
                    while (eventType != XmlPullParser.END_DOCUMENT) { // 如果不是xml文档的末尾的话
                        String tagName;
                        switch (eventType) {
                            case XmlPullParser.START_TAG: // 如果是标签的开始
                                tagName = pullParser.getName(); // 获取标签名
                                if ("Channel".equals(tagName)) { // 如果是Channel
                                    int len = pullParser.getAttributeCount(); // 获取属性个数
                                    for (int i = 0; i < len; i++) { // 逐个保存属性
                                        map.put(pullParser.getAttributeName(i), pullParser.getAttributeValue(i));
                                    }
                                }
                                break;
                            case XmlPullParser.END_TAG: // 如果是标签的结尾
                                // Added only when the Channel tag closes; a fresh map is then
                                // started for the next channel.
                                if ("Channel".equals(pullParser.getName())) { // 结束Channel
                                    mArrayChannels.add(map);
                                    map = new HashMap<>();
                                }
                                break;
                        }
                        eventType = pullParser.next();
                    }
                    // Completion is sent only after a full parse; a parse error is reported as a
                    // failed request.
                    handler.sendEmptyMessage(msg);
                }
                }catch(Exception e){
                    e.printStackTrace();
                    handler.sendEmptyMessage(MSG_GET_CHANNELS_FAILURE);
                }
            }
        });
    }

    /**
     * Returns the live list that requestChannels refills.
     */
    ArrayList<HashMap<String, Object>> getChannels(){
        if(mArrayChannels == null)
            mArrayChannels = new ArrayList<>();
        return mArrayChannels;
    }
    /**
     * The resolution stored in preferences is sent as a query parameter. The reply is only logged
     * and no message reaches the handler.
     */
    void setPrefs(){
        OKHttpUtils.post(baseAddress+"/prefs?resolution="+SPreferencesUtils.getNetsStreamResolution()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "setPrefs onFailure: ");
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                ResponseBody body;
                if ((body = response.body()) != null) {
                    String responStr = body.string();
                    Log.d(TAG, "setPrefs onResponse: " + responStr);
                }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Set only when a poll parses fully, so it stays false until then and keeps its last value
     * through failed polls.
     */
    boolean isAvailable(){
        return deviceIsAvailable;
    }

    /**
     * Runs on the calling thread. It deletes every channel row of this input, then inserts one row
     * per fetched channel, putting number into the display number, name into the display name and
     * channelIdentifier into the description.
     */
    void insertTifChannel(){
        Log.i(TAG, "-----TIF insertChannel---");
        //remove old  channels
        FTAApplicationp.getAppContext().getContentResolver().delete(TvContract.buildChannelsUriForInput(FTAApplicationp.getInputId()),null,null);
        // Call it only after the channels message and not while another requestChannels is
        // pending, since that clears the list first. If a channel lacks number, name or
        // channelIdentifier, requireNonNull throws mid-loop: the old rows are already deleted and
        // only the earlier channels stay inserted.
        int channelsNum = getChannels().size();
        if (channelsNum > 0) {
            for(int i=0;i<channelsNum;i++){
                ContentValues values = new ContentValues();
                values.put(TvContract.Channels.COLUMN_INPUT_ID, FTAApplicationp.getInputId());

                values.put(TvContract.Channels.COLUMN_DISPLAY_NUMBER, Objects.requireNonNull(getChannels().get(i).get("number")).toString());
                values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, Objects.requireNonNull(getChannels().get(i).get("name")).toString());
                values.put(TvContract.Channels.COLUMN_DESCRIPTION, Objects.requireNonNull(getChannels().get(i).get("channelIdentifier")).toString());
                Uri uri = FTAApplicationp.getAppContext().getContentResolver().insert(TvContract.Channels.CONTENT_URI, values);
                Log.i(TAG, "insert channel:" + uri);
            }
        }

    }
}
