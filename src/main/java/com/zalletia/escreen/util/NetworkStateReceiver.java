/*
 * Calls onDone when a broadcast reports either a Wi-Fi network disconnected or Wi-Fi turned off.
 * Every matching broadcast triggers it, so it can fire several times.
 */
package com.zalletia.escreen.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Tells the callback when Wi-Fi goes down: turned off, or its network disconnected.
 */
public class NetworkStateReceiver extends BroadcastReceiver {
	private final Callback callback;

	public NetworkStateReceiver(Callback callback) {
		this.callback = callback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		// A missing wifi-state extra reads as -1, which never equals WIFI_STATE_DISABLED.
		if ((info != null && info.getState() == NetworkInfo.State.DISCONNECTED)
				|| intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1) == WifiManager.WIFI_STATE_DISABLED) {
			callback.onDone();
		}
	}
}
