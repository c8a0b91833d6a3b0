/*
 * Joins a Wi-Fi access point given as BSSID, password and SSID, then watches system broadcasts
 * until the join succeeds or the supplicant reports an error. connect builds a WifiConfiguration
 * for an open, WEP or pre-shared-key network, adds and enables it, registers the receiver and sets
 * connecting. The receiver either removes the network when an error extra arrives or, once Wi-Fi
 * is connected to the requested BSSID, shows a toast, unregisters and calls the ConnectCallback.
 * Both ending paths clear connecting and dismiss the progress dialog.
 */
package com.zalletia.hisenseshare;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import com.h3c.android.MagicShare.R;

import java.util.ArrayList;

public class WifiConnector {
	public static interface ConnectCallback {
		boolean onConnected();
	}

	/**
	 * Configuration of the current attempt; the receiver adds it again and compares its BSSID with
	 * the live connection.
	 */
	WifiConfiguration config;
	private WifiManager wifiManager;
	/**
	 * Id of the network added for the current attempt, removed again on an authentication error.
	 */
	private int networkId;
	private IntentFilter intentFilter;
	private String password = "";
	private String ssid;
	private Context context;
	private ProgressDialog progressDialog;
	private String connectedMessage;

	private WifiConnector.ConnectCallback callback;

	public WifiConnector(Context context, ProgressDialog progressDialog) {
		this.context = context;
		this.progressDialog = progressDialog;
		connectedMessage = context.getResources().getString(
				R.string.wificonnected);
		connecting = false;
		wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
		intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	}

	/**
	 * True from a completed connect call until that attempt ends; the receiver ignores broadcasts
	 * while it is false.
	 */
	private boolean connecting;

	/**
	 * Accepts only 0-9, A-F and a-f.
	 */
	private static boolean isHexKey(String key) {
		for (int i = -1 + key.length(); i >= 0; i--) {
			char c = key.charAt(i);
			if (((c < '0') || (c > '9'))
					&& ((c < 'A') || (c > 'F'))
					&& ((c < 'a') || (c > 'f')))
				return false;
		}
		return true;
	}

	/**
	 * Keys of 10, 26 or 58 hex digits are stored raw by connect; any other key, such as a
	 * 5-character one, is quoted and treated as ASCII text.
	 */
	private static boolean isValidWepKey(String key) {
		int n = key.length();
		if ((n != 10) && (n != 26) && (n != 58))
			return false;
		else
			return isHexKey(key);
	}

	void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			Log.e("WifiConnector", "dissmiss the progress");
		}
	}

	/**
	 * The id returned by addNetwork is written back into the configuration for later use, and
	 * enabling with true asks the system to connect to this network.
	 */
	public void addAndEnable(WifiConfiguration wifiConfig) {
		if (wifiConfig == null) {
			return;
		}
		wifiConfig.networkId = this.wifiManager
				.addNetwork(wifiConfig);
		this.wifiManager.enableNetwork(wifiConfig.networkId, true);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			String action = intent.getAction();

			if (intent.getAction().equals(
					WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {
				// only an authentication error during a connection attempt is handled here
				if (!intent.hasExtra("supplicantError")
						|| !WifiConnector.this.connecting) {
					return;
				}
				Toast.makeText(WifiConnector.this.context, ssid,
						Toast.LENGTH_SHORT).show();
				WifiConnector.this.wifiManager
						.removeNetwork(networkId);
				WifiConnector.this.context
						.unregisterReceiver(receiver);
				WifiConnector.this.connecting = false;
			} else {
				intent.getStringExtra("reason");
				ConnectivityManager cm = (ConnectivityManager) receiverContext
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = cm
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo.State state = networkInfo.getState();
				WifiInfo info = WifiConnector.this.wifiManager
						.getConnectionInfo();
				// While the supplicant connection changes and Wi-Fi is not connected, the
				// configuration is added and enabled again.
				if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {
					if (NetworkInfo.State.CONNECTED != state) {
						WifiConnector.this.addAndEnable(config);
					}
				}
				// wait until connected to the requested access point
				if ((NetworkInfo.State.CONNECTED != state) || !connecting
						|| (info.getBSSID() == null)
						|| !info.getBSSID().equals(config.BSSID)) {
					return;
				}
				if (info.getSSID() != null) {
					Toast.makeText(context, connectedMessage
							+ info.getSSID(), Toast.LENGTH_SHORT)
							.show();
				}
				// Unregistering before the callback ends the watch, so later broadcasts cannot
				// report the same connection twice.
				WifiConnector.this.context
						.unregisterReceiver(receiver);
				WifiConnector.this.connecting = false;
				if (WifiConnector.this.callback != null)
					WifiConnector.this.callback.onConnected();
			}
			dismissProgress();
		}
	};

	public void setCallback(ConnectCallback callback) {
		this.callback = callback;
	}

	/**
	 * @param accessPoint
	 *            [0] BSSID, [1] password, [2] SSID
	 * @param isOpen
	 *            open network without password
	 * @param isWep
	 *            WEP network
	 */
	public void connect(ArrayList<String> accessPoint,
			boolean isOpen, boolean isWep) {
		String bssid = accessPoint.get(0);
		this.password = accessPoint.get(1);
		String networkSsid = accessPoint.get(2);
		// Open networks need no key; this branch shows the dialog before adding the network, while
		// the secured branch shows it last.
		if (isOpen) {
			this.config = new WifiConfiguration();
			this.config.SSID = ("\"" + networkSsid + "\"");
			this.config.BSSID = bssid;
			this.config.status = WifiConfiguration.Status.ENABLED;
			this.config.priority = 1;
			this.config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			this.config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			this.config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			this.config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			showProgress();
			this.networkId = wifiManager.addNetwork(this.config);
			wifiManager.enableNetwork(networkId, true);
			context.registerReceiver(receiver, intentFilter);
			connecting = true;
		} else {
			this.config = new WifiConfiguration();
			this.config.SSID = ("\"" + networkSsid + "\"");
			this.config.BSSID = bssid;
			String str = this.password;
			// For WEP the key goes into slot 0, and both the 40- and 104-bit group ciphers are
			// allowed with open and shared authentication.
			if (isWep) {
				if (isValidWepKey(this.password)) {
					Log.d("xxx", "HEX = True!");
					this.config.wepKeys[0] = this.password;
				} else {
					Log.d("xxx", "HEX = False!");
					this.config.wepKeys[0] = ("\"" + this.password + "\"");
				}
				this.config.wepTxKeyIndex = 0;
				this.config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				this.config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
				this.config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
				this.config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
				this.config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
				this.config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
				this.config.priority = 1;
			} else {
				// A null password or a key shorter than 8 characters ends the call with a toast
				// before anything is added or registered, so no progress dialog appears.
				if (((str != null) && (str.length() < 8))
						|| (this.password == null)) {
					Toast.makeText(this.context, this.context.getResources()
							.getString(R.string.wifidisconnected3),
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					// The passphrase is quoted so the system treats it as ASCII text rather than a
					// hex key.
					this.config.preSharedKey = ("\"" + this.password + "\"");
				}
			}
			// networkId is read back from the configuration because addAndEnable stores it there.
			addAndEnable(this.config);
			this.networkId = this.config.networkId;
			this.context.registerReceiver(this.receiver, this.intentFilter);
			this.connecting = true;
			showProgress();
		}
	}

	/**
	 * Does nothing when the dialog is missing or already visible, so repeated calls are harmless.
	 */
	void showProgress() {
		if ((this.progressDialog != null) && (!this.progressDialog.isShowing()))
			this.progressDialog.show();
	}
}
