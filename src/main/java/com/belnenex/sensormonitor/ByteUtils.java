/*
 * Converts floats and integers to and from big-endian byte arrays of fixed width, the layout
 * SensorDataPacket uses for its fields; float conversions rely on ByteBuffer's default big-endian
 * order.
 */
package com.belnenex.sensormonitor;

import java.nio.ByteBuffer;

public class ByteUtils {

	public static float bytesToFloat(byte[] bytes){
	    // Needs at least four bytes, else ByteBuffer throws an underflow.
	    return ByteBuffer.wrap(bytes).asFloatBuffer().get();  
	}
	
	/**
	 * Reads bytes begin through end inclusive, high byte first, masking each to unsigned;
	 * {0x01,0x02} gives 258, and more than four bytes shift the earliest out.
	 */
	public static int bytesToInt(byte[] bytes,int begin,int end) {  
        int num = 0;  
        for (int i = begin; i <= end; ++i) {  
            num <<= 8;  
            num |= (bytes[i] & 0xff);  
        }
        return num;  
    }  
	
	public static byte[] floatToBytes(float v){
	    ByteBuffer buffer = ByteBuffer.allocate(4);  
	    byte[] bytes = new byte[4];  
	    buffer.asFloatBuffer().put(v);  
	    buffer.get(bytes);
	    return bytes;
	}
 
	/**
	 * Writes value in byteCount bytes, always big-endian.
	 */
	public static byte[] intToBytes(int value, int byteCount)
	{
	    return longToBytes(value, byteCount, 1);
	}
	/**
	 * byteOrder 1 writes most significant byte first; anything else writes least first. E.g. 258
	 * in 2 bytes: {01,02} or {02,01}.
	 */
	public static byte[] longToBytes(long x, int length, int byteOrder)
	{
	    byte[] bytes=new byte[length];
	    if(byteOrder==1)
	    {
	        for(int i=0;i<length;i++)
	        {
	            bytes[i]=(byte) (x >> (length-1-i)*8 & 0xFF); 
	        }
	    }else{
	        for(int i=length-1;i>=0;i--)
	        {
	            bytes[i]=(byte) (x >> i*8 & 0xFF); 
	        }
	    }
	    return bytes; 
	}
}
