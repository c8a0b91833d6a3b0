package com.belnenex.sensormonitor;

import java.nio.ByteBuffer;

public class ByteUtils {

	public static float bytesToFloat(byte[] bytes){
	    return ByteBuffer.wrap(bytes).asFloatBuffer().get();  
	}
	
	/**
	 * Big-endian read of bytes begin through end inclusive; more than four bytes drop the high
	 * ones, e.g. {0x01,0x02} gives 258.
	 */
	public static int bytesToInt(byte[] byteNum,int begin,int end) {  
        int num = 0;  
        for (int ix = begin; ix <= end; ++ix) {  
            num <<= 8;  
            num |= (byteNum[ix] & 0xff);  
        }
        return num;  
    }  
	
	/**
	 * ByteBuffer defaults to big-endian, matching bytesToFloat.
	 */
	public static byte[] floatToBytes(float v){
	    ByteBuffer bb = ByteBuffer.allocate(4);  
	    byte[] tmp = new byte[4];  
	    bb.asFloatBuffer().put(v);  
	    bb.get(tmp);
	    return tmp;
	}
 
	/**
	 * Despite the name, flag is the byte count and the order is always big-endian.
	 */
	public static byte[] intToBytes(int len, int flag)
	{
	    return longToBytes(len, flag, 1);
	}
	/**
	 * bigorlittle 1 writes most significant byte first; anything else writes least first. E.g. 258
	 * in 2 bytes: {01,02} or {02,01}.
	 */
	public static byte[] longToBytes(long x, int bytarrlenth, int bigorlittle)
	{
	    byte[] bytarr=new byte[bytarrlenth];
	    if(bigorlittle==1)
	    {
	        for(int i=0;i<bytarrlenth;i++)
	        {
	            bytarr[i]=(byte) (x >> (bytarrlenth-1-i)*8 & 0xFF); 
	        }
	    }else{
	        for(int i=bytarrlenth-1;i>=0;i--)
	        {
	            bytarr[i]=(byte) (x >> i*8 & 0xFF); 
	        }
	    }
	    return bytarr; 
	}
}
