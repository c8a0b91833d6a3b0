/*
 * Keeps its own copy of the first len bytes of a buffer plus a timestamp, so later writes to the
 * source buffer do not reach it.
 */
package com.belnenex.mirror.frame;

public class FramePacket {

	private byte[] data;
	
	private int length ;
	
	private long timestamp ;
	
	public FramePacket(byte[] buffer,int len,int raw,long ts,boolean packet){
		timestamp = ts;
		data = new byte[len];
		length = len;
		System.arraycopy(buffer, 0, data, 0, len);
	}
	public byte[] getData(){
		return data;
	}
	public int getLength(){
		return length;
	}
	public long getTimestamp(){
		return timestamp;
	}
}
