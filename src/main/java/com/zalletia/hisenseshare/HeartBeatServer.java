/*
 * Keeps the application's device socket alive from a started service. Every three seconds a
 * handler on the main thread writes a heartbeat. When that write fails with a socket error, it
 * closes the old socket, connects a new one to the device address held by the application, stores
 * it and sends authentication again. onStart arms the first tick, and the stopped flag set in
 * onDestroy ends the rescheduling. Repeated reconnect failures while the app is not in the
 * foreground clear the static running flag and end the loop.
 */
package com.zalletia.hisenseshare;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;

@SuppressLint("HandlerLeak")
public class HeartBeatServer extends Service {

	/**
	 * Starts true, so no tick reschedules before onStart. onDestroy sets it again, so the next
	 * tick neither reconnects nor reschedules.
	 */
	private boolean stopped = true;
	private ContextApp app;
	/**
	 * Counts consecutive failed reconnects. A successful heartbeat write or reconnect resets it to
	 * 0.
	 */
	private int missedBeats = 0;
	public static Boolean running = true;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		this.stopped = true;
		super.onDestroy();
	}

	// 向服务端发送认证指令
	private void sendAuth(int port, String username) {
		// Writes the auth command with the external storage path, the given port and the user
		// name. A write failure is only logged.
		Socket socket = app.getSocket();
		if (socket != null) {
			try {
				String command = "auth\r\n"
						+ Environment
								.getExternalStorageDirectory()
								.getAbsolutePath() + " " + port + " " + username
						+ "\r\n\r\n";
				socket.getOutputStream().write(command.getBytes());
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	private Handler heartBeatHandler = new Handler() {
		@SuppressLint("ShowToast")
		@Override
		public void handleMessage(Message msg) {
			if (app != null) {
				Socket socket = app.getSocket();
				if (socket != null) {
					// 发送心跳包
					try {
						sendHeartBeat(socket);
					} catch (Exception ex) {
						// sendHeartBeat passes its IOException on, so a failed write reaches
						// the SocketException branch.
						if (ex instanceof SocketException) {
							if (!stopped) {
								if (app.getSocket() != null) {
									try {
										try {
											app.getSocket().getInputStream()
													.close();
											app.getSocket().getOutputStream()
													.close();
											app.getSocket().close();
										} catch (Exception e2) {
											e2.printStackTrace();
										}
									} catch (Throwable e) {
										throw e;
									}
								}

								// The connect waits up to 3000 ms, and the new socket then gets a
								// 500 ms read timeout before it is stored.
								Socket reconnectSocket = new Socket();
								try {
									Log.d("belnenex", "reconnect devices...........");
									reconnectSocket.connect(
											new InetSocketAddress(InetAddress
													.getByName(app
															.getDeviceIp()), app
													.getDevicePort()), 3000);
									reconnectSocket.setSoTimeout(500);
									app.setSocketDefault(reconnectSocket);
									// 流传输数据之前向服务端发送认证
									sendAuth(app.getServerPort(), "Onelong");
									Log.i("com.zalletia.belnenex", "reconnected");
									missedBeats = 0;
								} catch (Exception ex2) {
									// These returns skip the rescheduling at the end, so no
									// further tick runs until onStart arms one again.
									if (HisenseClientActivity.featureEnabled) return;
									// Example: the third failure in a row raises the count to 3,
									// which exceeds 2, so the loop ends unless the app is in the
									// foreground.
									missedBeats++;
									if (missedBeats > 2 && !isAppForeground()) {
										running = false;
										return;
									}
								}
							}
						}
					}
				}
			}
			if (!stopped) {
				// Dropping any pending tick before queuing the next keeps a single three-second
				// cycle.
				this.removeMessages(0);
				sendEmptyMessageDelayed(0, 3000);
			}
		}
	};

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		app = (ContextApp) getApplication();
		this.stopped = false;
		new Thread(new Runnable() {
			public void run() {
			}
		}).start();
		this.heartBeatHandler.removeCallbacks(null);
		// The first heartbeat goes out three seconds after start.
		this.heartBeatHandler.sendEmptyMessageDelayed(0, 3000);
	}

	private void sendHeartBeat(Socket socket) throws IOException {
		socket.getOutputStream().write("HeartBeat\r\nlive\r\n\r\n".getBytes());
		socket.getOutputStream().flush();
		missedBeats = 0;
	}

	/**
	 * True only when a process named after this package reports foreground importance. A null
	 * process list counts as background.
	 */
	public boolean isAppForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

}
