package com.evmero.ftatif;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.evmero.common.SPreferencesUtils;
import com.evmero.netstream.NetStreamSetup;
import com.evmero.usbtuner.UsbTunerSetup;

/**
 * The input's setup screen: a USB tuner is looked for first, then a network tuner. The first one
 * found is stored as the device type and its setup fills the screen; with none, the USB tuner
 * setup shows its no-device panel.
 */
public class InputSetupActivity extends Activity {
    private LinearLayout mRootView;
    private BaseInputSetup mInputSetup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRootView = new LinearLayout(this);
        setContentView(mRootView);

        // Both setups are built up front so each listener can show either one.
        final UsbTunerSetup usbSetup = new UsbTunerSetup(this);
        final NetStreamSetup netSetup = new NetStreamSetup(this);
        // A USB tuner wins; the network is searched only when none is found.
        usbSetup.setOnDeviceListener(found -> {
            if (found) {
                showSetup(usbSetup, DeviceEnum.USBTuner);
            } else {
                netSetup.findDevice();
            }
        });
        // Discovery answers on network threads, possibly more than once: the first answer decides.
        netSetup.setOnDeviceListener(found -> runOnUiThread(() -> {
            // With no network tuner, the USB setup is shown with a null type, so the stored type
            // stays as it was.
            if (mInputSetup == null) {
                showSetup(found ? netSetup : usbSetup, found ? DeviceEnum.NetTuner : null);
            }
        }));
        usbSetup.findDevice();
    }

    private void showSetup(BaseInputSetup setup, DeviceEnum deviceType) {
        // null leaves the stored device type unchanged.
        if (deviceType != null) {
            SPreferencesUtils.setDeviceType(deviceType);
        }
        // Set before the screen goes up, so later lifecycle calls and keys reach this setup.
        mInputSetup = setup;
        setup.setRootView(mRootView);
        // The setups inflate their screen without a parent, so it is given the whole window here.
        mRootView.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Until a setup is shown, lifecycle calls go nowhere.
        if (mInputSetup != null) mInputSetup.onResume();
    }

    @Override
    protected void onPause() {
        // The setup pauses before the activity does.
        if (mInputSetup != null) mInputSetup.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The setup is torn down before the activity.
        if (mInputSetup != null) mInputSetup.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The setup sees every key but can't consume it; the activity's default handling still
        // runs.
        if (mInputSetup != null) mInputSetup.onKeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }
}
