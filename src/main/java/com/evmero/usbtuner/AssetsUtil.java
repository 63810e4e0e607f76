/*
 * Turns the Genia_country_list asset, a text file split into sections, into two lists of maps
 * keyed by the ITEM_ constants. initAssetsResource separately copies the same asset byte for byte
 * into the directory given at construction. initCountryList clears and refills both lists, so the
 * getters return data only after it has run, and repeated runs do not duplicate entries. A country
 * is kept only if its name is in country_name_array, and it takes the flag at the same index in
 * country_id_array, so the two arrays must stay parallel.
 */
package com.evmero.usbtuner;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.util.Log;

import com.evmero.tiftuner.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

class AssetsUtil {
    private static final String TAG = AssetsUtil.class.getSimpleName();
    /**
     * This asset name is also the name of the file copied by initAssetsResource.
     */
    private final String strFileName = "Genia_country_list";
    private String strDir;
    private Context mContext;
    /**
     * Each entry holds a country's name, integer index and flag resource id.
     */
    private ArrayList<HashMap<String, Object>> mCountryList;
    /**
     * Each entry holds a frequency-section index and, under ITEM_FREQ_LIST, a list of maps that
     * each hold one ITEM_FREQ_ITEM integer.
     */
    private ArrayList<HashMap<String, Object>> mFreqList;

    static final String ITEM_COUNTRY_INDEX = "country_index";
    static final String ITEM_COUNTRY_NAME = "country_name";
    static final String ITEM_COUNTRY_FLAG = "country_flag";
    static final String ITEM_FREQ_INDEX = "freq_index";
    static final String ITEM_FREQ_LIST = "freq_list";
    static final String ITEM_FREQ_ITEM = "freq_item";

    AssetsUtil(Context context, String strPos) {
        mContext = context;
        strDir = strPos;

        mCountryList = new ArrayList<>();
        mFreqList = new ArrayList<>();
    }

    void initAssetsResource() {
        AssetManager am = mContext.getAssets();

        try {
            File fileResource = new File(strDir, strFileName);

            // Both streams use 128 KB buffers, while the loop moves data in 1 KB chunks until read
            // returns -1.
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(fileResource), 128 * 1024);
            BufferedInputStream in = new BufferedInputStream(am.open(strFileName, AssetManager.ACCESS_BUFFER), 128 * 1024);

            byte[] bytes = new byte[1024];
            int len;
            while ((len = in.read(bytes)) != -1) {
                out.write(bytes, 0, len);
            }
            in.close();
            out.close();
        } catch (Exception e) {
            // Failures, such as a missing directory, are only logged, so the caller gets no
            // signal.
            Log.e(TAG, "Error! Install failed.");
            Log.e(TAG, e.getMessage());
        }
    }

    void initCountryList() {
        if(mCountryList.size() > 0){
            mCountryList.clear();
        }
        if(mFreqList.size() > 0){
            mFreqList.clear();
        }

        String[] map = mContext.getResources().getStringArray(R.array.country_name_array);
        TypedArray imgs = mContext.getResources().obtainTypedArray(R.array.country_id_array);

        // Resource ids are copied out before recycle(). An entry without a resource gives 0.
        int[] iCountryFlags = new int[imgs.length()];
        for (int i = 0; i < imgs.length(); i++) {
            int id = imgs.getResourceId(i, 0);
            iCountryFlags[i] = id;
        }
        imgs.recycle();

        AssetManager am = mContext.getAssets();
        ArrayList<HashMap<String, Object>> freq = null;

        // These flags act as parser state: country lines follow "[Country]", and frequency lines
        // follow a "[DVB" header. Lines before any header are ignored.
        boolean bCountry = false;
        boolean bFreq = false;

        try {
            InputStream in = am.open(strFileName, AssetManager.ACCESS_BUFFER);
            BufferedReader in_stream = new BufferedReader(new InputStreamReader(in));
            String str;

            while ((str = in_stream.readLine()) != null) {
                if (str.equals("[Country]")) {
                    bCountry = true;
                    continue;
                }
                // The text between "[DVB" and the last character is parsed as the section index,
                // so "[DVB3]" gives index 3. Each header starts a fresh list that the lines after
                // it fill.
                if (str.startsWith("[DVB")) {
                    freq = new ArrayList<>();

                    HashMap<String, Object> freqMap = new HashMap<>();
                    Log.d(TAG,"freqList>>>"+Integer.valueOf(str.substring(4, str.length() - 1)));
                    freqMap.put(ITEM_FREQ_INDEX, Integer.valueOf(str.substring(4, str.length() - 1)));
                    freqMap.put(ITEM_FREQ_LIST, freq);
                    mFreqList.add(freqMap);

                    bCountry = false;
                    bFreq = true;
                    continue;
                }

                if (bCountry) {
                    // A country line needs at least two ";"-separated fields, and its first field
                    // must match a name in the resource array. For example, "X;5" with X at map[2]
                    // yields index 5 and flag iCountryFlags[2]. Unmatched names are dropped.
                    for (int i = 0; i < map.length; i++) {
                        String str1 = map[i];
                        String[] strlist = str.split(";");
                        if (strlist.length < 2) {
                            continue;
                        }
                        if (str1.equals(strlist[0])) {
                            HashMap<String, Object> countryMap = new HashMap<>();
                            countryMap.put(ITEM_COUNTRY_NAME, strlist[0]);
                            countryMap.put(ITEM_COUNTRY_INDEX, Integer.valueOf(strlist[1]));
                            countryMap.put(ITEM_COUNTRY_FLAG, iCountryFlags[i]);
                            mCountryList.add(countryMap);
                            Log.d(TAG,"countries>>"+Integer.valueOf(strlist[1]));
                            break;
                        }
                    }
                } else if (bFreq) {
                    // A frequency line needs at least three fields, but only the first is kept, as
                    // an integer. For example, "474000;8;0" stores 474000.
                    String[] strlist = str.split(";");
                    if (strlist.length < 3) {
                        continue;
                    }

                    HashMap<String, Object> freqMap = new HashMap<>();
                    freqMap.put(ITEM_FREQ_ITEM, Integer.valueOf(strlist[0]));
                    // freq is non-null here because bFreq is only set after a header has created
                    // the list.
                    freq.add(freqMap);
                }
            }
            in.close();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns the live list, not a copy, so callers see the changes made by later initCountryList
     * runs.
     */
    ArrayList<HashMap<String, Object>> getCountryList() {
        if (mCountryList == null) {
            mCountryList = new ArrayList<>();
        }
        return mCountryList;
    }

    ArrayList<HashMap<String, Object>> getFreqList() {
        if (mFreqList == null) {
            mFreqList = new ArrayList<>();
        }
        return mFreqList;
    }
}
