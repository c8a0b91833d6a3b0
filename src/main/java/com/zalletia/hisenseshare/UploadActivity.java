/*
 * Shows the URL at which the local server can be reached: the device's Wi-Fi IPv4 address joined
 * with the "port" intent extra. If there is no Wi-Fi address or no port, it shows a short toast
 * and closes itself instead.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.h3c.android.MagicShare.R;

public class UploadActivity extends Activity {

	private TextView ipView;
	private Button backButton;

	/**
	 * Reads bytes from the lowest to the highest, the lowest giving the first octet; for example
	 * 0x0101A8C0 gives 192.168.1.1.
	 */
	private static String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
	}

	public String getLocalIp() {
		String ip = "0.0.0.0";
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		try {

			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			int ipAddress = wifiInfo.getIpAddress();
			ip = intToIp(ipAddress);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ip;
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.upload);
		ipView = (TextView) findViewById(R.id.textip);
		backButton = (Button) findViewById(R.id.re_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String ip = getLocalIp();
		String port = getIntent().getStringExtra("port");
		// Without either piece there is no usable URL, so the screen closes right away.
		if (ip.equals("0.0.0.0") || port == null) {
			Toast.makeText(this, R.string.snapstop, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			ipView.setText(getString(R.string.wifi_tip) + "\n\n" + "http://" + ip + ":" + port);
		}

		super.onCreate(savedInstanceState);
	}
}
