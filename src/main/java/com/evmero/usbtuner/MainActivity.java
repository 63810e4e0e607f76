/*
 * Entry activity with no UI of its own: it starts the TIF player through Utils.startTIFPlayer and
 * closes itself.
 */
package com.evmero.usbtuner;

import android.app.Activity;
import android.os.Bundle;

import com.evmero.common.LogUtils;
import com.evmero.common.Utils;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.d(LogUtils.TAG, "MainActivity--onCreate ");
        super.onCreate(savedInstanceState);
        LogUtils.d(LogUtils.TAG, "To --> startTIFPlayer ");
        Utils.startTIFPlayer();
        LogUtils.d(LogUtils.TAG, "MainActivity--startTIFPlayer ");
        // Calling finish in onCreate means the activity never shows a window.
        finish();
    }
}
