package app.base.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.zalletia.hisenseshare.tvremote.FrameAssembler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 电视截图：向电视要一帧画面，存成图片文件
 */
public class ImageStore {

    /** 按屏幕宽度缩小解码 */
    public static Bitmap loadBitmap(String path, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        options.inSampleSize = Math.max(1, options.outWidth / Math.max(1, screenWidth));
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * 发 getScreenCap 请求（同 RemoteMainActivity 的 50 字节请求）到 deviceIp:48689，用 FrameAssembler
     * 拼出一帧完整的 JPEG，存到 Pictures/Screenshots；3 秒内拿不到返回 null
     */
    public static String captureToFile(String deviceIp) {
        final AtomicReference<byte[]> frame = new AtomicReference<byte[]>();
        FrameAssembler assembler = new FrameAssembler();
        assembler.setListener(new FrameAssembler.FrameListener() {
            @Override
            public void onFrameComplete(int requestId, ByteArrayOutputStream stream, boolean complete, String ipAddress) {
                if (complete) {
                    frame.compareAndSet(null, stream.toByteArray());
                }
            }
        });
        byte[] request = new byte[50];
        request[3] = 26;
        request[15] = 12;
        System.arraycopy("getScreenCap".getBytes(), 0, request, 20, 12);
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(300);
            InetAddress address = InetAddress.getByName(deviceIp);
            byte[] data = new byte[1450];
            long end = System.currentTimeMillis() + 3000;
            while (frame.get() == null && System.currentTimeMillis() < end) {
                socket.send(new DatagramPacket(request, request.length, address, 48689));
                try {
                    while (frame.get() == null) {
                        DatagramPacket packet = new DatagramPacket(data, data.length);
                        socket.receive(packet);
                        assembler.handlePacket(null, data);
                    }
                } catch (IOException timeout) {
                    // 没收齐，再要一帧
                }
            }
            if (frame.get() == null) {
                return null;
            }
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
            dir.mkdirs();
            File file = new File(dir, "TV_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            out.write(frame.get());
            out.close();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }
}
