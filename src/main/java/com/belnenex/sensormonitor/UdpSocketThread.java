/*
 * Receives datagrams on one fixed port, with one blocking receive per call.
 */
package com.belnenex.sensormonitor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * 绑定固定 UDP 端口的收包套接字；先设 SO_REUSEADDR 再绑定，同机其他程序可以共用该端口
 */
public class UdpSocketThread {
    private DatagramSocket socket;

    public UdpSocketThread(int port) {
        try {
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            // A failure is only printed, which leaves the socket unbound, or null if creating it
            // failed.
            socket.bind(new InetSocketAddress(port));
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    public DatagramSocket getSocket() {
        return socket;
    }

    /** 阻塞到收到一个包；套接字关闭或出错时返回 null */
    public ReceivedPacket receive() {
        // A new buffer on each call keeps earlier ReceivedPacket data from being overwritten.
        // Datagrams longer than 2048 bytes are truncated.
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            socket.receive(packet);
        } catch (IOException e) {
            return null;
        }
        return new ReceivedPacket(buffer, packet.getLength());
    }

    /**
     * Closing unblocks a pending receive, which then returns null.
     */
    public void close() {
        if (socket != null) {
            socket.close();
        }
    }
}
