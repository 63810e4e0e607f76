package com.Evtatro.tvservice;

import com.Evtatro.util.UsbDRV;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the USB DVB tuner and its native libraries (PTx1Drv, PTx2Drv, PTx3Drv, pt27xDrv,
 * PadTV_jni): a Robolectric shadow of PadTVJni's natives, driving a plain tuner fed by a broadcast
 * description, stubs/broadcast.txt or the file named by the system property tuner.description. It
 * answers only through what PadTVJni declares: channel list, scan, tune, signal and EIT events.
 */
@Implements(PadTVJni.class)
public class ShadowPadTVJni {
    /** One service of the description, with its events (id, start, end, name, text, ext, ratings). */
    static class Service {
        String[] fields;
        List<String[]> events = new ArrayList<>();

        int num(int i) {
            return Integer.parseInt(fields[i].trim());
        }
    }

    private static final List<Service> channels = new ArrayList<>();
    private static int current = -1;
    private static int countryIndex;
    public static int hardDecode, audioIndex;
    private static volatile boolean scanning;

    /**
     * Robolectric runs a shadow's __staticInitializer__ in place of the shadowed class's static
     * initializer, so with this empty body none of PadTVJni's own static setup runs under test.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    static int mode;

    /** Reads the description: its mode and services, in order. */
    static List<Service> load() {
        List<Service> services = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get(System.getProperty("tuner.description",
                    "stubs/broadcast.txt")), StandardCharsets.UTF_8)) {
                if (line.startsWith("mode=")) {
                    mode = Integer.parseInt(line.substring(5).trim());
                } else if (line.startsWith("S|")) {
                    Service s = new Service();
                    s.fields = line.split("\\|", -1);
                    services.add(s);
                } else if (line.startsWith("E|") && !services.isEmpty()) {
                    services.get(services.size() - 1).events.add(line.split("\\|", -1));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("broadcast description", e);
        }
        return services;
    }

    /** The video pid of a channel of the list, -1 for none. */
    public static int videoPid(int index) {
        return index >= 0 && index < channels.size() ? channels.get(index).num(6) : -1;
    }

    @Implementation
    protected static int native_PadTV_Init(Object tuner_service, String strInfPath, int fttype, Object caller) {
        return ((UsbDRV) caller).UsbDrv_getDevice() == null ? 100 : 0;
    }

    @Implementation
    protected static int native_PadTV_Close() {
        return 0;
    }

    @Implementation
    protected static int native_Genia_get_dvb_info() {
        load();
        return mode;
    }

    @Implementation
    protected static int native_PadTV_SetCountryIndex(int index) {
        countryIndex = index;
        return 0;
    }

    @Implementation
    protected static int native_PadTV_GetCountryIndex() {
        return countryIndex;
    }

    @Implementation
    protected static int native_PadTV_SetHardDecode(int on) {
        hardDecode = on;
        return 0;
    }

    @Implementation
    protected static int native_Genia_set_channel_audiolist(int index) {
        audioIndex = index;
        return 0;
    }

    /** Scans the description's frequencies in [start, end] on a thread of its own, as a tuner does. */
    @Implementation
    protected static int native_Genia_scan_transponder(int start, int end, int symbolRate, int modulation, Object scanObj) {
        final PadTVJni target = (PadTVJni) scanObj;
        final List<Service> services = load();
        final TreeSet<Integer> freqs = new TreeSet<>();
        for (Service s : services) {
            if (s.num(1) >= start && s.num(1) <= end) freqs.add(s.num(1));
        }
        synchronized (channels) {
            channels.clear();
        }
        scanning = true;
        new Thread(() -> {
            int done = 0;
            for (int freq : freqs) {
                sleep();
                if (!scanning) return;
                done++;
                target.UpdateScanProgress(0, done * 100 / freqs.size(), String.valueOf(freq));
                for (Service s : services) {
                    if (s.num(1) == freq) {
                        int index;
                        synchronized (channels) {
                            channels.add(s);
                            index = channels.size() - 1;
                        }
                        target.onFoundChannel(index, s.fields[2]);
                    }
                }
            }
            sleep();
            if (scanning) target.UpdateScanProgress(0, 101, "");
        }).start();
        return 0;
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation
    protected static int native_PadTV_StopScan() {
        scanning = false;
        return 0;
    }

    @Implementation
    protected static int native_Genia_get_channel_list_size() {
        synchronized (channels) {
            return channels.size();
        }
    }

    @Implementation
    protected static String native_Genia_get_channel_name(int index) {
        synchronized (channels) {
            return index >= 0 && index < channels.size() ? channels.get(index).fields[2] : null;
        }
    }

    @Implementation
    protected static ChannelInfo native_Genia_get_channel_info(int index) {
        Service s;
        synchronized (channels) {
            if (index < 0 || index >= channels.size()) return null;
            s = channels.get(index);
        }
        ChannelInfo info = new ChannelInfo();
        info.freq = s.num(1);
        info.ts_id = s.num(3);
        info.network_id = s.num(4);
        info.ServiceId = s.num(5);
        info.Video_pid = s.num(6);
        info.lcn = s.num(9);
        info.major = s.num(10);
        info.minor = s.num(11);
        String[] audio = s.fields[7].isEmpty() ? new String[0] : s.fields[7].split(",");
        info.aud_langArray = new String[audio.length];
        info.aud_pidArray = new int[audio.length];
        info.aud_typeArray = new int[audio.length];
        for (int i = 0; i < audio.length; i++) {
            info.aud_langArray[i] = audio[i].split(":")[0];
            info.aud_pidArray[i] = Integer.parseInt(audio[i].split(":")[1]);
        }
        if (audio.length > 0) info.Audio_pid = info.aud_pidArray[0];
        String[] subs = s.fields[8].isEmpty() ? new String[0] : s.fields[8].split(",");
        info.sub_langArray = new String[subs.length];
        info.sub_pidArray = new int[subs.length];
        info.composition_page_idArray = new int[subs.length];
        info.ancillary_page_idArray = new int[subs.length];
        for (int i = 0; i < subs.length; i++) {
            String[] sub = subs[i].split(":");
            info.sub_langArray[i] = sub[0];
            info.sub_pidArray[i] = Integer.parseInt(sub[1]);
            info.composition_page_idArray[i] = Integer.parseInt(sub[2]);
            info.ancillary_page_idArray[i] = Integer.parseInt(sub[3]);
        }
        return info;
    }

    @Implementation
    protected static int native_Genia_get_channel_index() {
        return current;
    }

    @Implementation
    protected static int native_PadTV_PlayChannel(Object tuner_service, int index) {
        return tune((PadTVJni) tuner_service, index);
    }

    @Implementation
    protected static int native_PadTV_PlayChannel_Up(Object tuner_service) {
        return tune((PadTVJni) tuner_service, channels.isEmpty() ? -1 : (current + 1) % channels.size());
    }

    @Implementation
    protected static int native_PadTV_PlayChannel_Down(Object tuner_service) {
        return tune((PadTVJni) tuner_service, channels.isEmpty() ? -1 : (current + channels.size() - 1) % channels.size());
    }

    @Implementation
    protected static int native_PadTV_PlayStop() {
        return 0;
    }

    @Implementation
    protected static int native_Get_UTC_Time() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Tunes a channel of the list: the signal is found where the description still has services on
     * its frequency, then the service's events come as EIT (msgid 12 with ratings, else 10).
     */
    private static int tune(PadTVJni target, int index) {
        if (index < 0 || index >= channels.size()) return -1;
        current = index;
        Service channel = channels.get(index);
        Service live = null;
        boolean signal = false;
        for (Service s : load()) {
            if (s.num(1) == channel.num(1)) {
                signal = true;
                if (s.num(5) == channel.num(5)) live = s;
            }
        }
        target.onFoundSignal(signal ? 1 : 0);
        if (live != null) {
            int now = native_Get_UTC_Time();
            for (String[] e : live.events) {
                boolean rated = !e[7].isEmpty();
                target.onFoundDVBEit(rated ? 12 : 10, live.num(3), live.num(4), live.num(5),
                        Integer.parseInt(e[1]), now + Integer.parseInt(e[2]), now + Integer.parseInt(e[3]),
                        e[4], rated ? e[7] : e[5], e[6]);
            }
        }
        return 0;
    }

    /** A new tuner process: no channels, nothing tuned. */
    public static void reset() {
        scanning = false;
        synchronized (channels) {
            channels.clear();
        }
        current = -1;
        countryIndex = 0;
        hardDecode = 0;
        audioIndex = 0;
    }
}
