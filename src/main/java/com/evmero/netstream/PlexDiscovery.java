/*
 * Finds a tuner on the local subnet by POSTing to port 58888, first at the stored device IP and
 * then at every other address sharing the first three octets. The result is reported through
 * onPlexFoundDevice. The constructor starts the sweep and arms a 5 s timeout on mHandler. A reply
 * containing a Device element with a key cancels the timeout and reports the host and key, and the
 * timeout reports nulls. Replies arrive on OkHttp dispatcher threads, so a success is reported off
 * the main thread, while a timeout is reported on mHandler's thread.
 */
package com.evmero.netstream;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.evmero.common.NetworkUtils;
import com.evmero.common.SPreferencesUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract  class PlexDiscovery {
    private static final int MSG_DISCOVERY_FIND = 2;
    private static final int MSG_DISCOVERY_TIME_OUT = 1;
    private static final String TAG = PlexDiscovery.class.getSimpleName();

    /**
     * Called with the replying host and key, or with null and null when the timeout fires.
     */
    public abstract void onPlexFoundDevice(String ip ,String key);

    PlexDiscovery() {
        // mHandler is an instance field, so it is already initialised when the constructor body
        // runs.
        pollingDevice();
        // The timeout is armed after all requests are queued. A reply with a Device key cancels
        // it.
        mHandler.sendEmptyMessageDelayed(MSG_DISCOVERY_TIME_OUT, 5000);
    }
    private void pollingDevice() {
        Log.i(TAG,"pollingDevice==");
        InetAddress natInetAddress = null;
        if (NetworkUtils.isEthernetConnected()) {
            natInetAddress = NetworkUtils.getEthernetIp4Address();
        } else if (NetworkUtils.isWiFiConnected()) {
            natInetAddress = NetworkUtils.getWifiAddress();
        }
        // With no Ethernet or Wi-Fi address, no requests are sent, but the constructor still arms
        // the timeout, so the subclass gets nulls after 5 s.
        if (natInetAddress == null) return;
        String ip = natInetAddress.getHostAddress();
        if(ip == null) return;
        String netId = ip.substring(0, ip.lastIndexOf(".") + 1);
        String devId = SPreferencesUtils.getNetDeviceIP();
        String url = "http://" + devId + ":58888/plexbase/devices/discover";
        // The stored device address gets its one request before the sweep, and the loop skips it.
        httpPost(url);
        for (int i = 0; i < 256; i++) {
            String address = netId + i;
            // Own address and stored device address are skipped, so at most 256 requests go out in
            // total.
            if (!ip.equals(address)&&!devId.equals(address)){
                url = "http://" + address + ":58888/plexbase/devices/discover";
                httpPost(url);
            }
        }
    }

    /**
     * Each request is queued asynchronously. A failure, such as a 3 s timeout on an empty address,
     * is only logged.
     */
    private void httpPost(String url){
        OKHttpUtils.post(url)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d(TAG, "onFailure: ");
                    }

                    @Override
                    public void onResponse(final Call call, Response response)
                            throws IOException {
                        try {
                            ResponseBody body = response.body();
                            if (body == null) return;
                            // The reported IP is the host this request was sent to, not a value
                            // read from the reply.
                            String ip = call.request().url().host();
                            XmlPullParser xmlPullParser = Xml.newPullParser();
                            xmlPullParser.setInput(new ByteArrayInputStream(body.bytes()), "utf-8");
                            int eventType = xmlPullParser.getEventType();
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                switch (eventType) {
                                    case XmlPullParser.START_TAG:
                                        String tagName = xmlPullParser.getName();
                                        int count = xmlPullParser.getAttributeCount();
                                        // Every key attribute on a Device element reports a
                                        // device. A reply that arrives after the timeout has fired
                                        // still calls onPlexFoundDevice.
                                        if("Device".equals(tagName)) {
                                            for (int i= 0; i < count; i++) {
                                                String attrName = xmlPullParser.getAttributeName(i);
                                                switch (attrName) {
                                                    case "key":
                                                        // The timeout is removed here on the worker thread
                                                        // and again when the handler processes FIND.
                                                        mHandler.sendEmptyMessage(MSG_DISCOVERY_FIND);
                                                        mHandler.removeMessages(MSG_DISCOVERY_TIME_OUT);
                                                        onPlexFoundDevice(ip,xmlPullParser.getAttributeValue(i));
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }else if("Preference".equals(tagName)){
                                            // id starts empty for each Preference element and is
                                            // set from its attributes in order. enumValues is
                                            // saved only if an id of "resolution" appears earlier
                                            // in the same element.
                                            String id = "";
                                            for (int i= 0; i < count; i++) {
                                                String attrName = xmlPullParser.getAttributeName(i);
                                                String attrValue = xmlPullParser.getAttributeValue(i);
                                                switch (attrName){
                                                    case "id":
                                                        id = attrValue;
                                                        break;
                                                    case "default":
                                                        if(id.equals("resolution")) {

                                                        }
                                                        break;
                                                    case "enumValues":
                                                        Log.i(TAG, "vaule==" + attrValue + id);
                                                        if (id.equals("resolution")){
                                                            // This stored string is what NetStreamSetup splits
                                                            // into the resolution list and label.
                                                            SPreferencesUtils.setNetsAllStreamResolution(attrValue);
                                                        }
                                                        break;
                                                }
                                            }
                                        }
                                }
                                // Parse errors are caught and printed. An IOException from reading
                                // the body propagates to OkHttp.
                                eventType = xmlPullParser.next();
                            }
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }
    /**
     * Created with no Looper given, so it is bound to the thread that constructs the discovery
     * object, and that thread needs a Looper.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_DISCOVERY_TIME_OUT:
                    Log.i(TAG,"--MSG_DISCOVERY_TIME_OUT--");
                    // Reports that no device answered within 5 s.
                    onPlexFoundDevice(null,null);
                    break;
                case MSG_DISCOVERY_FIND:
                    Log.i(TAG,"--MSG_DISCOVERY_FIND--");
                    // Removes any timeout still queued after the worker thread's own removal.
                    mHandler.removeMessages(MSG_DISCOVERY_TIME_OUT);
                    break;
                default: break;
            }
            return false;
        }
    });
}
