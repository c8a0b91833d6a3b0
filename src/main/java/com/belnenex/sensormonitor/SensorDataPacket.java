/*
 * Carries one sensor sample, three axis floats plus accuracy and sensor type, as a 20-byte
 * big-endian body written by toBytes and read by fromBytes, on top of SensorCommand's type and
 * sending.
 */
package com.belnenex.sensormonitor;

import android.hardware.SensorEvent;

public class SensorDataPacket extends SensorCommand {
    private float valueX;
    private float valueY;
    private float valueZ;
    private int accuracy;
    private int sensorType;
    
    /**
     * Only values[0..2] are read, so an event with fewer than three values throws.
     */
    public void readEvent(SensorEvent event){
    	valueX = event.values[0];
    	valueY = event.values[1];
    	valueZ = event.values[2];
    	accuracy = event.accuracy;
    	sensorType = event.sensor.getType();
    }
    
	public SensorDataPacket(int type) {
		setType(type);
	}
	
	public SensorDataPacket(ReceivedPacket packet) {
        super(packet);
    }
	
	@Override
	protected void fromBytes(byte[] buffer) {
		// Offsets match toBytes: floats at 0-11, accuracy at 12-15, type at 16-19.
		valueX = ByteUtils.bytesToFloat(subBytes(buffer, 0, 3));
		valueY = ByteUtils.bytesToFloat(subBytes(buffer, 4, 7));
		valueZ = ByteUtils.bytesToFloat(subBytes(buffer, 8, 11));
		accuracy = ByteUtils.bytesToInt(buffer, 12, 15);
		sensorType = ByteUtils.bytesToInt(buffer, 16, 19);
    }
	
	@Override
	protected byte[] toBytes(){
		byte[] buf = new byte[20];
    	putBytes(buf, ByteUtils.floatToBytes(valueX), 0, 3);
    	putBytes(buf, ByteUtils.floatToBytes(valueY), 4, 7);
    	putBytes(buf, ByteUtils.floatToBytes(valueZ), 8, 11);
    	putBytes(buf, ByteUtils.intToBytes(accuracy, 4), 12, 15);
    	putBytes(buf, ByteUtils.intToBytes(sensorType, 4), 16, 19);
    	return buf;
	}

}
