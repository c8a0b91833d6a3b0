/*
 * Frames commands for UDP: subclasses supply the payload through toBytes and fromBytes, the packet
 * constructor parses the header and hands the payload to fromBytes, and send wraps toBytes in a
 * header and sends one datagram from a short-lived thread. Header bytes outside the type and
 * length fields are never read, and on send they stay zero.
 */
package com.belnenex.sensormonitor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * 传感器通道（UDP 12305）上的一个包：20 字节大端头（@0 类型，@12 负载长度），其后是 toBytes() 的负载
 */
public abstract class SensorCommand {
    private static final int HEADER = 20;
    private int type;
    private String host;
    private int port;

    protected SensorCommand() {
    }

    public SensorCommand(ReceivedPacket packet) {
        byte[] data = packet.getData();
        // If the packet is shorter than the header, the length is zero or less, or the length runs
        // past the received bytes, fromBytes is skipped. Example: 30 bytes allow lengths 1 to 10,
        // and a length of 10 copies bytes 20 to 29.
        if (data.length >= HEADER) {
            type = ByteUtils.bytesToInt(data, 0, 3);
            int length = ByteUtils.bytesToInt(data, 12, 15);
            if (length > 0 && length <= data.length - HEADER) {
                // fromBytes runs inside this constructor, which is before the subclass's own field
                // initializers run.
                fromBytes(subBytes(data, HEADER, HEADER + length - 1));
            }
        }
    }

    protected abstract void fromBytes(byte[] buffer);

    protected abstract byte[] toBytes();

    public void setType(int type) {
        this.type = type;
    }

    public int getControlType() {
        return type;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /** 在新线程里发出，不占主线程 */
    public void send() {
        final byte[] payload = toBytes();
        final byte[] data = new byte[HEADER + payload.length];
        putBytes(data, ByteUtils.intToBytes(type, 4), 0, 3);
        putBytes(data, ByteUtils.intToBytes(payload.length, 4), 12, 15);
        putBytes(data, payload, HEADER, data.length - 1);
        // host and port are read when the thread runs, not at this call, and a failed lookup or
        // send is only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        }).start();
    }

    public String describe() {
        return "type=" + type + " payload=" + Arrays.toString(toBytes());
    }

    /** 取 buffer 的 begin 到 end（含）字节 */
    protected static byte[] subBytes(byte[] buffer, int begin, int end) {
        // The end index is inclusive, so one is added because copyOfRange excludes its end.
        return Arrays.copyOfRange(buffer, begin, end + 1);
    }

    /** 把 src 写到 buffer 的 begin 到 end（含）位置 */
    protected static void putBytes(byte[] buffer, byte[] src, int begin, int end) {
        // src must hold at least end - begin + 1 bytes. For an empty payload, end is begin - 1 and
        // nothing is copied.
        System.arraycopy(src, 0, buffer, begin, end - begin + 1);
    }
}
