/*
 * Shows a camera preview and streams it to a remote device. Each preview callback keeps only the
 * latest frame as an NV21 YuvImage. A FrameSender thread wakes on a command or after 120 ms and
 * compresses that frame to JPEG, or uses a standby image when there is none. It hands the JPEG and
 * a rotation to the FrameEncoder, whose packet listener sends UDP datagrams to the device IP on
 * port 48689. onResume opens a camera and, while connectPending is set and a device IP is known,
 * calls startStreaming to open the control SocketConnection, the UDP socket and the sender thread;
 * finish stops them. Microphone audio goes separately through AudioSender.
 */
package com.zalletia.emylive;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalletia.escreen.socket.SocketConnection;
import com.zalletia.escreen.util.Callback;
import com.zalletia.escreen.util.CommandListener;
import com.zalletia.escreen.util.FrameEncoder;
import com.zalletia.escreen.util.NetworkStateReceiver;
import com.zalletia.hisenseshare.ContextApp;
import com.h3c.android.MagicShare.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@SuppressLint("NewApi")
@TargetApi(8)
public class EMyLiveActivity9 extends Activity implements OnClickListener,
		Callback, CommandListener, OnLongClickListener {

	private SurfaceView cameraView;// 屏幕预览控件
	/**
	 * Static, so a camera left open by an earlier instance is still reachable; onResume releases
	 * whatever is held before opening again.
	 */
	private static Camera camera;// 系统摄像头资源

	private SurfaceHolder surfaceHolder;

	private Button closeButton;

	private ImageView speakerButton, lightButton, switchButton, saveButton;
	private YuvImage previewFrame;

	private WifiManager.WifiLock wifiLock;

	/**
	 * Overwritten by configurePreview with the chosen preview size. onPreviewFrame and
	 * getJpegFrame use these as the frame size and crop rect, so they must match what the camera
	 * delivers.
	 */
	private int jpegQuality = 80, previewWidth = 320, previewHeight = 240;

	private ContextApp appContext;

	private static SocketConnection screenCapSession;
	private static AudioSender audioSender;

	/**
	 * Capacity 10; offer drops a command when full. FrameSender uses it only to wake early, and
	 * the polled value is discarded.
	 */
	private BlockingQueue<Integer> commandQueue;

	/**
	 * UDP
	 */

	private FrameEncoder packetEncoder;// 帧编码器
	/**
	 * Scratch buffer passed to the encoder; its length also sets the datagram length in the packet
	 * listener.
	 */
	private byte[] packetBuffer;

	private static DatagramSocket udpSocket;
	/**
	 * True means streaming must be started on the next onResume. startStreaming clears it before
	 * starting the sender; the sender's exit and finish set it again.
	 */
	private volatile boolean connectPending;
	private InetAddress remoteAddress;

	private boolean voiceEnabled;
	private boolean flashOn, frontCameraActive, orientationCompensation;

	/**
	 * Device orientation snapped to 0, 90, 180 or 270 by smoothOrientation, written by the
	 * orientation listener and read by FrameSender.
	 */
	private int deviceRotation;
	private volatile int cameraId;
	private View rootView;// 显示镜头预览的跟布局
	private View bottomBar;// 底部的功能按键布局
	/**
	 * Set to 3 on a camera switch. The sender decrements it on each real frame and skips while it
	 * was positive; it keeps falling below zero afterwards, and only a positive value skips.
	 */
	private volatile int framesToSkip;// 控制了动态交换摄像头的时候，不manager下面的这几帧的数据发送

	/**
	 * Created with the activity on the main thread, so messages sent from FrameSender show their
	 * toast there; what 0 carries the saved file path as obj.
	 */
	private Handler messageHandler = new Handler() { // 保存图片的消息处理
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Toast.makeText(getApplicationContext(), (String) msg.obj,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	private final String storageDir = Environment.getExternalStorageDirectory()
			.getAbsolutePath();

	/**
	 * connectPending starts true so the first onResume with a device IP starts streaming. The
	 * encoder is made here because onCreate attaches its packet listener.
	 */
	public EMyLiveActivity9() {
		jpegQuality = 80;
		previewWidth = 320;
		previewHeight = 240;

		packetEncoder = new FrameEncoder();
		packetBuffer = new byte[1450];

		connectPending = true;

		deviceRotation = 0;
		cameraId = 0;
		framesToSkip = 0;

	}

	/**
	 * Converts Surface rotation constants to degrees; an unrecognised value gives 0.
	 */
	public static int getDisplayRotation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay()
				.getRotation();
		switch (rotation) {
		case Surface.ROTATION_0:
			return 0;
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		}
		return 0;
	}

	/**
	 * Back camera with sensor at 90 and display at 0: (90 - 0 + 360) % 360 = 90. Front camera with
	 * sensor at 270 and display at 90: (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0, which
	 * undoes the front camera's mirroring.
	 */
	public static int calculateCameraOrientation(int degrees, int cameraId) {
		CameraInfo info = new CameraInfo();
		android.hardware.Camera.getCameraInfo(cameraId, info);
		int result = 0;
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;
		} else {
			result = (info.orientation - degrees + 360) % 360;
		}
		return result;
	}

	/***
	 * 获取摄像头最优的预览尺寸
	 */
	private Size chooseOptimalSize(final List<Size> sizes, final int w,
			final int h) {
		// Keeps sizes within 0.05 of w/h and picks the one whose height is nearest h. For target
		// 640x480 (1.333), 1280x720 (1.778) is skipped and 640x480 wins with difference 0 over
		// 800x600 with 120. With no match it retries on height alone; an empty or null list gives
		// null.
		final double ASPECT_TOLERANCE = 0.05;
		final double targetRatio = (double) w / h;
		if (sizes == null)
			return null;

		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = h;

		// Try to find an size match aspect ratio and size
		for (Size size : sizes) {
			final double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
				continue;
			}
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}

	private void setVoiceEnabled(boolean voiceEnabled) {
		this.voiceEnabled = voiceEnabled;
		if (voiceEnabled) {
			if (audioSender == null) {
				audioSender = new AudioSender(this.appContext.getDeviceIp(),
						appContext.getMicPort());
				audioSender.start();
			}
		} else {
			if (audioSender != null) {
				audioSender.shutdown();
				audioSender = null;
			}
		}
	}

	private byte[] readStream(InputStream inStream) {
		byte[] buffer = null;
		try {
			byte[] data = new byte[inStream.available()];
			inStream.read(data);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(data);
			buffer = out.toByteArray();
			out.close();
			inStream.close();

		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return buffer;
	}

	private void configurePreview(int width, int height) {
		if (camera != null && surfaceHolder.getSurface() != null) {
			try {
				camera.setPreviewDisplay(surfaceHolder);
			} catch (Throwable t) {
				Log.e("EMyLiveActivity",
						"Exception in setPreviewDisplay()", t);
			}

			Parameters parameters = camera.getParameters();
			List<Size> previewSizes = parameters.getSupportedPreviewSizes();
			// Prefers a 640-wide size, then 480-wide, then whatever is nearest 320x240. With
			// {720x480, 352x288, 320x240}, the 4:3 pass picks 320x240. That is not 640 wide, so
			// the 480x320 pass picks 720x480 (ratio 1.5). That is neither width, so the last pass
			// picks 320x240.
			Size optimalSize = chooseOptimalSize(previewSizes, 640, 480);
			if (optimalSize.width != 640) {
				optimalSize = chooseOptimalSize(previewSizes, 480, 320);
			}
			if (optimalSize.width != 640 && optimalSize.width != 480) {
				optimalSize = chooseOptimalSize(previewSizes, 320, 240);
			}
			previewHeight = optimalSize.height;
			previewWidth = optimalSize.width;

			parameters.setPreviewSize(previewWidth, previewHeight);
			// Reapplies the remembered flash state, since a newly opened camera starts with its
			// own defaults.
			parameters.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH
					: Camera.Parameters.FLASH_MODE_OFF);
			try {
				camera.setParameters(parameters);
			} catch (Exception e) {

				e.printStackTrace();
			}

			// Runs after the size is known, because the view is resized to the preview's aspect
			// ratio.
			adjustPreviewLayout();
		}
	}

	/**
	 * Hysteresis: from last 0, a reading of 40 gives d 40 < 50 and stays 0. A reading of 60
	 * changes and rounds to (60 + 45) / 90 * 90 = 90. A reading of 350 has circular distance 10
	 * and stays 0. A last of -1 always takes the new value.
	 */
	public static int smoothOrientation(int relative, int last) {// to prevent
																	// jitter
		boolean change = true;
		if (last != -1) {
			int d = Math.abs(relative - last);
			change = Math.min(d, 360 - d) >= 50;
		}
		if (change) {
			last = ((relative + 45) / 90 * 90) % 360;
		}
		return last;
	}

	/**
	 * flashOn is updated even without a camera so the next configurePreview applies it.
	 */
	private void turnOffFlash() {
		flashOn = false;
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			try {
				camera.setParameters(parameters);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tries each front-facing camera in turn; the current camera is released only once a front one
	 * is found. If none opens, frontCameraActive is not set.
	 */
	@TargetApi(9)
	private void openFrontCamera() {
		CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				if (camera != null) {
					camera.stopPreview();
					camera.setPreviewCallback(null);
					camera.release();
					camera = null;
				}
				try {
					camera = Camera.open(i);
					cameraId = i;
					configurePreview(previewWidth, previewHeight);
					startPreview();
					frontCameraActive = true;
					return;
				} catch (RuntimeException ex) {
					ex.printStackTrace();
					Math.random();
				}
			}
		}
	}

	/**
	 * Opens the first back- or front-facing camera that succeeds and leaves camera null when none
	 * does; it does not release a held camera, so onResume calls it only when camera is null.
	 */
	@TargetApi(9)
	private void openAnyCamera() {
		CameraInfo cameraInfo = new Camera.CameraInfo();
		int cameraCount = Camera.getNumberOfCameras();
		for (int i = 0; i < cameraCount; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if ((cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK)
					|| (cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT)) {
				try {
					camera = Camera.open(i);
					cameraId = i;
					return;
				} catch (RuntimeException ex) {
				}
			}
		}
	}

	/**
	 * The switch button needs more than one camera and SDK above FROYO, since the camera-info
	 * calls used for switching need API 9. The same flag enables rotation compensation in
	 * FrameSender.
	 */
	@TargetApi(9)
	private void initViews() {
		this.cameraView = (SurfaceView) this.findViewById(R.id.cameraview);
		this.rootView = this.findViewById(R.id.root_view);
		this.cameraView.setOnClickListener(this);
		this.cameraView.setOnLongClickListener(this);
		this.surfaceHolder = this.cameraView.getHolder();
		this.surfaceHolder.addCallback(this.surfaceCallback);
		this.surfaceHolder
				.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		this.closeButton = (Button) this.findViewById(R.id.camora_close);
		this.speakerButton = (ImageView) this.findViewById(R.id.speaker);
		this.lightButton = (ImageView) this.findViewById(R.id.light);
		this.switchButton = (ImageView) this.findViewById(R.id.switchover);
		this.saveButton = (ImageView) this.findViewById(R.id.image_save);

		this.bottomBar = this.findViewById(R.id.bottom_bar);

		this.closeButton.setOnClickListener(this);
		this.speakerButton.setOnClickListener(this);
		this.lightButton.setOnClickListener(this);
		this.switchButton.setOnClickListener(this);
		this.saveButton.setOnClickListener(this);

		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {// 判断sd卡是否存在
			File belnenexImgDir = new File(storageDir + "/belnenex_image");// 保存照片的地方
			if (!belnenexImgDir.exists()) {
				belnenexImgDir.mkdirs();// 没有创建
			}
		} else {
			this.saveButton.setVisibility(View.GONE);
		}

		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
			orientationCompensation = true;
		}

		if (!orientationCompensation || Camera.getNumberOfCameras() < 2) {
			this.switchButton.setVisibility(View.GONE);
		}
	}

	private void sendFinishCommand() {
		if (screenCapSession != null) {
			screenCapSession.send("ScreenCap\r\nfinish\r\n\r\n".getBytes());
		}
	}

	private void turnOnFlash() {
		flashOn = true;
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();

			parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			try {
				camera.setParameters(parameters);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fits the preview aspect inside the root view. Root 1280x720 with preview 640x480: 640*720 =
	 * 460800 < 1280*480 = 614400, so height is 720 and width is 720 / 480 * 640 = 960.
	 */
	private void adjustPreviewLayout() {
		float width, height;
		if ((previewWidth * rootView.getHeight()) < (rootView.getWidth() * previewHeight)) {
			height = rootView.getHeight();
			width = ((float) rootView.getHeight()) / previewHeight * previewWidth;
		} else {
			width = rootView.getWidth();
			height = ((float) rootView.getWidth()) / previewWidth
					* previewHeight;
		}
		cameraView.setLayoutParams(new LinearLayout.LayoutParams((int) width,
				(int) height));
	}

	private void applyDisplayOrientation() {
		if (camera != null) {
			int orientation = calculateCameraOrientation(
					getDisplayRotation(this), cameraId);
			camera.setDisplayOrientation(orientation);
		}
	}

	/**
	 * Offering command 0 before the sender starts makes its first poll return at once. The control
	 * session is replaced rather than reused. The UDP socket and sender are recreated only while
	 * connectPending is set.
	 */
	private synchronized void startStreaming() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.wifi.STATE_CHANGE");
		filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		registerReceiver(wifiReceiver, filter);

		onCommand(0);

		if (screenCapSession != null) {
			screenCapSession.close();
		}
		screenCapSession = new SocketConnection(this, this.appContext);
		screenCapSession.send("ScreenCap\r\nstart\r\n\r\n".getBytes());

		if (voiceEnabled) {
			if (audioSender == null) {
				audioSender = new AudioSender(this.appContext.getDeviceIp(),
						appContext.getMicPort());
				audioSender.start();
			}
		}

		if (connectPending) {
			if (udpSocket != null) {
				udpSocket.disconnect();
				udpSocket.close();
			}
			try {
				udpSocket = new DatagramSocket();
			} catch (SocketException e) {

			}
			try {
				remoteAddress = InetAddress.getByName(this.appContext
						.getDeviceIp());
			} catch (UnknownHostException e) {

			}
			// Cleared before the thread starts so a later onResume does not start a second sender.
			connectPending = false;
			frameSender = new FrameSender();
			frameSender.start();
		}

	}

	/**
	 * Orientation is applied while the preview is stopped, and the callback is set again because
	 * switching cameras cleared it.
	 */
	private void startPreview() {
		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(previewCallback);
			try {
				applyDisplayOrientation();
				camera.startPreview();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onDone() {
		this.finish();
	}

	/**
	 * offer does not block; a command is dropped if ten are already waiting.
	 */
	@Override
	public void onCommand(final int command) {
		commandQueue.offer(command);
	}

	/**
	 * Compresses the whole latest frame at jpegQuality. Returns null when no frame has arrived or
	 * compression fails, and the sender then sends the standby image.
	 */
	public byte[] getJpegFrame() {
		if (previewFrame != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Rect rect = new Rect(0, 0, previewWidth, previewHeight);
			try {
				previewFrame.compressToJpeg(rect, jpegQuality, out);
				byte[] jpegBuffer = out.toByteArray();
				out.close();
				return jpegBuffer;
			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * Reads the raw standby image afresh on each call.
	 */
	public byte[] getStandbyFrame() {
		return readStream(getResources().openRawResource(
				R.raw.emylive_standby));
	}

	private volatile boolean saveRequested;

	/**
	 * connectPending is set first so the next onResume restarts streaming. The sender and audio
	 * are stopped, and receiver and lock errors are ignored because onPause may already have
	 * unregistered. The finish command is sent four times 300 ms apart, blocking the calling
	 * thread about 900 ms before the session closes.
	 */
	@Override
	public void finish() {
		this.connectPending = true;

		if (frameSender != null) {
			frameSender.requestStop();
		}

		if (audioSender != null) {
			audioSender.shutdown();
			audioSender = null;
		}

		try {
			this.unregisterReceiver(wifiReceiver);
		} catch (Exception ex) {
		}
		try {
			wifiLock.release();
		} catch (Exception ex) {
		}

		sendFinishCommand();
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
		}
		sendFinishCommand();
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
		}
		sendFinishCommand();
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
		}
		sendFinishCommand();

		if (screenCapSession != null) {
			screenCapSession.close();
		}
		super.finish();
	}

	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

		public void surfaceCreated(SurfaceHolder holder) {
		}

		// The surface is ready here, so the camera can be attached and its preview started.
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			configurePreview(width, height);
			startPreview();
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			if (camera != null) {
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
			// Clearing the frame switches the sender to the standby image. onResume also reads it
			// to tell whether the surface survived.
			previewFrame = null;
		}
	};

	private PreviewCallback previewCallback = new PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera c) {
			// Wraps each callback buffer with the current preview size; only the newest frame is
			// kept.
			previewFrame = new YuvImage(data, ImageFormat.NV21, previewWidth,
					previewHeight, null);
		}
	};

	private AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
		}
	};

	/**
	 * Enabled in onResume and disabled in onPause.
	 */
	private class OrientationListener extends OrientationEventListener {

		public OrientationListener(Context context) {
			super(context);
		}

		public void onOrientationChanged(int orientation) {
			if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
				return;
			deviceRotation = smoothOrientation(orientation, deviceRotation);
		}
	}

	/**
	 * Stops when requestStop is set or an interrupt ends the poll. Each round sends one frame at
	 * most, roughly eight per second when no commands arrive (1000 / 120).
	 */
	class FrameSender extends Thread {

		volatile boolean stopRequested;

		void requestStop() {
			stopRequested = true;
		}

		public void run() {
			// Counts sent and skipped frames alike, so skipped frames leave gaps in the sequence.
			long packetSequence = 0L;
			while (true) {
				if (stopRequested)
					break;
				try {
					commandQueue.poll(120, TimeUnit.MILLISECONDS);
				} catch (InterruptedException ex) {
					break;
				}
				byte[] jpegFrame = getJpegFrame();
				if (jpegFrame == null) {
					// Standby frames carry rotation 0.
					byte[] standbyFrame = getStandbyFrame();
					if (standbyFrame != null) {
						packetEncoder
								.encode(0, System.currentTimeMillis(), packetSequence++, 0, packetBuffer, standbyFrame);
					}
				} else {
					int frameRotation = 0;
					// After a switch sets 3, the next three real frames are skipped, each still
					// advancing the sequence.
					if (framesToSkip-- > 0) {
						packetSequence++;
						continue;
					}
					// Saves exactly the JPEG about to be sent. It reports the path through result
					// code 10 and a toast posted to the main-thread handler.
					if (saveRequested) {
						saveRequested = false;
						try {
							String filePath = storageDir + "/belnenex_image/mylive-" + System.currentTimeMillis() + ".jpg";
							FileOutputStream fos = new FileOutputStream(
									filePath);
							fos.write(jpegFrame);
							fos.close();
							setResult(10, new Intent().putExtra("saved_file_name", filePath));
							Message msg = messageHandler.obtainMessage(0,
									filePath);
							messageHandler.sendMessage(msg);
						} catch (Exception ex) {
							ex.printStackTrace();
						}

					}

					long timestampMillis = System.currentTimeMillis();
					// Rotation from sensor mounting and device angle: sensor at 90 with
					// deviceRotation 0 gives (360 + 270) % 360 = 270, and with 90 gives 180.
					if (orientationCompensation) {
						CameraInfo cameraInfo = new Camera.CameraInfo();
						Camera.getCameraInfo(cameraId, cameraInfo);
						switch (cameraInfo.orientation) {
						case 90:
							frameRotation = (360 + (270 - deviceRotation)) % 360;
							break;

						case 180:
							frameRotation = (deviceRotation) % 360;
							break;

						case 270:
							frameRotation = (360 + (90 + deviceRotation)) % 360;
							break;

						case 0:
							if (cameraInfo.facing == CameraInfo.CAMERA_FACING_BACK) {
								frameRotation = (360 - deviceRotation) % 360;
							} else {
								frameRotation = (deviceRotation) % 360;
							}
							break;
						}
					}

					if (null != jpegFrame) {
						packetEncoder
								.encode(0, timestampMillis, packetSequence++, frameRotation, packetBuffer, jpegFrame);
					}

				}
			}
			// Marks streaming for restart on the next onResume and stops audio along with the
			// video stream.
			connectPending = true;
			if (audioSender != null) {
				audioSender.shutdown();
				audioSender = null;
			}
		}
	}

	/**
	 * Static, so onResume in a new instance can stop a sender started by an earlier one.
	 */
	private static FrameSender frameSender;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cameraview:
			if (camera != null) {
				camera.autoFocus(autoFocusCallback);
			}
			break;
		case R.id.camora_close:
			this.finish();
			break;
		case R.id.light:
			if (flashOn) {
				this.turnOffFlash();
				lightButton.setImageResource(R.drawable.icon_light_on);
			} else {
				this.turnOnFlash();
				lightButton.setImageResource(R.drawable.icon_light_off);
			}
			break;
		case R.id.speaker:
			if (voiceEnabled) {
				this.setVoiceEnabled(false);
				speakerButton.setImageResource(R.drawable.icon_voice_on);
			} else {
				this.setVoiceEnabled(true);
				speakerButton.setImageResource(R.drawable.icon_voice_off);
			}
			break;
		case R.id.image_save:
			saveRequested = true;
			break;
		// Front to back opens the default camera and assumes id 0. Back to front goes through
		// openFrontCamera. Flash is reset on both paths.
		case R.id.switchover:
			// Set before the old camera is released, because the sender keeps reading previewFrame
			// during the switch.
			framesToSkip = 3;
			if (frontCameraActive) {
				frontCameraActive = false;
				if (camera != null) {
					camera.stopPreview();
					camera.setPreviewCallback(null);
					camera.release();
					camera = null;
				}
				try {
					flashOn = false;
					lightButton.setImageResource(R.drawable.icon_light_on);
					camera = Camera.open();
					cameraId = 0;
					configurePreview(previewWidth, previewHeight);
					startPreview();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				flashOn = false;
				lightButton.setImageResource(R.drawable.icon_light_on);
				openFrontCamera();
			}
			break;
		}
	}

	private NetworkStateReceiver wifiReceiver;

	/**
	 * requestWindowFeature comes before setContentView because Android requires it. The packet
	 * listener sends through udpSocket and remoteAddress, both set later by startStreaming. The
	 * orientation listener is only created here and enabled in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.ecamera);// 布局

		appContext = (ContextApp) this.getApplication();

		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifi.createWifiLock("wifi mylive");
		if (!wifiLock.isHeld()) {
			wifiLock.acquire();
		}

		commandQueue = new ArrayBlockingQueue<Integer>(10);

		wifiReceiver = new NetworkStateReceiver(this);
		packetEncoder.setPacketListener(new FrameEncoder.PacketListener() {

			@Override
			public void onPacket(byte[] packetBytes) {// udp命令packet传输
				DatagramPacket packet = new DatagramPacket(packetBytes,
						packetBuffer.length, remoteAddress, 48689);
				try {
					udpSocket.send(packet);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		initViews();
		orientationListener = new OrientationListener(this);
	}

	private OrientationListener orientationListener;

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (bottomBar.getVisibility() == View.INVISIBLE) {
				bottomBar.setVisibility(View.VISIBLE);
			} else {
				bottomBar.setVisibility(View.INVISIBLE);
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Returning false leaves the long press unconsumed, so the surface's click listener may still
	 * run.
	 */
	@Override
	public boolean onLongClick(View v) {

		if (bottomBar.getVisibility() == View.INVISIBLE) {
			bottomBar.setVisibility(View.VISIBLE);
		} else {
			bottomBar.setVisibility(View.INVISIBLE);
		}

		return false;
	}

	/**
	 * Exceptions are ignored because the receiver may not be registered.
	 */
	@Override
	protected void onPause() {
		try {
			this.unregisterReceiver(wifiReceiver);
			if (orientationListener != null) {
				orientationListener.disable();
			}
		} catch (Exception e) {
		}

		super.onPause();
	}

	/**
	 * Always releases and reopens the camera, trying the default camera first and then any camera.
	 * Any previous sender is stopped before streaming restarts.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (orientationListener != null) {
			orientationListener.enable();
		}

		if (camera != null) {
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
		try {
			if (camera == null) {
				camera = Camera.open();
				cameraId = 0;
				frontCameraActive = false;
			}
		} catch (Exception ex) {
		}
		try {
			if (camera == null)
				openAnyCamera();
		} catch (Exception ex) {
		}
		// Without any camera the activity closes. finish sets connectPending again, so it returns
		// here and streaming is not started on the way out.
		if (camera == null) {
			connectPending = false;
			this.finish();
			return;
		}

		// A frame kept from before the pause means the surface outlived it (a dialog on top), so
		// no surfaceChanged comes to attach and start the reopened camera: it is done here.
		if (previewFrame != null) {
			configurePreview(previewWidth, previewHeight);
			startPreview();
		}

		if (connectPending && this.appContext.getDeviceIp() != null) {
			if (frameSender != null) {
				frameSender.requestStop();
			}
			startStreaming();
		}
	}
}
