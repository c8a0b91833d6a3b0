/*
 * Wraps received datagram bytes and returns them trimmed to the packet's length, copied once and
 * cached so each later getData call returns that same array.
 */
package com.belnenex.sensormonitor;

import java.net.DatagramPacket;

public class ReceivedPacket {
    
    private DatagramPacket packet = null;
    private byte[] cachedData = null;
    
    public ReceivedPacket(byte[] data, int len) {
        packet = new DatagramPacket(data, len);
    }
    
    public void setTimeoutMillis(long timeoutMillis) {
    }
    
    public void setLabel(String label) {
    }
    
    public byte[] getData() {
        // Changes made to the packet after the first call are not seen.
        if (cachedData != null) return cachedData;
        
        DatagramPacket packet = getPacket();
        int len = packet.getLength();
        cachedData = new byte[len];
        System.arraycopy(packet.getData(), 0, cachedData, 0, len);
        return cachedData;
    }
    
    public DatagramPacket getPacket() {
        return packet;
    }
    
    public String toString() {
        // Decodes the bytes with the platform default charset.
        return new String(getData());
    }
}
