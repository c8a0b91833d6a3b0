package com.zalletia.escreen.util;

import java.nio.ByteBuffer;

/**
 * Cuts one JPEG frame into UDP packets for the TV. Each piece of at most 1400 bytes follows a 44-byte
 * big-endian header in the caller's 1450-byte buffer, the header the TV's own frames carry
 * (tvremote/FrameAssembler): @0 type 1, @4 stream, @8 time, @16 JPEG size, @20 piece index,
 * @24 index of the last piece, @28 rotation, @36 piece length, @40 frame number.
 */
public class FrameEncoder {

	public interface PacketListener {
		public void onPacket(byte[] packet);
	}

	private static final int HEADER = 44;
	private static final int PIECE = 1400;
	private PacketListener listener;

	public void setPacketListener(PacketListener listener) {
		this.listener = listener;
	}

	/**
	 * The listener gets the same buffer for every piece, so it must send it before returning.
	 */
	public void encode(int stream, long time, long frame, int rotation, byte[] buffer, byte[] jpeg) {
		int last = (jpeg.length - 1) / PIECE;
		ByteBuffer header = ByteBuffer.wrap(buffer);
		for (int i = 0; i <= last; i++) {
			int offset = i * PIECE;
			int length = Math.min(PIECE, jpeg.length - offset);
			header.putInt(0, 1).putInt(4, stream).putLong(8, time).putInt(16, jpeg.length).putInt(20, i)
					.putInt(24, last).putLong(28, rotation).putInt(36, length).putInt(40, (int) frame);
			System.arraycopy(jpeg, offset, buffer, HEADER, length);
			if (listener != null) {
				listener.onPacket(buffer);
			}
		}
	}
}
