/*
 * Static helpers for network state on Android. Connection checks go through ConnectivityManager
 * and, for the no-argument versions, the context from FTAApplicationp.getAppContext(); Wi-Fi
 * details come from WifiManager. Other helpers convert IPv4 and MAC addresses to ints and longs,
 * read the kernel ARP table, and validate dotted IPv4 addresses, masks and subnets through one
 * shared splitter. Two AsyncTasks run work off the main thread: an HTTP PUT that reports through a
 * listener, and a DNS check that retries every 500 ms until a timeout and calls success or error
 * callbacks.
 */
package com.evmero.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import com.evmero.ftatif.FTAApplicationp;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * NetworkUtils
 * Utilities for internet access related stuff
 */
public class NetworkUtils {
    private static final String TAG = NetworkUtils.class.getSimpleName();

    /**
     * The check host is taken from this URI, and InternetCheckTask also falls back to it when it
     * is given a null URI.
     */
    private final static Uri INTERNET_CHECK_URI = Uri.parse("http://www.google.com");
    private final static String INTERNET_CHECK_HOST = INTERNET_CHECK_URI.getHost();

   /**
    *  Checks whether the device is connected and the check host can be resolved.
    *  <p>
    *      On the main thread the lookup is not allowed and the connection state is returned instead.
    *  </p>
    * @return boolean
    */
    public static boolean hasInternet() {
        // The DNS lookup runs only when a network is connected; with no connection the result is
        // false without any lookup.
        boolean ok = isConnected();
        if(ok) {
            try {
                // A host that cannot be resolved throws UnknownHostException, which the general
                // catch below turns into false.
                InetAddress addr = InetAddress.getByName(INTERNET_CHECK_HOST);
                if (addr != null) {
                    ok = true;
                    Log.v(TAG, "hasInternet() - " + ok);
                }
                else {
                    ok = false;
                }
            }
            catch (NetworkOnMainThreadException nomtEx) {
                Log.e(TAG, "hasInternet() - INTERNET ACCESS NOT ALLOWED IN MAIN THREAD: " + nomtEx.toString());
                Log.i(TAG, "hasInternet() - " + (ok ? "true" : "false") + "(assumed)");
                // Here ok is still true, because the lookup only runs when connected, so a
                // main-thread call reports the connection state as true.
                return ok;
            }
            catch (Exception ex) {
                ok = false;
                Log.v(TAG, "hasInternet() - EXCEPTION" + ex.toString());
            }
        }
        if(!ok){
            Log.v(TAG, "hasInternet() - " + ok);
        }
        return ok;
    }

    public static boolean isConnected() {
    	// Chains through the overloads: application context, then the active NetworkInfo, then its
    	// connected flag.
    	return isConnected(FTAApplicationp.getAppContext());
    }
    
    public static boolean isConnected(Context context) {
        return isConnected(getActiveNetworkInfo(context));
    }
    
