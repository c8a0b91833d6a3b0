/*
 * Captures other apps' media playback as 16-bit stereo PCM, encodes it to AAC and sends it as
 * RTP-style UDP packets to the host and port given at construction. A RecordThread reads fixed
 * 1920-byte frames from an AudioRecord and puts them on the shared frameQueue. An EncodeThread
 * polls that queue, encodes each frame into a local buffer and hands the result to sendRtpPacket
 * with a running sequence number. start launches the recorder before the encoder, and stop ends
 * them in the same order.
 */
package com.belnenex.mirror;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;

import com.belnenex.mirror.frame.FramePacket;
import com.belnenex.mirror.frame.FrameQueue;
import com.belnenex.mirror.frame.WorkerThread;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

class AudioCaptureEncoder {

    private RecordThread recordThread = null;
    /**
     * Shared by both threads; the recorder empties it whenever it reaches 20 frames, so at 48000
     * Hz the encoder trails capture by at most about 200 ms of audio.
     */
    private FrameQueue frameQueue = new FrameQueue(20);
    private EncodeThread encodeThread = null;
    /**
     * Default capture rate, switched to 48000 by the constructor when the device model or, on API
     * 29 and above, a partition fingerprint contains brandName.
     */
    private int sampleRate = 44100;
    private String host = null;
    private int port = 0;
    private String brandName = "infinix";

