/*
 * Rebuilds frames from a stream of numbered packets, each a 44-byte big-endian header followed by
 * payload, and passes every finished frame to a FrameListener. handlePacket appends payloads to
 * one static buffer while packet indices run 0, 1, 2 and so on in order. A frame ends on the
 * packet whose index equals the packet count, or when a new index 0 arrives. It is flagged
 * complete only if no index was skipped and its byte count equals the size from the header. The
 * buffer is reset right after the callback, so the listener must use the stream before returning.
 */
package com.zalletia.hisenseshare.tvremote;

import java.io.ByteArrayOutputStream;

public class FrameAssembler {
	
	public interface FrameListener{
		public void onFrameComplete(int requestId,ByteArrayOutputStream stream,boolean complete,String ipAddress);
	}

	/**
	 * get a big-endian integer from the byte array.
	 */
	public static int readInt(byte[] src, int offset) {
		// Big-endian, unlike AppsInfoCache.readInt: bytes 00 00 01 00 give 256.
		int result = (((src[offset + 0] & 0xFF) << 24)
				| ((src[offset + 1] & 0xFF) << 16) | ((src[offset + 2] & 0xFF) << 8) | (src[offset + 3] & 0xFF));
		return result;
	}

	/**
	 * get a long integer from the byte array.
	 */
	public static long readLong(byte[] src, int offset) {
		long value = 0;
		for (int i = offset; i < offset + 8; i++) {
			// XOR acts as OR here because the low 8 bits are zero after the shift; the first byte
			// ends up in the top position.
			value = (value << 8) ^ (src[i] & 0xFF);
		}
		return value;
	}

	/**
	 * Static, so every FrameAssembler shares this one frame buffer.
	 */
	private static final ByteArrayOutputStream buffer = new ByteArrayOutputStream(512000);
	
	private FrameListener listener;
	private int frameIndex = 0;
	private int requestId;
	private int expectedSize;
	private boolean sequenceOk=true;
	
	public void setListener(FrameListener listener) {
		this.listener = listener;
	}


	public void handlePacket(String ipAddress,byte[] dataPacket) {
			if(dataPacket == null || dataPacket.length < 44) return;
			int messageType = readInt(dataPacket, 0);
			readInt(dataPacket, 4);
			readLong(dataPacket, 8);
			int size = readInt(dataPacket, 16);
			int currentIndex = readInt(dataPacket, 20);
			int packetCount = readInt(dataPacket, 24);
			readLong(dataPacket, 28);
			int payloadLength = readInt(dataPacket, 36);
			int id = readInt(dataPacket, 40);
			// Only message type 1 is assembled; of the header, only size, the two indices, payload
			// length and id are used.
			if(messageType != 1) return;
			// The payload after the header must fit in the packet.
			if(payloadLength < 0 || payloadLength > dataPacket.length - 44) return;
			// Example with packetCount 2: index 0 is appended with frameIndex left at 0, index 1
			// sets frameIndex to 1, and index 2 matches packetCount and closes the frame.
			if(frameIndex > 0 && frameIndex < packetCount && packetCount == currentIndex ){
			    frameIndex = 0;
			    buffer.write(dataPacket, 44, payloadLength);
			    if(listener != null){
			    	// expectedSize and requestId still hold the previous packet's values, because
			    	// they are updated only at the end of this call.
			    	listener.onFrameComplete(requestId, buffer, sequenceOk&&expectedSize==buffer.size(), ipAddress);
			    }
			    sequenceOk = true;
			    buffer.reset();
			}else{
				if(currentIndex==0&&frameIndex == 0){
					buffer.write(dataPacket, 44, payloadLength);
				}else if(currentIndex>0 && currentIndex==frameIndex+1){
					frameIndex = currentIndex;
					buffer.write(dataPacket, 44, payloadLength);
				}else if(currentIndex==0&&frameIndex>0){
					frameIndex = currentIndex;
					if(listener != null){
						listener.onFrameComplete(requestId, buffer, sequenceOk&&expectedSize==buffer.size(), ipAddress);
					}
					sequenceOk = true;
					buffer.reset();
					buffer.write(dataPacket, 44, payloadLength);
				}else{
					// Out-of-order index: the payload is dropped and the frame is marked
					// incomplete; appending resumes if the next index follows this one.
					frameIndex = currentIndex;
					sequenceOk = false;
				}
			}
			expectedSize = size;
			requestId = id;
	}   

}
