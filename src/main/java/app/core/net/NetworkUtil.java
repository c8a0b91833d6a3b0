package app.core.net;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The phone's own Wi-Fi hotspot: whether it is on and the phone's address in it.
 */
public class NetworkUtil {

    public static boolean isWifiApEnabled(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        try {
            return (Boolean) WifiManager.class.getMethod("isWifiApEnabled").invoke(wifi);
        } catch (Exception e) {
            return false;
        }
    }

    /** The IPv4 address of the hotspot interface (ap*, swlan*, wlan*), or null. */
    public static String getApIpAddress() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = nif.getName();
                if (!name.startsWith("ap") && !name.startsWith("swlan") && !name.startsWith("wlan")) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
