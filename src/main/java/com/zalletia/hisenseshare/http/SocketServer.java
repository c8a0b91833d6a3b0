/*
 * Runs a blocking HTTP listener on Android. start binds a ServerSocket, trying ports upward from
 * 8888 until one binds. It then runs an accept loop on a cached thread pool, which hands each
 * connection to a RequestHandler along with the root directory. The loop ends when stop closes the
 * socket, which makes accept throw, or on any other error. Its finally block then closes the
 * socket and calls stopSelf on the WebServer.
 */
package com.zalletia.hisenseshare.http;

import android.content.Context;
import android.util.Log;

import com.zalletia.hisenseshare.WebServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SocketServer {
	private ServerSocket serverSocket;
	/**
	 * start replaces this with the bound port, so getPort returns 5454 only before start runs.
	 */
	private int port = 5454;
	private ExecutorService executor;
	/**
	 * volatile so that a stop called from another thread is seen by the accept loop.
	 */
	private volatile boolean running;
	private File rootDir;
	private Context context;

	public SocketServer(Context context) {
		this.context = context;
	}

	public int getPort() {
		return port;
	}

	public void start(final WebServer server, File rootDir) {
		this.rootDir = rootDir;
		if (executor != null)
			executor.shutdownNow();
		executor = Executors.newCachedThreadPool();
		boolean createServer = false;
		port = 8888;
		// Any IOException moves on to the next port, and the loop only exits once a bind succeeds.
		do {
			try {
				serverSocket = new ServerSocket(port);
				createServer = true;
			} catch (IOException e) {
				port++;
			}

		} while (!createServer);
		Log.d("belnenex", "WebServer start "+port+ " -- "+android.os.Process.myPid());
		running = true;
		Runnable run = new Runnable() {
			public void run() {
				try {
					while (running) {
						Log.d("belnenex", "begin accept connecting...");
						// accept blocks here. Each handler runs on the same pool as this loop.
						executor.execute(new RequestHandler(context,serverSocket.accept(), SocketServer.this.rootDir));
					}
					
				} catch (Exception e) {
					// the socket was closed or failed; shutdown happens in finally
				} finally{
					running = false;
					try {
						serverSocket.close();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					server.stopSelf();
					Log.d("belnenex","webserver is stopped "+android.os.Process.myPid()+" "
							+running);
				}
			}
		
		};
		executor.execute(run);
	}

	public boolean isRunning() {
		return running;
	}

	public void stop() {
		// Clearing the flag alone would not wake the blocked accept. Closing the socket makes
		// accept throw, so the loop's finally block runs.
		running = false;
		try {
			serverSocket.close();
		} catch (IOException e) {
		}
	}
}
