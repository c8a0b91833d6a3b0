/*
 * Receives UDP packets on a worker thread and passes each to the listener, if one is set.
 * startThread names the worker after the socket's local address and port and starts it. The loop
 * runs only while worker is the current thread, so stopThread ends it by calling close and
 * clearing worker, and a null from receive also ends it.
 */
package com.belnenex.sensormonitor;

import android.os.Process;
import android.util.Log;

import java.net.DatagramSocket;

public class ResponseThread extends UdpSocketThread implements Runnable {
	private String threadName;
    private Thread worker = null;

    public interface ResponseListener {
        public void onPacketReceived(ReceivedPacket packet);
    }
    
    private ResponseListener listener;
    public ResponseThread(int port, String name) {
    	super(port);
        this.threadName = name;
    }
    
    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }
    
    public void startThread() {
    	Log.d(threadName, "responseThread start");
        StringBuffer fullName = new StringBuffer(this.threadName + "/");
        DatagramSocket socket = getSocket();
        if (socket.getLocalAddress() != null) {
            fullName.append(socket.getLocalAddress());
            fullName.append(':');
            fullName.append(socket.getLocalPort());
        }
        Log.d(this.threadName, "thread name:" + fullName.toString());
        worker = new Thread(this, fullName.toString());
        worker.start();
    }
    public void stopThread() {
    	close();
        worker = null;
    }
    
    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
        Thread me = Thread.currentThread();
        while (worker == me) {
        	Thread.yield();
            ReceivedPacket response = receive();
            if (response == null)
                return;
            // Reading the field once means the null check and the call use the same listener;
            // without one, packets are dropped.
            ResponseListener listener = this.listener;
            if (listener != null) {
                listener.onPacketReceived(response);
            }
        }
    }
    
}
