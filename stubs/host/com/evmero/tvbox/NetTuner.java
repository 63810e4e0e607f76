package com.evmero.tvbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Stand-in for the network tuner: a small HTTP server on 127.0.0.1:58888 serving the calls that
 * PlexDiscovery and NetHttpHelper make, from the description in stubs/nettuner.txt (or the file
 * named by the system property nettuner.description). Its tuners scan a provider's frequencies a
 * step at a time and stream a channel as a line "size WxH" (0x0 for radio, else the chosen
 * resolution) followed by a 188-byte packet every 500 ms. It demodulates nothing.
 */
public class NetTuner {
    public static final int PORT = 58888;
    private static volatile HttpServer server;

    private static String key, resolutions;
    private static int resolution, scanStep;
    private static final List<String[]> providers = new ArrayList<>();
    private static final List<String[]> channels = new ArrayList<>();
    /** Per tuner: idle, scanning or streaming. */
    private static String[] status;
    private static int progress, frequency;
    private static final List<String[]> found = new ArrayList<>();
    private static Thread scan;

    /** Switches the device on: the first time, or after reset, as described, idle and with nothing scanned. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        if (status == null) load();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/plexbase/devices/", NetTuner::serve);
        server.start();
    }

    /** Unplugs the device: it stops answering and streaming, and keeps what it scanned. */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
        if (scan != null) scan.interrupt();
    }

    /** Forgets everything, as a device that was never switched on. */
    public static synchronized void reset() {
        stop();
        status = null;
    }

    public static synchronized int resolution() {
        return resolution;
    }

    private static void load() throws IOException {
        providers.clear();
        channels.clear();
        found.clear();
        int tuners = 1;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("nettuner.description",
                "stubs/nettuner.txt")), StandardCharsets.UTF_8)) {
            String value = line.substring(line.indexOf('=') + 1).trim();
            if (line.startsWith("key=")) key = value;
            else if (line.startsWith("tuners=")) tuners = Integer.parseInt(value);
            else if (line.startsWith("resolution=")) resolutions = value;
            else if (line.startsWith("resolution.default=")) resolution = Integer.parseInt(value);
            else if (line.startsWith("scan.step=")) scanStep = Integer.parseInt(value);
            else if (line.startsWith("P|")) providers.add(line.split("\\|"));
            else if (line.startsWith("C|")) channels.add(line.split("\\|"));
        }
        status = new String[tuners];
        Arrays.fill(status, "idle");
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String arg = query == null ? "" : query.substring(query.indexOf('=') + 1);
        String method = exchange.getRequestMethod();
        String device = "/plexbase/devices/" + key;
        if (path.equals("/plexbase/devices/discover") && method.equals("POST")) {
            reply(exchange, 200, "<Device key=\"" + key + "\"><Preference id=\"resolution\""
                    + " enumValues=\"" + resolutions + "\" default=\"" + resolution + "\"/></Device>");
        } else if (path.equals(device) && method.equals("GET")) {
            reply(exchange, 200, "<Device key=\"" + key + "\">" + tuners() + "</Device>");
        } else if (path.equals(device + "/scanners") && method.equals("GET")) {
            StringBuilder xml = new StringBuilder();
            for (String[] p : providers) {
                xml.append("<Scanner country=\"").append(p[3]).append("\"><Setting enumValues=\"").append(p[1])
                        .append(':').append(p[2])
                        .append("\"/></Scanner>");
            }
            reply(exchange, 200, xml.toString());
        } else if (path.equals(device + "/scan") && method.equals("POST")) {
            String message = startScan(arg);
            reply(exchange, message.equals("scanning") ? 200 : 400, "<MediaContainer message=\"" + message + "\"/>");
        } else if (path.equals(device + "/scan") && method.equals("DELETE")) {
            synchronized (NetTuner.class) {
                if (scan != null) scan.interrupt();
            }
            reply(exchange, 200, "<MediaContainer message=\"stopped\"/>");
        } else if (path.equals(device + "/channels") && method.equals("GET")) {
            StringBuilder xml = new StringBuilder();
            synchronized (NetTuner.class) {
                for (String[] c : found) {
                    xml.append("<Channel number=\"").append(c[2]).append("\" name=\"").append(c[3])
                            .append("\" channelIdentifier=\"").append(c[4]).append("\"/>");
                }
            }
            reply(exchange, 200, xml.toString());
        } else if (path.equals(device + "/prefs") && method.equals("POST") && query != null
                && query.startsWith("resolution=")) {
            synchronized (NetTuner.class) {
                resolution = Integer.parseInt(arg);
            }
            reply(exchange, 200, "<MediaContainer/>");
        } else if (path.equals(device + "/media") && method.equals("GET")) {
            stream(exchange, arg);
        } else {
            reply(exchange, 404, "<MediaContainer message=\"not found\"/>");
        }
    }

    private static synchronized String tuners() {
        StringBuilder xml = new StringBuilder();
        for (int i = 0; i < status.length; i++) {
            xml.append("<Tuner status=\"").append(status[i]).append('"');
            if (status[i].equals("scanning")) {
                xml.append(" progress=\"").append(progress).append("\" channelsFound=\"").append(found.size())
                        .append("\" frequency=\"").append(frequency).append('"');
            }
            xml.append("/>");
        }
        return xml.toString();
    }

    private static synchronized String startScan(String provider) {
        String[] p = null;
        for (String[] candidate : providers) {
            if (candidate[1].equals(provider)) p = candidate;
        }
        if (p == null) return "unknown provider";
        int tuner = Arrays.asList(status).indexOf("idle");
        if (tuner < 0) return "no tuner is idle";
        status[tuner] = "scanning";
        found.clear();
        progress = 0;
        String[] frequencies = p[4].split(",");
        scan = new Thread(() -> {
            try {
                for (int i = 0; i < frequencies.length; i++) {
                    synchronized (NetTuner.class) {
                        frequency = Integer.parseInt(frequencies[i]);
                        progress = i * 100 / frequencies.length;
                        for (String[] c : channels) {
                            if (c[1].equals(provider) && c[5].equals(frequencies[i])) found.add(c);
                        }
                    }
                    Thread.sleep(scanStep);
                }
            } catch (InterruptedException stopped) {
                // DELETE scan: the channels found so far stay
            }
            synchronized (NetTuner.class) {
                if (status != null) status[tuner] = "idle";
            }
        });
        scan.start();
        return "scanning";
    }

    private static void stream(HttpExchange exchange, String id) throws IOException {
        String[] channel = null;
        for (String[] c : channels) {
            if (c[4].equals(id)) channel = c;
        }
        int tuner = -1;
        // A tuner that a client has just let go of is free once its stream notices, within a second.
        for (int wait = 0; channel != null && wait < 40; wait++) {
            synchronized (NetTuner.class) {
                tuner = Arrays.asList(status).indexOf("idle");
                if (tuner >= 0) {
                    status[tuner] = "streaming";
                    break;
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        if (channel == null || tuner < 0) {
            reply(exchange, channel == null ? 404 : 503, "<MediaContainer message=\""
                    + (channel == null ? "unknown channel" : "no tuner is idle") + "\"/>");
            return;
        }
        String size;
        synchronized (NetTuner.class) {
            int height = Integer.parseInt(resolutions.split("\\|")[resolution].split(":")[1].replaceAll("\\D", ""));
            size = channel[6].equals("radio") ? "0x0" : height * 16 / 9 + "x" + height;
        }
        byte[] packet = new byte[188];
        packet[0] = 0x47;
        HttpServer device = server;
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(("size " + size + "\n").getBytes(StandardCharsets.UTF_8));
            while (server == device) {
                out.write(packet);
                out.flush();
                Thread.sleep(500);
            }
        } catch (IOException | InterruptedException closed) {
            // the client went away or the device was unplugged
        } finally {
            synchronized (NetTuner.class) {
                if (status != null) status[tuner] = "idle";
            }
        }
    }

    private static void reply(HttpExchange exchange, int code, String xml) throws IOException {
        if (!xml.startsWith("<MediaContainer")) xml = "<MediaContainer>" + xml + "</MediaContainer>";
        byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
