/*
 * Background service that starts the local socket server, with the directory "/" passed as its
 * root, when the service is created. It publishes the server's port on the application object so
 * that other screens can build URLs, and stops the server when destroyed. Binding is not
 * supported, as onBind returns null.
 */
package com.zalletia.hisenseshare;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;

import com.zalletia.hisenseshare.http.SocketServer;

import java.io.File;

/**
 * Local server service.
 */
public class WebServer extends Service {

	private ContextApp app;

	private final SocketServer serverHelper = new SocketServer(this);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.app = (ContextApp) this.getApplication();
		if (!this.serverHelper.isRunning()) {
			this.serverHelper.start(this, new File("/"));
		}
		this.app.setServerPort(this.serverHelper.getPort());
		Log.d("belnenex", "webserver onCreate...." + Process.myPid());
	}

	@Override
	public void onDestroy() {
		if (this.serverHelper.isRunning()) {
			this.serverHelper.stop();
		}
		super.onDestroy();
		Log.d("belnenex", "webserver onDestroy...." + Process.myPid());
	}
}
