/*
 * Wraps one blocking TCP connection to a fixed host and port: connect opens it, send writes bytes
 * on it, and close shuts it so connect can be called again.
 */
package com.belnenex.mirror;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpClient {

    private Socket socket;
    private String host;
    private int port;

    public TcpClient(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public boolean connect() {
        try {
            socket = new Socket();
            InetAddress address = InetAddress.getByName(host);
            // Gives up after 5000 ms, and connect then reports false.
            socket.connect(new InetSocketAddress(address, port), 5000);
            // Disables Nagle batching, so small writes go out without waiting.
            socket.setTcpNoDelay(true);
            socket.setTrafficClass(0x88);
            socket.setSoTimeout(3000); // in miliseconds
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Any exception, including the one thrown when connect has not succeeded, makes this return
     * false.
     */
    public boolean send(byte[] data, int len) {
        try {
            socket.getOutputStream().write(data, 0, len);
            socket.getOutputStream().flush();
            return true;
        } catch (Exception e) {
            Log.d("belnenex", "send data failed.");
            return false;
        }
    }

    public void close() {
        if(socket != null) {
            try {
                socket.close();
                // The field is cleared only when close succeeds.
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