    public AudioCaptureEncoder(String host, int port) {
        this.host = host;
        this.port = port;
        // Both sides of the OR test the same model string, lower-cased so the match ignores case.
        if (android.os.Build.MODEL.toLowerCase().contains(brandName) || android.os.Build.MODEL.toLowerCase().contains(brandName)) {
            sampleRate = 48000;
        }
        // The partition scan runs only when the model check did not already pick 48000.
        if(sampleRate!=48000) {
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                // Devices of this brand may also be recognised by their partition fingerprints
                List<Build.Partition> partitions = Build.getFingerprintedPartitions();
                boolean find = false;
                for(Build.Partition pa : partitions) {
                    if(pa.getFingerprint().toLowerCase().contains(brandName)) {
                        find = true;
                        break;
                    }
                }
                if(find == true) {
                    sampleRate = 48000;
                }
            }
        }
        Log.d("belnenex", "Android AudioEncoder init");
    }

    /**
     * Each thread is created only if absent, so calling start twice does not spawn duplicates.
     */
    public void start() {
        if(recordThread == null) {
            recordThread = new RecordThread();
            recordThread.startAndWait();
        }
        if(encodeThread == null) {
            encodeThread = new EncodeThread();
            encodeThread.startAndWait();
        }
    }

    /**
     * Clearing each reference lets a later start create fresh threads.
     */
    public void stop() {
        if(recordThread != null) {
            recordThread.stopAndJoin();
            recordThread = null;
        }
        if(encodeThread != null) {
            encodeThread.stopAndJoin();
            encodeThread = null;
        }
    }
    /**
     * Builds a 12-byte header followed by the encoded payload; nothing is sent when
     * server_audio_port is zero or negative.
     */
    private void sendRtpPacket(DatagramSocket udpSocket, InetAddress serverip, int server_audio_port,
                                       byte[] data, int len, int sequenceNumber, int timestamp) {
        try {
            byte trackId = 0;
            // Leaves room for 1012 payload bytes after the header; a larger len makes arraycopy
            // throw, and the catch below drops that packet.
            byte[] rtpHeader = new byte[1024];
            if (server_audio_port > 0) {
                rtpHeader[0] = (byte) (0x80); // version;
                rtpHeader[1] = (byte) (0x60); //PT
                // Only the low 16 bits of the sequence number fit; for example, 258 is written as
                // 0x01 then 0x02.
                rtpHeader[2] = (byte) (sequenceNumber >> 8);
                rtpHeader[3] = (byte) (sequenceNumber & 0xFF); // sequence number
                rtpHeader[4] = (byte) (timestamp >> 24);
                rtpHeader[5] = (byte) (timestamp >> 16);
                rtpHeader[6] = (byte) (timestamp >> 8);
                rtpHeader[7] = (byte) (timestamp >> 0);
                // Byte 8 is 1 because trackId is 0, and bytes 9 to 11 stay zero from the array
                // allocation.
                rtpHeader[8] = (byte) (1 + trackId);
                System.arraycopy(data, 0, rtpHeader, 12, len);

                DatagramPacket datagramPacketA = new DatagramPacket(rtpHeader, len+12,
                        serverip, server_audio_port);
                udpSocket.send(datagramPacketA);
            }
        } catch (Exception e) {
            // Failures are only printed, so the encoder loop continues and just this packet is
            // lost.
            e.printStackTrace();
        }
    }

    public class RecordThread extends WorkerThread {
        @Override
        protected void process() {
            Log.d("AudioEncoderQ", "AudioRecoderThread start");
            // This minimum is used as the AudioRecord buffer size; it depends on the chosen
            // sampleRate.
            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);

            MediaProjection projection = MirrorManager.getInstance().getMediaProjection();
            AudioPlaybackCaptureConfiguration audioPlaybackCaptureConfiguration = null;

            // The playback-capture configuration ties recording to the mirror's MediaProjection,
            // and it is built only on API 29 and above.
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                AudioPlaybackCaptureConfiguration.Builder builder =
                        new AudioPlaybackCaptureConfiguration.Builder(projection);
                // Only playback tagged as media usage is captured.
                builder.addMatchingUsage(AudioAttributes.USAGE_MEDIA);
                audioPlaybackCaptureConfiguration = builder.build();
            }

            AudioFormat audioFormat = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                    .build();

            AudioRecord audioRecord = null;
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                audioRecord = new AudioRecord.Builder()
                        .setAudioFormat(audioFormat)
                        .setBufferSizeInBytes(minBufferSize)
                        .setAudioPlaybackCaptureConfig(audioPlaybackCaptureConfiguration)
                        .build();
            }
            try {
                audioRecord.startRecording();
                if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    //处理录音启动失败的逻辑
                    Log.d("AudioEncoderQ", "AudioRecord instance failed to start recording");
                    throw new IllegalStateException("AudioRecord instance failed to start recording");
                }
                int nbBytes;
                // 1920 bytes is 480 stereo 16-bit frames: 10 ms at 48000 Hz, about 10.9 ms at
                // 44100 Hz.
                byte[] data = new byte[1920];
                while(isRunning()) {
                    nbBytes = audioRecord.read(data, 0, 1920);
                    if (nbBytes != 1920) {
                        // The second read fills the rest from offset nbBytes; if it is still
                        // short, the frame is queued at full length anyway and its tail holds
                        // bytes from an earlier read.
                        int nbBytes2 = audioRecord.read(data, nbBytes, 1920 - nbBytes);
                        if (1920 - nbBytes != nbBytes2)
                            Log.e("AudioEncoderQ", "There's a bit of a carton in the voice");
                    }
                    // The same data array is passed every time; FramePacket copies it, so a later
                    // read does not overwrite a frame the encoder has not consumed yet.
                    FramePacket packet = new FramePacket(data, data.length, 0, 0, false);
                    frameQueue.putFrame(packet);
                    // Clearing every queued frame rather than one keeps the encoder close to live
                    // audio at the cost of a gap in playback.
                    if (frameQueue.size() >= 20) {
                        frameQueue.clear();
                        Log.e("AudioEncoderQ", "the quene is full, drop some frames.");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even after a start failure or read exception, so the recorder is always
                // stopped and released.
                if (audioRecord != null) {
                    audioRecord.stop();
                    audioRecord.release();
                }
            }
            Log.d("AudioEncoderQ", "AudioRecoderThread exit");
        }
    }

    public class EncodeThread extends WorkerThread {
        @Override
        protected void process() {
            Log.d("AudioEncoderQ", "AudioEncoderThread start.");
            AndroidMirrorAACEncoder encoder = new AndroidMirrorAACEncoder();
            // Receives each encoded frame; encode returns how many of these bytes are valid.
            byte[] region_array = new byte[4096];
            // Counts sent packets and supplies the RTP sequence number.
            int pkt_num = 0;
            // The socket is closed automatically when the loop ends or an exception escapes.
            try (DatagramSocket udpSocket = new DatagramSocket()) {
                InetAddress server_addr = InetAddress.getByName(host);
                while (isRunning()) {
                    // The timed poll returns null when no frame arrives, so the loop can notice
                    // isRunning turning false.
                    FramePacket packet = frameQueue.pollFrame(10);
                    if (packet != null) {
                        int sz = encoder.encode(packet.getData(), packet.getLength(), region_array);
                        sendRtpPacket(udpSocket, server_addr, port, region_array, sz, pkt_num, (int)packet.getTimestamp());
                        if (pkt_num >= 0x10000)
                            pkt_num = 0;
                        else
                            pkt_num++;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Releases the encoder after the socket is closed, whether or not the loop ended with
            // an exception.
            encoder.finalize();
            Log.d("AudioEncoderQ", "AudioEncoderThread exit.");
        }
    }
}
