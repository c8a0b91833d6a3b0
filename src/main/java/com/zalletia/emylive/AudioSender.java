/*
 * Captures mono 16-bit PCM from the microphone at 11025 Hz and sends it as UDP datagrams to host
 * and port on its own thread until shutdown is called. run opens the socket, resolves the host and
 * starts the recorder, then loops reading one buffer and sending it. shutdown is called from
 * another thread: it sets the volatile flag, stops the recorder and closes the socket, and the
 * loop then ends.
 */
package com.zalletia.emylive;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class AudioSender extends Thread {

	private final String host;
	private final int port;

	private volatile boolean stopped;
	private DatagramSocket socket;
	private AudioRecord audioRecord;

	public AudioSender(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * May run while the loop in run is active; the loop's own catch keeps errors from the stopped
	 * recorder or closed socket from ending the thread, and it exits at its next check of stopped.
	 */
	public void shutdown() {
		this.stopped = true;
		if (audioRecord != null) {
			try {
				audioRecord.stop();
				audioRecord.release();
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			}
		}
		if (socket != null) {
			try {
				socket.disconnect();
				socket.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void run() {
		try {
			socket = new DatagramSocket();
			socket.setSendBufferSize(2048);
		} catch (SocketException e) {
			e.printStackTrace();
			return;
		}
		try {
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
			// Each 320-byte buffer holds 160 samples, about 14.5 ms of audio at 11025 Hz (160 /
			// 11025). The 256 buffers are used in turn, so sequence 257 reuses buffer 1.
			byte[][] packetBuffers = new byte[256][320];
			InetAddress remoteAddress = InetAddress.getByName(host);
			int packetSequence = 0;
			int bufferSize = AudioRecord.getMinBufferSize(11025,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 11025,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			audioRecord.startRecording();
			while (!stopped) {
				try {
					byte[] packetBuffer = packetBuffers[(packetSequence++ % packetBuffers.length)];
					audioRecord.read(packetBuffer, 0, packetBuffer.length);
					DatagramPacket packet = new DatagramPacket(packetBuffer,
							packetBuffer.length, remoteAddress, port);
					socket.send(packet);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			// Released here too, for a shutdown that came before the recorder and socket were made.
			audioRecord.release();
			socket.close();
		} catch (UnknownHostException uhex) {
			uhex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}
}
