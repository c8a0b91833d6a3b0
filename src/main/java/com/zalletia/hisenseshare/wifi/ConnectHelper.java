package com.zalletia.hisenseshare.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Joins the Wi-Fi network a TV's QR code names (SSID and password) and tells the listener, on the
 * main thread, once the phone is on it or could not get there.
 */
public class ConnectHelper {
    private static final int CHECK_INTERVAL = 500;
    private static final int CHECK_LIMIT = 30;

    public interface ConnectListener {
        void onSuccess();

        void onFailure(int requestId, String errMsg);

        /** The join was started; the phone waits for the network. */
        default void onProgress(int requestId) {
        }

        /** An earlier join still runs, so this one was not started. */
        default void onIgnored(int requestId) {
        }
    }

    private final WifiManager wifiManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int requestId;
    private boolean connecting;

    public ConnectHelper(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void connect(final String ssid, String password, final ConnectListener listener) {
        final int id = ++requestId;
        if (connecting) {
            listener.onIgnored(id);
            return;
        }
        if (TextUtils.isEmpty(ssid)) {
            listener.onFailure(id, "ssid is empty");
            return;
        }
        if (isOn(ssid)) {
            listener.onSuccess();
            return;
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (TextUtils.isEmpty(password)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
        }
        int networkId = wifiManager.addNetwork(config);
        if (networkId == -1 || !wifiManager.enableNetwork(networkId, true)) {
            listener.onFailure(id, "cannot join " + ssid);
            return;
        }
        connecting = true;
        listener.onProgress(id);
        handler.postDelayed(new Runnable() {
            private int checks;

            @Override
            public void run() {
                if (isOn(ssid)) {
                    connecting = false;
                    listener.onSuccess();
                } else if (++checks >= CHECK_LIMIT) {
                    connecting = false;
                    listener.onFailure(id, "timeout joining " + ssid);
                } else {
                    handler.postDelayed(this, CHECK_INTERVAL);
                }
            }
        }, CHECK_INTERVAL);
    }

    /** True when the phone is on ssid and has its address there. */
    private boolean isOn(String ssid) {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info != null && info.getIpAddress() != 0 && ("\"" + ssid + "\"").equals(info.getSSID());
    }
}
