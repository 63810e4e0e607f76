package com.evmero.tvbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.tv.ITvInputManager;
import android.media.tv.ITvInputSessionCallback;
import android.media.tv.TvContract;
import android.media.tv.TvInputService;
import android.media.tv.TvTrackInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Looper;

import com.Evtatro.tvservice.DVBDataProvider;
import com.Evtatro.tvservice.ShadowPadTVJni;
import com.Evtatro.tvservice.TVService;
import com.evmero.dvbcodec.ShadowGeniaHWPlayer;
import com.evmero.tiftuner.R;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the TV box around the app, under Robolectric: Live TV's package, the TvContract
 * provider, TvInputManager with its parental controls, TVService bound for DVBClient's explicit
 * component as Android binds it, Live TV watching a session, the USB tuner plugged into UsbManager or pulled out, a Wi-Fi
 * network whose address is 127.0.0.1, so that network tuner discovery probes this machine only (where
 * NetTuner may answer), and the app allowed to draw over other apps, for its dialogs.
 */
public class TvBox {
    public static final ComponentName LIVE_TV =
            new ComponentName("com.google.android.tv", "com.google.android.tv.LiveTvActivity");
    /** TvInputManager's parental controls switch and blocked ratings (flattened), set by a run or test. */
    public static boolean parentalControls;
    public static final Set<String> blockedRatings = new HashSet<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets up the box for a freshly started app, with no tuner plugged in. */
    public static void install() throws UnknownHostException {
        ShadowPadTVJni.reset();
        ShadowGeniaHWPlayer.reset();
        NetTuner.reset();
        ShadowSettings.setCanDrawOverlays(true);
        parentalControls = false;
        blockedRatings.clear();

        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(LIVE_TV);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(LIVE_TV, launcher);

        Robolectric.buildContentProvider(TvProvider.class).create(TvContract.AUTHORITY);

        ITvInputManager tvInputManager = (ITvInputManager) Proxy.newProxyInstance(
                ITvInputManager.class.getClassLoader(), new Class<?>[]{ITvInputManager.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isParentalControlsEnabled": return parentalControls;
                        case "isRatingBlocked": return blockedRatings.contains((String) args[0]);
                        case "getTvInputList": return new ArrayList<>();
                        case "asBinder": return new Binder();
                        case "toString": return "TvInputManager stand-in";
                    }
                    // Every other TvInputManager call does nothing here and returns false, zero or
                    // null, unlike Android's service.
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    if (type == long.class) return 0L;
                    return null;
                });
        ShadowServiceManager.addBinderService(Context.TV_INPUT_SERVICE, ITvInputManager.class, tvInputManager);

        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        TVService service = Robolectric.buildService(TVService.class).create().get();
        Intent bind = new Intent().setComponent(new ComponentName(app().getPackageName(), TVService.class.getName()));
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
    }

    /**
     * Live TV's side of a session: what the session tells it, as "method arg...", e.g.
     * "onTracksChanged [...]", "onVideoAvailable", "onContentBlocked com.android.tv/US_TV/US_TV_14".
     */
    public static List<String> watch(TvInputService.Session session) {
        List<String> calls = new CopyOnWriteArrayList<>();
        ITvInputSessionCallback callback = (ITvInputSessionCallback) Proxy.newProxyInstance(
                ITvInputSessionCallback.class.getClassLoader(), new Class<?>[]{ITvInputSessionCallback.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("asBinder")) return new Binder();
                    StringBuilder call = new StringBuilder(method.getName());
                    for (Object arg : args == null ? new Object[0] : args) {
                        call.append(' ').append(arg instanceof List ? tracks((List<?>) arg) : arg);
                    }
                    calls.add(call.toString());
                    return null;
                });
        ReflectionHelpers.callInstanceMethod(TvInputService.Session.class, session, "initialize",
                ReflectionHelpers.ClassParameter.from(ITvInputSessionCallback.class, callback));
        return calls;
    }

    private static String tracks(List<?> tracks) {
        List<String> ids = new ArrayList<>();
        for (Object track : tracks) {
            TvTrackInfo info = (TvTrackInfo) track;
            ids.add(info.getId() + ":" + info.getLanguage());
        }
        return ids.toString();
    }

    /** Plugs in a USB tuner with the first ids of R.array.device_id, the app allowed to use it or not. */
    public static UsbDevice plugInTuner(boolean permission) {
        String[] ids = app().getResources().getStringArray(R.array.device_id)[0].split("&");
        UsbDevice device = usbDevice(Integer.parseInt(ids[0]), Integer.parseInt(ids[1]));
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    public static UsbDevice usbDevice(int vendorId, int productId) {
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "Maker", "Device",
                "1.0", new UsbConfiguration[0], "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // Any package gets this serial here, whereas Android withholds a USB
                        // serial number from an app without permission for the device.
                        return "0001";
                    }
                });
    }

    public static void pullOutTuner(UsbDevice device) {
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
    }

    /**
     * Lets the box run in step with the clock, its main looper 20 ms at a time, until the condition
     * holds or the time is up; for work that waits on a device answering in real time.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return true;
    }

    /** Ends the app's process: the tuner database that DVBDataProvider keeps in static state goes with it. */
    public static void shutDown() {
        NetTuner.reset();
        if (DVBDataProvider.getDatabase() != null) {
            DVBDataProvider.getDatabase().close();
        }
        ReflectionHelpers.setStaticField(DVBDataProvider.class, "mDB", null);
        ReflectionHelpers.setStaticField(DVBDataProvider.class, "openCount", 0);
        ReflectionHelpers.setStaticField(DVBDataProvider.class, "isAttached", false);
    }
}