    public static boolean isConnected(NetworkInfo ni) {
        // No active network gives a null NetworkInfo, which counts as not connected.
        boolean connected = (ni != null);
        if (connected) {
            connected = ni.isConnected();
		}
        return connected;
    }
    
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // May return null when no network is active; isConnected(NetworkInfo) handles that case.
        return connectivityMgr.getActiveNetworkInfo();
    }

    /**
     * Returns the text form of the first IPv4 entry in array order, or null if there is none; the
     * array itself must not be null.
     */
    public static String getFirstIp4Address(InetAddress[] addr)  {
        for (InetAddress inetAddress : addr) {
            if (inetAddress instanceof Inet4Address) {
                return  inetAddress.getHostAddress();
            }
        }
        return null;
    }

    public static boolean isEthernetConnected() {
    	ConnectivityManager connectivityManager = (ConnectivityManager) FTAApplicationp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    	if ( connectivityManager != null ) {
            // False when the manager is missing, the device has no Ethernet network info, or
            // Ethernet is not connected.
            NetworkInfo ethnetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            if( ethnetInfo != null) {  
            	return ethnetInfo.isConnected();  
            }
		}
        return false;
    }

    public static InetAddress getEthernetIp4Address() {
        try {
            // Returns the first non-loopback IPv4 address of whichever interface the enumeration
            // lists first, not necessarily an Ethernet one; null when none exists or the listing
            // fails.
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = (NetworkInterface) en.nextElement();
                for (Enumeration enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress;
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, ex.getMessage());
        }
        return null;
    }
    
    @SuppressWarnings("deprecation")
	public static InetAddress getWifiAddress() {
        WifiManager manager = (WifiManager) FTAApplicationp.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifi = manager.getConnectionInfo();

        int address = wifi.getIpAddress();

        InetAddress addr = null;
        try {
            // The address is stored with its lowest byte first
            byte[] addrBytes = new byte[]{(byte) (address & 0xff), (byte) (address >> 8 & 0xff),
                    (byte) (address >> 16 & 0xff), (byte) (address >> 24 & 0xff)};
            addr = InetAddress.getByAddress(addrBytes);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return addr;
    }

    public static boolean isWiFiConnected() {
    	ConnectivityManager connectivityManager = (ConnectivityManager) FTAApplicationp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    	if ( connectivityManager != null ) {
            // Same pattern as isEthernetConnected, but for the Wi-Fi network type.
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if( wifiInfo != null) {  
            	return wifiInfo.isConnected();  
            }
		}
        return false;
    }

    public static boolean isNetworkConnected() {
        // True when either Wi-Fi or Ethernet is connected; mobile data is not counted.
        return (NetworkUtils.isWiFiConnected() || NetworkUtils.isEthernetConnected());
    }

    // -------------------------------------------------------------------------------------------
    
    static boolean isValidString(String str) {
        // Null and "" are both rejected by the SSID helpers below.
        return (str != null && !str.isEmpty());
    }

    public static boolean checkSSIDStartsWith(String prefix, String ssid) {
        boolean ok = false;
        if (isValidString(prefix) && isValidString(ssid)) {
            // WifiInfo can report SSIDs wrapped in double quotes, so a leading quote is allowed.
            // Example: prefix "Cam" matches both Cam_01 and "Cam_01" with quotes.
            ok = (ssid.startsWith(prefix) || ssid.startsWith("\"" + prefix));
        }
        return ok;
    }
    
    public static boolean checkSSIDEquals(String ssid1, String ssid2) {
        boolean ok = false;
        if (isValidString(ssid1) && isValidString(ssid2)) {
            // Quotes are stripped before the exact comparison, so a quoted and an unquoted form of
            // the same name are equal; null or empty input gives false.
            ssid1 = removeSSIDQuotes(ssid1);
            ssid2 = removeSSIDQuotes(ssid2);
            ok = ssid1.equals(ssid2);
        }
        return ok;
        
    }

    public static String removeSSIDQuotes(String ssid) {
        if (ssid == null) {
            ssid = "";
        }
        // Removes at most one quote at the start and one at the end; quotes inside the name are
        // kept.
        return ssid.replaceAll("^\"|\"$", "");
    }

    public static String getSSID() {
        String ssid = "";
        if (isWiFiConnected()) {
            
            WifiManager mgr = (WifiManager) FTAApplicationp.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (mgr != null) {
                
                WifiInfo wifi = mgr.getConnectionInfo();
                if (wifi != null) {
                    
                    ssid = wifi.getSSID();
                    // The literal "0x" is treated as no SSID, as is null; when Wi-Fi is not
                    // connected the result is also "".
                    if( ssid == null || ssid.equals("0x")) {
                        ssid = "";
                    }
                }
            }
        }
        
        return removeSSIDQuotes(ssid);
    }
    
    public static String getBSSID(){
    	String bssid = "";
    	if (isWiFiConnected()) {
    		WifiManager mgr = (WifiManager) FTAApplicationp.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    		if (mgr != null) {
    			WifiInfo wifi = mgr.getConnectionInfo();
    			if (wifi != null) {
    				// Returns "" rather than null when no BSSID is available.
    				if(wifi.getBSSID() != null){
    					bssid = wifi.getBSSID();
    				}
                }
            }
    	}
    	return bssid;
    }

    public static List<ScanResult> getWifiList() {
        WifiManager mgr = (WifiManager) FTAApplicationp.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (mgr != null) {
            // Results of the last scan; the method returns null only when the Wi-Fi manager is
            // unavailable.
            return mgr.getScanResults();
        }
        return null;
    }

    public static int getIpAddressAsInt(Inet4Address inetAddr) {
        if (inetAddr == null) {
            return 0;
        }
        byte[] addrBytes = inetAddr.getAddress();
        return (addrBytes[3] & 0xff) << 24 | (addrBytes[2] & 0xff) << 16
                | (addrBytes[1] & 0xff) << 8 | (addrBytes[0] & 0xff);
    }

    public static Inet4Address getInetAddressFromAddress(String address) {
        Inet4Address inetAddress = null;
        if (address != null && address.length() > 0) {
            try {
                // getByName also accepts host names and may do a DNS lookup; a failed lookup, or
                // an IPv6 result failing the cast, is caught and leaves null.
                inetAddress = (Inet4Address) Inet4Address.getByName(address);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return inetAddress;
    }

    public static boolean isPortOpen(String address, int port) {
        boolean open = false;

        try {
            // Opens a real TCP connection and blocks until it succeeds or fails, so it must run
            // off the main thread; any failure yields false.
            Socket socket = new Socket(address, port);
            socket.close();
            open = true;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

        return open;
    }

    public static long getMacAddressAsLong(String mac) {
        long addr = 0;

        // Each dot in the pattern matches any character, so the input must be exactly 17
        // characters with colons at every third position; anything else returns 0. The argument
        // must not be null.
        if (mac.matches("..:..:..:..:..:..")) {
            String macText = mac.replaceAll(":", "");
            if (macText.length() == 12) {
                for (int i = 0; i < macText.length(); i += 2) {
                    // Two hex digits make one byte, shifted in from the right. Example:
                    // 00:1A:2B:3C:4D:5E gives 0x001A2B3C4D5E.
                    int macByte = Character.digit(macText.charAt(i), 16) << 4 | Character.digit(macText.charAt(i + 1), 16);
                    addr = addr << 8 | macByte;
                }
            }
        }
        return addr;
    }

    public static long getMacAddressFromArpCache(String addr) {
        long macAddress = 0;

        if (addr == null) {
            return macAddress;
        }

        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/net/arp"));
            String line;
            while ((line = br.readLine()) != null) {
                // Columns are split on runs of spaces: column 0 is the IP address and column 3 the
                // hardware address. The header line never equals an address, and if several lines
                // match, the last one wins.
                String[] words = line.split(" +");
                if (words != null && words.length >= 4) {
                    String ipAddress = words[0];
                    if (addr.equals(ipAddress)) {
                        String macAddr = words[3];
                        macAddress = getMacAddressAsLong(macAddr);
                    }
                }
            }
            br.close();
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }

        // Returns 0 for a null address, an address not in the table, or a read failure.
        return macAddress;
    }

    public static boolean validPrivateIpAdress(String addr) {
        boolean ok = true;
        Vector<Integer> v = splitIPAdress(addr);
        if (v.size() != 4)
            return false;
        Integer i = v.elementAt(0);

        if (127 == i) ok = false;       // Loopback addresses
        else if (i == 0) ok = false;  // Default route header
        else if (i >= 224 && i <= 239 ) ok = false; // Multicast range;

        return ok;
    }

    public static boolean validPrivateMask(String maskAddr) {
        Vector<Integer> v = splitIPAdress(maskAddr);
        if (v.size() != 4)
            return false;  // Couldn't split mask

        int i = 0;
        for (i = 0; i < 4; i++) {
            if (255 != v.elementAt(i)) break;
        }
        // All 255
        if (  i == 4 )
            return false;

        // check first octet that is not 255
        if (v.elementAt(i) != 0) {
            // must be 0,128, 192,224,240,248,252,254
            switch (v.elementAt(i)) {
                case 0:
                case 128:
                case 192:
                case 224:
                case 240:
                case 248:
                case 252:
                case 254:
                    break;
                default:
                    return false;
            }
            i++;
        }
        // Must be 0
        while ( i < 4) {
            if (0 != v.elementAt(i)) {
                return false;
            }
            i++;
        }
        return true;
    }


    public static boolean ipAdressesInSameSubnet(String addr1, String addr2, String mask) {
        Vector<Integer> v1 = splitIPAdress(addr1);
        Vector<Integer> v2 = splitIPAdress(addr2);
        Vector<Integer> vm = splitIPAdress(mask);

        if (v1.size() != 4 || v2.size() != 4 || vm.size() != 4)
            return false;
        
        for (int i = 0; i < 4; i++) {
            int i1 = v1.elementAt(i) & vm.elementAt(i);
            int i2 = v2.elementAt(i) & vm.elementAt(i);
            if (i1 != i2) {  // anded address differs
                return false;
            }
        }
        return true;
    }

    private static Vector<Integer> splitIPAdress(String addr) {
        Vector<Integer> v = new Vector<Integer>();
        // Exactly four pieces are needed, otherwise the vector comes back empty; a null address
        // throws. Empty pieces are skipped instead of rejected, so the result can have fewer than
        // four entries, and callers reject any size other than 4.
        String[] vStr = addr.split("\\.");
        if (4 == vStr.length) {

            for (String i : vStr) {
                if (i.length() > 0) {
                    // Check that string is numeric
                    String t = i.replaceAll("\\s+","");   //removes all whitespace
                    // Once whitespace and digits are removed, anything left marks the piece as not
                    // numeric, and the partial vector is returned.
                    t = t.replaceAll("\\d","");  // removes all digits
                    if (t.length() != 0 )
                        return v;

                    int num;
                    try {
                        // Whitespace passed the check above but still makes parseInt fail, as do
                        // numbers too large for an int.
                        num = Integer.parseInt(i);
                    } catch (NumberFormatException e) {   // whitespace or too many digits
                        return v;
                    }
                    // Each octet must be in 0 to 255; otherwise the partial vector is returned.
                    if (num < 0 || num > 255) {
                        return v;
                    }
                    v.add(num);
                }
            }
        }
        return v;
    }

    // -------------------------------------------------------------------------------------------
    // http put task


    /**
     * Asynchronous http put to target url
     */
    public static class AsyncHttpPut extends AsyncTask<String, Void, String> {

        HttpPutTaskListener delegate;
        String mData = null;
        /**
         * Stays null on success and holds the exception message on failure; it is the value handed
         * to the listener.
         */
        protected String responseStr = null;

        public interface HttpPutTaskListener {
            void OnError(String error);
        }

        public AsyncHttpPut(String data, HttpPutTaskListener asynchtask) {
            mData = data;
            this.delegate = asynchtask;
        }

        protected void postData(String address, String contentType) {
            try {
                URL url = new URL(address);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("Content-Type", contentType);
                connection.setDoOutput(true);
                connection.setRequestMethod("PUT");
                // The body is written with the platform default charset, and the output stream
                // must be written and closed before the response is requested.
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(mData);
                writer.close();
                // Requesting the input stream makes the request complete, and for HTTP error
                // statuses it throws, which turns the status into an error message; the response
                // body is never read.
                InputStreamReader reader = new InputStreamReader(connection.getInputStream());
                reader.close();
                connection.disconnect();
            }
            catch (Exception ex) {
                Log.e(TAG, ex.getMessage());
                responseStr = ex.getMessage();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Expects params[0] to be the URL and params[1] the content type.
            postData(params[0], params[1]);
            return responseStr;
        }

        @Override
        protected void onPostExecute(String response) {
            // OnError runs on the UI thread after every request, with null when the PUT succeeded.
            delegate.OnError(responseStr);
        }
    }

    // -------------------------------------------------------------------------------------------
    // internet check task

    /**
     * Resolves a host in the background, retrying until the timeout, and reports the result.
     */
    public static class InternetCheckTask extends AsyncTask<Uri, Integer, String> {

        protected String responseStr = null;
        protected boolean responseOk = false;
        protected long mTimeoutMsec = 0;
        protected ResponseHandler delegate = null;

        /**
         * Internet check result callbacks
         */
        public interface ResponseHandler {
            void OnSuccess();
            void OnError (String xception);
        }

        /**
         * A timeout of 0 means a single lookup attempt with no retries.
         */
        public InternetCheckTask(long timeoutMsec, ResponseHandler responseHandler) {
            mTimeoutMsec = timeoutMsec;
            delegate = responseHandler;
        }

        @Override
        protected String doInBackground(Uri... urls) {
            long start = System.currentTimeMillis();

            String error = "";
            boolean dnsOk = false;
            // Retries the lookup until it succeeds or the elapsed time passes the timeout,
            // sleeping 500 ms between attempts. Example: with instant failures and a 2000 ms
            // timeout, attempts run near 0, 500, 1000, 1500, 2000 and 2500 ms.
            while (!dnsOk) {
                try {
                    // A null URI falls back to the default check host.
                    String host = (urls[0] == null ? INTERNET_CHECK_HOST : urls[0].getHost());
                    InetAddress addr = InetAddress.getByName(host);
                    if (addr != null) {
                        Log.i(TAG, String.format("InetAddress.getByName SUCCEEDED -> %s:%s", host, addr.getHostAddress()));
                        dnsOk = true;
                        break;
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "InetAddress.getByName FAILED -> " + ex.getMessage());
                    error = ex.getMessage();
                    dnsOk = false;
                }

                if (mTimeoutMsec == 0L || (System.currentTimeMillis() - start) > mTimeoutMsec) {
                    // Give up
                    break;
                }
                NetworkUtils.sleep(500);
            }
            try {
                if (dnsOk) {
                    // The callbacks run here on the background thread, not the UI thread; an
                    // exception thrown by one is logged and its message becomes the result.
                    delegate.OnSuccess();
                } else {
                    delegate.OnError(error);
                }
            } catch (Exception e) {
                Log.e(TAG, "InternetCheckTask delegate EXCEPTION -> " + e.getMessage());
                error = e.getMessage();
            }
            // "" after a successful lookup, unless the callback threw; otherwise the last lookup
            // error message.
            return error;
        }
    }

    /**
     * Returns true only when the sleep was interrupted; other failures are logged and return
     * false.
     */
    private static boolean sleep(int msec) {
        try {
            Thread.sleep(msec);
        } catch (InterruptedException e) {
            return true;  // Indicates interrupted exception
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        }
        return false;
    }

}
