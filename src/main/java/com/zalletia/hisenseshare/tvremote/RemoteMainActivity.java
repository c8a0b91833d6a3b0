/*
 * Mirrors a TV screen and drives it as a remote control. Screen captures are requested over UDP,
 * packets are reassembled by FrameAssembler, a display thread decodes each finished frame, and the
 * main-thread handler shows it in an ImageView. Touch pads, keys, typed text and pen drawing all
 * go out through the static RemoteCommands sender. A ResponseThread on port 12305 tells the
 * activity when to show or hide the soft keyboard. Streaming is restarted in onResume and stopped
 * in onPause when mirrorActive is set, and the two worker threads share the volatile stopRequested
 * flag. The pen, touch and eraser tools switch through the static currentMode, and screenshots are
 * saved on a background thread after a storage-permission check.
 */
package com.zalletia.hisenseshare.tvremote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.StrictMode;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zalletia.emylive.EMyLiveActivity9;
import com.zalletia.emylive.EMyLiveProActivity;
import com.zalletia.escreen.Paintview;
import com.zalletia.escreen.util.DragImageView;
import com.zalletia.escreen.util.LogUtil;
import com.zalletia.escreen.util.PreferenceHelper;
import com.zalletia.hisenseshare.AppConstants;
import com.zalletia.hisenseshare.ContextApp;
import com.zalletia.hisenseshare.HisenseClientActivity;
import com.zalletia.hisenseshare.ProFileActivity;
import com.zalletia.hisenseshare.tvremote.widget.ButtonEvent;
import com.zalletia.hisenseshare.tvremote.widget.FadingTextView;
import com.zalletia.hisenseshare.tvremote.widget.FloatingMenu;
import com.zalletia.hisenseshare.tvremote.widget.KeyCodeButton;
import com.h3c.android.MagicShare.R;

import app.core.event.ActivityLauncher;
import app.core.event.EventMessage;
import app.base.common.ImageStore;
import app.storage.content.files.FileUtils;
import com.belnenex.sensormonitor.ReceivedPacket;
import com.belnenex.sensormonitor.ResponseThread;
import com.belnenex.sensormonitor.SensorCommand;
import com.belnenex.sensormonitor.SensorDataPacket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Besides the lifecycle, the activity handles sensor callbacks, KeyCodeButton callbacks and clicks
 * from every toolbar button. The static instance and remoteSender let other code reach the live
 * activity, and both are replaced on each onCreate.
 */
@SuppressLint("NewApi")
public class RemoteMainActivity extends Activity implements
		SensorEventListener, KeyCodeButton.KeyCodeListener, View.OnClickListener {
	/**
	 * Set in onCreate and returned by getInstance.
	 */
	public static RemoteMainActivity instance;
	public static int volumeProgress; //音量条的进度，AirMouseActivity 读取
	private  static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();


	/**
	 * These are the values currentMode takes. 0 is touch, 1 is pen, and 3 is set by message 4 when
	 * the pen is switched off through setPenEnabled(false); while it holds, the pen and touch
	 * buttons return early. onClick also tests currentMode for 2 on the eraser path. currentMode
	 * is static, so it outlives a recreated activity, and restoreToolState reapplies it in
	 * onResume.
	 */
	private static int touchMode = 0;
	private static int penMode = 1;
	private static int currentMode = 0;
	private ImageButton exitTvButton, homeButton;
	private ImageButton backButton, getOutButton, touchButton;
	private FloatingMenu floatingMenu;
	private WindowManager.LayoutParams menuLayoutParams;
	private MenuClickListener menuClickListener;
	private FadingTextView inputText;
	/**
	 * Inflated in initViews from paint_tools in pro mode and from tv_mirror_right_panel otherwise.
	 * Every pen, touch and eraser button lookup goes through this view.
	 */
	private static View panelView;
	private InputMethodManager inputMethodManager;
	private static WindowManager windowManager;
	private RelativeLayout rootLayout;
	/**
	 * Kept current by the global layout listener in onCreate. Message 3 reads it so the soft
	 * keyboard is not asked to show when it is already open.
	 */
	private boolean keyboardVisible;
	/**
	 * Set by enableProMode early in onCreate, before initViews uses it to choose which tool panel
	 * to inflate.
	 */
	private boolean proMode;
	public Paintview paintView;
	private Dialog colorPickerDialog;
	private ImageView penButtonView;
	private MenuTouchListener menuTouchListener;
	private ProgressDialog progressDialog; //保存大图对话框
	private RelativeLayout menuLayout; //拖拽view的布局
	private ImageView screenProButton;
	private String language;
	private int currentSource;
	private DragImageView dragView;
	private ContextApp appContext;
	/**
	 * True only when the activity was started with the startMirror extra. onResume and onPause
	 * start and stop streaming only while it is set.
	 */
	private boolean mirrorActive;
	/**
	 * The receive thread hands it each datagram of type 1. It calls the listener registered in
	 * onCreate when a frame has been assembled.
	 */
	private FrameAssembler mirrorDecoder = new FrameAssembler();
	private ImageView screenImageView;
	/**
	 * Written by the display thread and by onActivityResult, and read on the main thread by
	 * message 0 and by the touch-position correction in initTouchPads.
	 */
	private Bitmap frameBitmap;
	private DatagramSocket udpSocket;
	private Vibrator vibrator;
	/**
	 * Shared stop flag for the receive and display loops. It is volatile, so each loop sees a
	 * change made on the main thread at its next check.
	 */
	private volatile boolean stopRequested;
	private Thread receiveThread = null, displayThread = null;
	/**
	 * These counters feed computeFrameRate. frameCount counts completed frames, requestCount
	 * counts capture requests, and the two times bracket the current measuring window.
	 */
	private static long frameCount, statsStartTime, statsEndTime, requestCount;
	/**
	 * Holds at most two frames. The frame listener clears it before each offer, so only the newest
	 * frame waits for the display thread.
	 */
	private BlockingQueue<ByteArrayOutputStream> frameQueue;
	/**
	 * Time of the last capture request. The receive loop compares it with the clock to send at
	 * most one request every 100 ms before the first packet arrives.
	 */
	private long lastRequestTime = 0,previousRequestTime;
	/**
	 * startStreaming does nothing while enabled is false. startMirror comes from the launching
	 * intent.
	 */
	private boolean enabled = true, startMirror;
	private Sensor accelerometer, gyroscope;
	private SensorManager sensorManager;
	/**
	 * Holds up to 15 accelerometer events, filled by onSensorChanged.
	 */
	private BlockingQueue<SensorEvent> sensorEventQueue;
	private ResponseThread keyboardSocket;
	/**
	 * The inverse of the stored "touch" preference. It is false when "touch" is true, and it
	 * decides which way the pen button toggles.
	 */
	private Boolean annotationActive = false;
	private AnimationSet hideAnimation, showAnimation;
	private LinearLayout rightPanel;
	private String deviceIp = "";
	/**
	 * Tracks whether the canvas is shown. enablePenMode and disablePenMode act only when this flag
	 * differs from the state they set.
	 */
	public boolean paintVisible = false;
	/**
	 * Static, so sendPenStyle can reach it without an instance. It is rebuilt in onCreate and
	 * again after a reconnect in onActivityResult.
	 */
	private static RemoteCommands remoteSender;
	/**
	 * Ids of the colour and size views currently marked selected in colorPickerDialog.
	 * setSelectedOption clears the old id before marking the new one.
	 */
	private int selectedColorId = R.id.bcb_back_color_11, selectedSizeId = R.id.bsb_back_size_02;

	/** 显示dialog */
	private void showProgress(String title, String message) {
		// A dialog that is already showing is only retitled, so repeated calls never stack a
		// second dialog. Otherwise a new one is built that a touch outside it cannot dismiss.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);
		} else {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}
	/**
	 * Runs on the main looper, so every view change from worker threads goes through it. Message
	 * codes: 0 shows frameBitmap, 1 resets the frame statistics every second, 2 requests a capture
	 * every 100 ms, 3 focuses the input and shows the keyboard, 4 and 5 disable and enable the
	 * pen, 6 selects pen over eraser, 257 and 258 report a screenshot result, and 1000 starts a
	 * screenshot.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@SuppressLint("HandlerLeak")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					if (screenImageView != null && frameBitmap != null) {
						screenImageView.setImageBitmap(frameBitmap);
					}
					break;
				case 1:
					computeFrameRate();

					// Once started, message 1 reposts itself, so the statistics window restarts
					// about every second.
					sendMessageDelayed(obtainMessage(1), 1000);
					break;
				case 2:
					if (udpSocket != null) {
						// The datagram is sent from a short-lived thread so socket.send never runs
						// on the main looper.
						new Thread(new Runnable() {

							@Override
							public void run() {
								requestScreenCapture(udpSocket);
							}
						}).start();
						lastRequestTime = System.currentTimeMillis();
					}
					// Message 2 repeats every 100 ms until stopStreaming or onDestroy removes it.
					// After the first packet arrives, it takes over capture requests from the
					// receive loop.
					sendMessageDelayed(obtainMessage(2), 100);
					break;
				case 3:
					LogUtil.print("should click....");
					inputText.setFocusable(true);
					inputText.setFocusableInTouchMode(true);
					inputText.requestFocus();
					inputText.requestFocusFromTouch();
					// Skips showing the keyboard when the layout listener has already measured it
					// as open.
					if (!keyboardVisible) {
						inputMethodManager.showSoftInput(inputText,
								InputMethodManager.SHOW_IMPLICIT);
					}
					break;
				case 4:
					// The pen has been switched off remotely. The pen button is dimmed and made
					// unclickable, touch is selected, mode becomes 3, and a visible canvas is
					// hidden.
					panelView.findViewById(R.id.btn_pen).setSelected(false);
					panelView.findViewById(R.id.btn_pen).setAlpha(0.5f);
					panelView.findViewById(R.id.btn_pen).setClickable(false);
					panelView.findViewById(R.id.btn_touch).setSelected(true);
					currentMode = 3;
					if (paintVisible){
						paintView.setVisibility(View.GONE);
						paintVisible = false;
					}

					break;
				case 5:
					// Returns to touch mode 0 and re-enables the pen button. The canvas is not
					// shown again here.
					currentMode = 0;
					panelView.findViewById(R.id.btn_pen).setAlpha(1.0f);
					panelView.findViewById(R.id.btn_pen).setClickable(true);
					break;
				case 6:
					panelView.findViewById(R.id.btn_eraser).setSelected(false);
					panelView.findViewById(R.id.btn_pen).setSelected(true);
					break;
				// msg.obj carries the saved file path. The file is added to the gallery before the
				// preview dialog loads it.
				case 257:
					dismissProgress();
					FileUtils.addToGallery(RemoteMainActivity.this, new File((String)msg.obj));
					showSavedDialog((String)msg.obj);
					break;
				case 258:
					dismissProgress();
					String toastText;
					// This branch reads AppConstants.language, while the other dialogs use the
					// activity's own language field.
					if(AppConstants.language.equals("zh") || AppConstants.language.equals("zh_CN")){
						toastText = "保存截图失败！";
					}else{
						toastText = "Failed to save screenshot!";
					}
					Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT).show();
					break;
				case 1000:
					requestScreenshot();
					break;
			}
		}
	};

	/** 显示保存的截图 */
	private void showSavedDialog(String imagePath) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// language is the locale's language code. "zh" gets Chinese text, each listed code gets a
		// translated title, and any other code falls back to English.
		boolean isChinese = language.equals("zh");
		String title,btnText;
		if(isChinese){
			title = "当前截图已保存到相册";
			btnText = "确定";
		}else{
			btnText = "OK";
			title = "Saved to album";
			if(language.equals("fr")){
				title = "Sauvegardé dans l'album";
			}else if(language.equals("in")){
				title = "Disimpan ke album";
			}else if(language.equals("th")){
				title = "บันทึกลงในอัลบั้ม";
			}else if(language.equals("es")){
				title = "Guardado en el álbum";
			}else if(language.equals("de")){
				title = "Im Album gespeichert";
			}else if(language.equals("it")){
				title = "Salvato nell'album";
			}
		}
		builder.setTitle(title);

		View captureView = View.inflate(this, R.layout.dialog_capture, null);
		ImageView imageView = (ImageView) captureView.findViewById(R.id.iv_capture_image);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Bitmap bitmap = ImageStore.loadBitmap(imagePath,this);
		imageView.setImageBitmap(bitmap);
		builder.setView(captureView);

		// The listener is empty; the AlertDialog button closes the dialog by itself.
		builder.setNegativeButton(btnText,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();
	}

	/**
	 * Returns 0 whenever a counter or the time span is zero, which also avoids dividing by zero.
	 * For example, 10 frames over 2000 ms gives 10*100000/2000 = 500. The counters are long, so
	 * the product does not overflow int. The counters then reset, and the window restarts at the
	 * last frame time.
	 */
	private static int computeFrameRate() {
		if (frameCount == 0 || requestCount == 0
				|| statsEndTime - statsStartTime == 0) {
			return 0;
		}

		int fps = (int) (frameCount * 100000 / (statsEndTime - statsStartTime));

		frameCount = 0;
		requestCount = 0;
		statsStartTime = statsEndTime;

		return fps;
	}

	/** 退出进度框 */
	private void dismissProgress() {
		// The reference is nulled after cancelling, so the next showProgress builds a fresh
		// dialog.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
			progressDialog = null;
		}
	}


	private void requestScreenshot() {
		checkPermissionAndSave();
	}

	/**
	 * Uses request code 1003. When this returns false, saving happens only if
	 * onRequestPermissionsResult later sees code 1003 granted.
	 */
	private void checkPermissionAndSave(){
		boolean permissionGranted = ActivityLauncher.ensureStoragePermission(RemoteMainActivity.this, 1003);
		if (permissionGranted) {
			saveScreenshot();
		}
	}


	public static void sendPenStyle(int color, int size) {
		remoteSender.sendPenStyle(color, size);
	}


	/**
	 * Builds a 50-byte datagram: five 4-byte big-endian ints, then the ASCII command starting at
	 * offset 20. "getScreenCap" is 12 bytes, so bytes 32 to 49 stay zero. All 50 bytes go to the
	 * device IP on UDP port 48689. It is called from the receive thread and from the handler's
	 * per-tick threads, and each call counts toward requestCount. Send errors are only printed.
	 */
	private void requestScreenCapture(DatagramSocket socket) {
		byte[] cmdArray = "getScreenCap".getBytes();
		byte[] data = new byte[50];
		requestCount++;

		// 20-byte header followed by the command text
		writeBigEndianInt(data, 0, 26);// 0x1a
		writeBigEndianInt(data, 4, 0);
		writeBigEndianInt(data, 8, 0);
		// The length field holds 12 for getScreenCap, matching the bytes copied at offset 20.
		writeBigEndianInt(data, 12, cmdArray.length);
		writeBigEndianInt(data, 16, 0);
		System.arraycopy(cmdArray, 0, data, 20, cmdArray.length);
		DatagramPacket packet;
		try {
			packet = new DatagramPacket(data, data.length,
					InetAddress.getByName(appContext.getDeviceIp()), 48689);
			socket.send(packet);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the most significant byte first, so 26 becomes 00 00 00 1A. The offset must leave
	 * room for four bytes in data.
	 */
	private static void writeBigEndianInt(byte[] data, int offset, int value) {
		data[offset++] = (byte) (255 & value >> 24);
		data[offset++] = (byte) (255 & value >> 16);
		data[offset++] = (byte) (255 & value >> 8);
		data[offset++] = (byte) (255 & value >> 0);
	}


	/**
	 * Plays the 50 ms fade-and-slide animation on v. It then reveals either the pro tool buttons
	 * or the four simple buttons, depending on proMode.
	 */
	private void showToolbar(View v) {
		v.startAnimation(showAnimation);
		if (proMode) {
			panelView.findViewById(R.id.btn_home_pro).setVisibility(
					View.VISIBLE);
			panelView.findViewById(R.id.btn_back_pro).setVisibility(
					View.VISIBLE);
			panelView.findViewById(R.id.btn_file).setVisibility(View.VISIBLE);
			panelView.findViewById(R.id.btn_touch).setVisibility(View.VISIBLE);
			panelView.findViewById(R.id.btn_pen).setVisibility(View.VISIBLE);
			panelView.findViewById(R.id.btn_eraser).setVisibility(
					View.VISIBLE);
			panelView.findViewById(R.id.btn_screen)
					.setVisibility(View.VISIBLE);
			panelView.findViewById(R.id.btn_min).setVisibility(View.VISIBLE);
		} else {
			exitTvButton.setVisibility(View.VISIBLE);
			homeButton.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.VISIBLE);
			getOutButton.setVisibility(View.VISIBLE);
		}
	}

	private void hideToolbar(View v) {

		v.startAnimation(hideAnimation);
		if (proMode) {
			// colorPickerDialog is created in initPaintView whenever proMode is set, so it exists
			// on this path.
			if (colorPickerDialog.isShowing()) {
				colorPickerDialog.cancel();
			}
			panelView.findViewById(R.id.btn_home_pro).setVisibility(View.GONE);
			panelView.findViewById(R.id.btn_back_pro).setVisibility(View.GONE);
			panelView.findViewById(R.id.btn_file).setVisibility(View.GONE);
			panelView.findViewById(R.id.btn_touch).setVisibility(View.GONE);
			panelView.findViewById(R.id.btn_pen).setVisibility(View.GONE);
			panelView.findViewById(R.id.btn_eraser).setVisibility(View.GONE);
			panelView.findViewById(R.id.btn_screen).setVisibility(View.GONE);
			panelView.findViewById(R.id.btn_min).setVisibility(View.GONE);
		} else {
			exitTvButton.setVisibility(View.GONE);
			homeButton.setVisibility(View.GONE);
			backButton.setVisibility(View.GONE);
			getOutButton.setVisibility(View.GONE);
		}
	}

	/** 恢复上次绘制模式的相关操作 */
	private void restoreToolState() {
		if (proMode && currentMode != 0) {
			if (currentMode == 1) {
				this.enablePenMode();
				panelView.findViewById(R.id.btn_pen).setSelected(true);
				panelView.findViewById(R.id.btn_touch).setSelected(false);
			} else if (currentMode == 3) {
				this.disablePenMode();
				panelView.findViewById(R.id.btn_pen).setSelected(false);
				panelView.findViewById(R.id.btn_touch).setSelected(true);
			}
		}else if ( proMode && currentMode == 0)
		{
			paintVisible = true;
			this.disablePenMode();
			panelView.findViewById(R.id.btn_pen).setSelected(false);
			panelView.findViewById(R.id.btn_touch).setSelected(true);
		}

		// When the pro tools are on screen, the floating menu is hidden so only one set of
		// controls shows.
		if (proMode && panelView.findViewById(R.id.btn_pen).getVisibility() == View.VISIBLE){
			floatingMenu.hide();
		}

	}

	private void enableProMode() {
		proMode = true;
	}

	/** 动画效果 */
	private void initAnimations() {
		// The hide animation fades out while sliding right by the view's own width; the show
		// animation slides in from one width to the right. Fill before and after keep the start
		// and end states applied outside the 50 ms run.
		hideAnimation = new AnimationSet(false);
		showAnimation = new AnimationSet(false);
		AlphaAnimation hideAlphaAnimation = new AlphaAnimation(1, 0);
		TranslateAnimation hideTranslateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				1f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		AlphaAnimation showAlphaAnimation = new AlphaAnimation(0, 1);
		TranslateAnimation showTranslateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		hideAnimation.addAnimation(hideAlphaAnimation);
		hideAnimation.addAnimation(hideTranslateAnimation);
		showAnimation.addAnimation(showAlphaAnimation);
		showAnimation.addAnimation(showTranslateAnimation);
		hideAnimation.setDuration(50);
		showAnimation.setDuration(50);
		hideAnimation.setFillBefore(true);
		showAnimation.setFillBefore(true);
		hideAnimation.setFillAfter(true);
		showAnimation.setFillAfter(true);
	}

	/** 简单图片绘制 */
	private void initPaintView() {
		/* 画布实例 */
		paintView = (Paintview) findViewById(R.id.my_paint_view);

		colorPickerDialog = new Dialog(this, R.style.Dialog);
		// TouchHandler is bound to the canvas and the sender. Its listener feeds each reported
		// event back into paintView.onTouchEvent, so the local canvas draws too.
		TouchHandler handler = new TouchHandler(paintView, remoteSender);
		handler.setTouchListener(new TouchHandler.TouchEventListener() {

			@Override
			public void onEvent(MotionEvent e) {
				if (paintView != null)
					paintView.onTouchEvent(e);
			}
		});
	}

	/**
	 * Places the draggable button, wires its tap and drag callbacks, and inflates the tool panel
	 * that matches proMode into rightPanel.
	 */
	private void initViews() {
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		rightPanel = (LinearLayout) findViewById(R.id.ll_right_panel);
		dragView = (DragImageView) findViewById(R.id.dv_main);
		final RelativeLayout.LayoutParams dragViewParams = (RelativeLayout.LayoutParams) dragView
				.getLayoutParams();
		final WindowManager wManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		final int width = wManager.getDefaultDisplay().getWidth();
		final int height = wManager.getDefaultDisplay().getHeight();
		final int margin = 30;

		//需要等到拖拽图片排版完成后才能算出其新的位置
		dragView.post(new Runnable() {
			@Override
			public void run() {
				// Runs after layout, when the size is known. For a 1080x1920 display and a 120x120
				// button, the margins become 1080-120-30 = 930 and 1920-120-30 = 1770, putting the
				// button in the bottom-right corner with a 30 px gap.
				int vWidth = dragView.getWidth();
				int vHeight = dragView.getHeight();
				dragViewParams.setMargins(width - vWidth - margin, height - vHeight - margin,
						0, 0);
				dragView.setLayoutParams(dragViewParams);
			}
		});


		// A right tap finishes the activity, dragging hides the menu, and a left tap places the
		// panel beside the button and shows it.
		dragView.setViewCallBack(new DragImageView.DragCallback() {
			@Override
			public void onRightTap() {
				finish();
			}

			@Override
			public void onLeftTap() {
				int originL = dragView.getLeft();
				int originT = dragView.getTop();
				int deltaY = 10;
				int deltaX = 20;

				int rightPanelWidth = rightPanel.getWidth();
				int rightPanelHeight = rightPanel.getHeight();

				RelativeLayout.LayoutParams rightParams = (RelativeLayout.LayoutParams) rightPanel.getLayoutParams();
				int left;
				int top;
				// The panel goes to the right of the button (+20 px) when the button is left of
				// the panel's width, and otherwise to its left. It goes above the button when
				// there is room, and otherwise below. Example: button at left 50 and top 600,
				// button width 100, panel 300x400. Since 50 < 200, left = 70; since 600 > 410, top
				// = 600-400-10 = 190.
				if (originL < rightPanelWidth - dragView.getWidth() && originT > (rightPanelHeight + deltaY)) {
					left = originL + deltaX;
					top = originT - rightPanelHeight - deltaY;
				}else if (originL < rightPanelWidth - dragView.getWidth() && originT < (rightPanelHeight + deltaY)) {
					left = originL + deltaX;
					top = originT - 30 - deltaY + dragView.getHeight();
				}else if (originL <= rightPanelWidth - dragView.getWidth() || originT >= (rightPanelHeight + deltaY)) {
					left = originL - deltaX - (rightPanelWidth - dragView.getWidth());
					top = originT - rightPanelHeight - deltaY;
				}else {
					left = originL - deltaX - (rightPanelWidth - dragView.getWidth());
					top = originT - 30 - deltaY + dragView.getHeight();
				}
				rightParams.setMargins(left, top, 0, 0);

				rightPanel.setLayoutParams(rightParams);
				menuLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onDrag() {
				menuLayout.setVisibility(View.GONE);
			}
		});

		if (proMode) {
			initPaintView();

			panelView = LayoutInflater.from(this).inflate(
					R.layout.paint_tools, null);
			rightPanel.addView(panelView);
			penButtonView = (ImageView) panelView.findViewById(R.id.btn_pen);
			penButtonView.setBackgroundResource(R.drawable.ic_touch_hisense);

			panelView.findViewById(R.id.btn_home_pro).setOnClickListener(this);
			panelView.findViewById(R.id.btn_back_pro).setOnClickListener(this);
			panelView.findViewById(R.id.btn_file).setOnClickListener(this);
			touchButton = (ImageButton) panelView.findViewById(R.id.btn_touch);
			touchButton.setOnClickListener(this);
			panelView.findViewById(R.id.btn_pen).setOnClickListener(this);
			panelView.findViewById(R.id.btn_eraser).setOnClickListener(this);
			panelView.findViewById(R.id.btn_screen).setOnClickListener(this);
			panelView.findViewById(R.id.btn_min).setOnClickListener(this);
			panelView.findViewById(R.id.ll_tools).setOnClickListener(this);
			screenProButton = (ImageView) panelView
					.findViewById(R.id.btn_screen_pro);
			// The screenshot button is dimmed when the feature is off or the source is 1. onClick
			// repeats the same test, so a dimmed button does nothing.
			if (!HisenseClientActivity.featureEnabled || currentSource == 1){
				screenProButton.setAlpha(0.5f);
			}
			screenProButton.setOnClickListener(this);
			panelView.findViewById(R.id.btn_app_pro)
					.setOnClickListener(this);

			menuLayout = (RelativeLayout) panelView.findViewById(R.id.rl_menu);
		} else {
			// Outside pro mode the canvas stays hidden, and only the exit, home, back and get-out
			// buttons are wired.
			paintView = (Paintview) findViewById(R.id.my_paint_view);
			paintView.setVisibility(View.GONE);
			panelView = LayoutInflater.from(this).inflate(
					R.layout.tv_mirror_right_panel, null);
			rightPanel.addView(panelView);
			exitTvButton = (ImageButton) panelView
					.findViewById(R.id.btn_exit_tv);
			homeButton = (ImageButton) panelView.findViewById(R.id.btn_home);
			backButton = (ImageButton) panelView.findViewById(R.id.btn_back);
			getOutButton = (ImageButton) panelView.findViewById(R.id.btn_get_out);

			exitTvButton.setOnClickListener(this);
			homeButton.setOnClickListener(this);
			backButton.setOnClickListener(this);
			getOutButton.setOnClickListener(this);

		}

	}

	/**
	 * Each edit sends "len text" as type 0, where len is the length before the change. Typing "b"
	 * after "a" sends "1 ab". Text from onTextFaded goes as "0 text" with type 1. Key events are
	 * not intercepted.
	 */
	private void initInputListeners() {
		inputText.addTextChangedListener(new TextWatcher() {
			int len = 0;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
				len = s.length();
				LogUtil.print("before change,deletesurroundinglength== " + len);
			}

			@Override
			public void afterTextChanged(Editable s) {
				remoteSender.sendContent(len + " "
						+ s.toString(), 0);
			}
		});

		inputText.setInterceptor(new FadingTextView.TextInterceptor() {

			@Override
			public boolean onTextFaded(CharSequence text) {
				remoteSender.sendContent("0 " + text.toString(),
						1);
				return false;
			}

			@Override
			public boolean onKeyEvent(int keyCode, KeyEvent event) {
				event.getAction();
				return false;
			}
		});
	}

	/**
	 * The interrupt wakes a display thread blocked in frameQueue.take. The exception is caught,
	 * and the loop then exits on the flag.
	 */
	private void stopDisplayThread() {
		if (displayThread != null) {
			stopRequested = true;
			displayThread.interrupt();
		}
	}

	private void startDisplayThread() {
		displayThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.myTid(),
						Process.THREAD_PRIORITY_URGENT_DISPLAY);
				while (!stopRequested) {
					try {
						// The queue length is only logged here; no frame is removed.
						if (frameQueue.size() > 1) {
							Log.d("displayThread",
									"mBitmapDataQueue.size() > 1, remove 1 jpg");
						}
						ByteArrayOutputStream bos = frameQueue.take();
						byte[] data = bos.toByteArray();

						// A frame that fails to decode is caught by the empty handler, and the
						// loop waits for the next one.
						frameBitmap = BitmapFactory.decodeByteArray(data, 0,
								data.length);

						// The bitmap is handed to message 0 because the ImageView may be changed
						// only on the main thread.
						uiHandler.sendEmptyMessage(0);
					} catch (Exception ex) {

					}
				}
			}
		});
		displayThread.start();
	}

	private void stopReceiveThread() {
		if (receiveThread == null) {
			return;
		}
		stopRequested = true;
		receiveThread.interrupt();
	}

	/**
	 * The socket is created once and reused across restarts until finish closes it. The 100 ms
	 * timeout makes receive return regularly, so the loop can check stopRequested and resend
	 * requests.
	 */
	private void startReceiveThread() {
		if (udpSocket == null) {
			try {
				udpSocket = new DatagramSocket();
				udpSocket.setSoTimeout(100);
				udpSocket.setReceiveBufferSize(udpSocket.getReceiveBufferSize() * 2);
			} catch (SocketException e1) {
				e1.printStackTrace();
			}
		}

		receiveThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.myTid(),
						Process.THREAD_PRIORITY_URGENT_DISPLAY);

				if (udpSocket != null) {
					requestScreenCapture(udpSocket);

					// In pro mode the receive buffer is set to 0x20000 bytes (131072), replacing
					// the doubled size chosen above.
					if (proMode) {
						try {
							udpSocket.setReceiveBufferSize(0x20000);
						} catch (SocketException e) {
							e.printStackTrace();
						}
					}

					// One 1450-byte buffer is reused for every datagram.
					byte data[] = new byte[1450];
					boolean isReadPacketData = false;
					while (!stopRequested) {
						DatagramPacket packet = new DatagramPacket(data,
								data.length);

						// Until the first packet arrives, a request goes out on the first pass
						// (lastRequestTime is 0) and then whenever 100 ms have passed, which each
						// receive timeout allows. Once isReadPacketData is set, only message 2
						// sends requests.
						if ((System.currentTimeMillis() - lastRequestTime >= 100 || lastRequestTime == 0)
								&& !isReadPacketData) {
							requestScreenCapture(udpSocket);
							lastRequestTime = System.currentTimeMillis();
						}

						try {
							udpSocket.receive(packet);
							// The int at offset 0 gives the packet type; only type 1 reaches the
							// frame assembler.
							int type = FrameAssembler.readInt(data, 0);
							if (type == 1) {
								mirrorDecoder.handlePacket(null, data);
							} else {
								Log.d("TvMirror", "unkown package");
							}
							// Message 2 is started once, on the first packet, unless it is already
							// queued.
							if (!isReadPacketData
									&& !uiHandler.hasMessages(2)) {
								uiHandler.sendEmptyMessage(2);
								isReadPacketData = true;
							}
						} catch (Exception ex) {

						}
					}

				}
			}
		});
		
		receiveThread.start();
	}

	/**
	 * The flag is cleared before the threads start; otherwise new loops would exit at once after
	 * an earlier stop.
	 */
	private void startStreaming() {
		if (!enabled) {
			return;
		}

		stopRequested = false;
		startReceiveThread();
		startDisplayThread();
	}

	/**
	 * Removing message 2 ends the periodic capture requests. The flag and interrupts end both
	 * loops.
	 */
	private void stopStreaming() {
		stopRequested = true;
		uiHandler.removeMessages(2);
		stopReceiveThread();
		stopDisplayThread();
	}

	@Override
	public void finish() {
		remoteSender.sendMouseEnable(0);
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		remoteSender.sendMouseEnable(0);
		stopStreaming();
		if (getIntent().getAction() != null) {
			if (getIntent().getAction().equals("android.intent.action.MAIN")) {

				try {
					Thread.sleep(30);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				appContext.setConnection(null, null, 0);
				appContext.setFile(null);
			}
		}
		if (null != vibrator) {
			vibrator.cancel();
		}
		// The socket is closed after the stop flag is set, so a receive thread blocked in receive
		// gets an exception and leaves its loop.
		if (udpSocket != null) {
			udpSocket.disconnect();
			udpSocket.close();
		}
		clearCacheFiles();
		
		
		super.finish();
	}

	/**
	 * Acts only while the canvas is hidden. It shows and prepares the canvas, marks the pen
	 * selected, sets mode 1 and sends draw mode 1, so repeat calls send nothing.
	 */
	public void enablePenMode() {
		if (!paintVisible) {
			paintView.setVisibility(View.VISIBLE);
			paintView.prepare();
			paintVisible = true;
			panelView.findViewById(R.id.btn_pen).setSelected(true);
			panelView.findViewById(R.id.btn_touch).setSelected(false);
			currentMode = penMode;
			remoteSender.sendDraw(penMode);

		}
	}

	/**
	 * Closes the picker and sets the colour on the local canvas only.
	 */
	public void setPenColor(int color) {
		if (colorPickerDialog != null) {
			colorPickerDialog.cancel();
		}
		paintView.setPenColor(color);
	}

	/** 设置颜色参数 */
	public void setSelectedOption(int viewId, boolean isColor) {
		if (colorPickerDialog != null && isColor) {
			colorPickerDialog.findViewById(selectedColorId)
					.setSelected(false);
			selectedColorId = viewId;
			colorPickerDialog.findViewById(selectedColorId)
					.setSelected(true);

		} else if (colorPickerDialog != null && !isColor) {
			colorPickerDialog.findViewById(selectedSizeId)
					.setSelected(false);
			selectedSizeId = viewId;
			colorPickerDialog.findViewById(selectedSizeId)
					.setSelected(true);
		}
	}

	public void sendPaintEvent(MotionEvent e) {
		remoteSender.sendPaintEvent(e);
	}

	/**
	 * Acts only while the canvas is shown. It hides the canvas, clears the pen and eraser
	 * selection, selects touch, sets mode 0 and sends draw mode 0.
	 */
	public void disablePenMode() {
		if (paintVisible) {
			paintView.setVisibility(View.GONE);
			paintVisible = false;
			panelView.findViewById(R.id.btn_pen).setSelected(false);
			panelView.findViewById(R.id.btn_eraser).setSelected(
					false);
			panelView.findViewById(R.id.btn_touch).setSelected(true);
			currentMode = touchMode;
			remoteSender.sendDraw(touchMode);
		}
	}

	@Override
	public void onKeyDown(ButtonEvent event) {
	}

	/**
	 * Deletes two fixed files under /sdcard/.esharecache when they exist; missing files are
	 * skipped.
	 */
	private void clearCacheFiles() {//清理该文件
		File appsDataFile = new File("/sdcard/.esharecache/", "AppsInfoData");
		File ipFile = new File("/sdcard/.esharecache/", "AppsInfoIp");
		if (appsDataFile.exists()) {
			appsDataFile.delete();
		}

		if (ipFile.exists()) {
			ipFile.delete();
		}

	}

	/**
	 * Posts message 5 or 4 rather than touching views, so it may be called from any thread.
	 */
	public void setPenEnabled(boolean enabled) {
		if (enabled) {
			uiHandler.sendEmptyMessage(5);
		} else {
			uiHandler.sendEmptyMessage(4);
		}
	}

	/**
	 * Order matters: proMode is set before initViews chooses a panel, frameQueue exists before the
	 * frame listener can fire, and remoteSender is built before initViews and initTouchPads hand
	 * it to TouchHandlers. menuLayout, hidden at the end, is assigned only in the pro branch of
	 * initViews.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remotemain);
		instance = this;
		if (Build.VERSION.SDK_INT > 9) {
			// permitAll lifts StrictMode checks on the main thread, where this class sleeps,
			// deletes files and connects a socket in onActivityResult.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		}
		EventBus.getDefault().register(this);
		enableProMode();
		language = getResources().getConfiguration().locale.getLanguage();
		appContext = (ContextApp) getApplication();
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		enabled = true;
		frameQueue = new ArrayBlockingQueue<ByteArrayOutputStream>(2);
		mirrorDecoder.setListener(new FrameAssembler.FrameListener() {
			@Override
			public void onFrameComplete(int requestId, ByteArrayOutputStream stream, boolean complete, String ipAddress) {
				// Only complete frames are kept. Each is copied into a new buffer of the same
				// size, counted, and its time recorded; the first frame also opens the statistics
				// window.
				if (complete) {
					ByteArrayOutputStream frame = new ByteArrayOutputStream(stream.size());
					try {
						stream.writeTo(frame);
					} catch (IOException e) {
						e.printStackTrace();
					}
					statsEndTime = System.currentTimeMillis();
					if (statsStartTime == 0) {
						statsStartTime = System.currentTimeMillis();
					}
					frameCount++;
					// keep only the newest frame
					frameQueue.clear();
					// The queue was just cleared, so this offer has room.
					frameQueue.offer(frame);
					previousRequestTime = lastRequestTime;
				}
			}
		});
		remoteSender = new RemoteCommands(appContext);
		screenImageView = (ImageView) findViewById(R.id.full_touchPad_mouse);
		startMirror = getIntent().getBooleanExtra("startMirror", false);
		currentSource = getIntent().getIntExtra("currentSource", 2);
		// Mirroring forces landscape, sets a 1:1 scale, sends switch 1, and hides the slide-pad
		// arrow.
		if (startMirror) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			remoteSender.initScale(1.0f, 1.0f);
			remoteSender.sendSwitch(1);
			mirrorActive = true;
			if (enabled) {
				findViewById(R.id.slide_pad_arrow).setVisibility(View.GONE);
			}
		}
		rootLayout = (RelativeLayout) findViewById(R.id.root_mirror_tv);
		initViews();
		initAnimations();
		initTouchPads();
		deviceIp = appContext.getDeviceIp();
		sensorEventQueue = new ArrayBlockingQueue<SensorEvent>(15);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputText = (FadingTextView) findViewById(R.id.pesudo_edittest);
		initInputListeners();
		// Listens on port 12305. Control type 1536 posts message 3 to show the keyboard on the
		// main thread; any other type hides it.
		keyboardSocket = new ResponseThread(12305, "keyBoardListenerSocket");
		keyboardSocket.setListener(new ResponseThread.ResponseListener() {
			@Override
			public void onPacketReceived(ReceivedPacket packet) {
				int controlType = new SensorDataPacket(packet).getControlType();
				LogUtil.print("keyboardSocket start......controlType== " + controlType);
				if (controlType == 1536) {
					uiHandler.sendEmptyMessage(3);
				} else {
					inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
					inputMethodManager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
				}
			}
		});
		keyboardSocket.startThread();
		rootLayout.setOnClickListener(this);
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// the soft keyboard is treated as shown when the root view shrinks noticeably
				keyboardVisible = rootLayout.getRootView().getHeight() - rootLayout.getHeight() > 100;
			}
		});
		// Registers the accelerometer and sends the matching start packet to the device.
		setSensorListening(Sensor.TYPE_ACCELEROMETER, true);
		// The menu starts hidden; a left tap on the drag button shows it.
		menuLayout.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		if (PreferenceHelper.getBoolean(getApplicationContext(),
				"touch", true)) {//恢复上次的点击状态
			penButtonView.setBackgroundResource(R.drawable.ic_touch_hisense);
			annotationActive = false;
		} else {
			penButtonView.setBackgroundResource(R.drawable.mirror_ic_annotation);
			annotationActive = true;
		}

		if (mirrorActive) {
			stopStreaming();
			startStreaming();
		}

		// The shared FloatingMenu is reinitialised on every resume, with an icon chosen by mode.
		// Its touch listener is set only in pro mode.
		floatingMenu = FloatingMenu.getInstance();

		int menuId = R.drawable.out;
		if (proMode) {
			menuId = R.drawable.icon_arrow_left;
		}
		floatingMenu.init(this, menuId);
		menuLayoutParams = floatingMenu.getLayoutParams();
		menuClickListener = new MenuClickListener();
		floatingMenu.setOnMenuClickListener(menuClickListener);
		if (proMode) {
			menuTouchListener = new MenuTouchListener();
			floatingMenu.setOnMenuTouchListener(menuTouchListener);
		}

		// homeButton exists only outside pro mode.
		if (homeButton != null && homeButton.getVisibility() == View.VISIBLE) {
			floatingMenu.hide();
		}
		restoreToolState();
		super.onResume();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 20 returns a device to connect to. The old socket is closed stream by stream and
		// then as a whole, and the shared connection cleared. The new one gets a 3 s connect
		// timeout and a 6.5 s read timeout, and the sender and touch pads are rebuilt on it. Any
		// failure leaves no shared connection.
		if (requestCode == 20 && resultCode == Activity.RESULT_OK) {
			// The port defaults to 2012 when the extra is missing.
			int devicePort = data.getIntExtra("devicePort", 2012);
			String deviceIp = data.getStringExtra("deviceIp");
			Socket socket = appContext.getSocket();
			if (socket != null) {
				try {
					socket.getOutputStream().close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					socket.getInputStream().close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				socket = null;
				appContext.setConnection(null, null, 0);
			}

			if (!TextUtils.isEmpty(deviceIp)) {
				try {
					socket = new Socket();
					SocketAddress remoteAddr = new InetSocketAddress(
							InetAddress.getByName(deviceIp), devicePort);
					socket.connect(remoteAddr, 3000);
					socket.setSoTimeout(6500);

					appContext.setConnection(socket, deviceIp, devicePort);
					remoteSender = new RemoteCommands(appContext);
					initTouchPads();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (SocketTimeoutException e) {
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == 20 && resultCode == Activity.RESULT_CANCELED) {
			finish();
		} else if (requestCode == 10 && data != null) {
			String filePath = data.getStringExtra("saved_file_name");

			try {
				frameBitmap = BitmapFactory.decodeFile(filePath);
				uiHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Screen height is read once, when the listener is built. A click hides the floating menu,
	 * shows the toolbar, and centres the menu vertically: for a 1920 px screen and a 120 px view,
	 * y = 960-60 = 900.
	 */
	private class MenuClickListener implements View.OnClickListener {
		private int screenHeight = 0;

		public MenuClickListener() {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);
			screenHeight = displayMetrics.heightPixels;
		}

		@Override
		public void onClick(View v) {
			floatingMenu.hide();
			showToolbar(rightPanel);
			menuLayoutParams.y = screenHeight / 2 - v.getHeight() / 2;
			windowManager.updateViewLayout(v, menuLayoutParams);
		}

	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		sensorManager.unregisterListener(this);
		if (keyboardSocket != null)
			keyboardSocket.stopThread();
		uiHandler.removeMessages(2);
		super.onDestroy();

	}

	@Override
	protected void onPause() {
		if (mirrorActive) {
			stopStreaming();
		}
		if (floatingMenu != null) {
			floatingMenu.dismiss();
		}
		super.onPause();
	}

	/**
	 * Registers or unregisters the sensor and sends the device a SensorDataPacket whose type
	 * depends on sensor and direction: 258 or 259 for the accelerometer, 260 or 261 for the
	 * gyroscope. If the sensor is missing or of another type, nothing is sent.
	 */
	void setSensorListening(int sensorType, boolean enabled) {//传感器
		SensorCommand packet = null;
		switch (sensorType) {
			case Sensor.TYPE_ACCELEROMETER:
				if (accelerometer != null) {
					if (enabled) {
						packet = new SensorDataPacket(258);
						sensorManager.registerListener(this, accelerometer,
								SensorManager.SENSOR_DELAY_GAME);
					} else {
						packet = new SensorDataPacket(259);
						sensorManager.unregisterListener(this, accelerometer);
					}
				}
				break;
			case Sensor.TYPE_GYROSCOPE:
				if (gyroscope != null) {
					if (enabled) {
						packet = new SensorDataPacket(260);
						sensorManager.registerListener(this, gyroscope,
								SensorManager.SENSOR_DELAY_GAME);
					} else {
						packet = new SensorDataPacket(261);
						sensorManager.unregisterListener(this, gyroscope);
					}
				}

				break;
		}

		if (packet != null) {
			packet.setHost(this.deviceIp);
			packet.setPort(12305);
			packet.send();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			if (sensorEventQueue.size() > 15) {
				sensorEventQueue.poll();
			}
			sensorEventQueue.offer(event);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	/**
	 * height is the distance from the bottom edge. For moves, the layout is reapplied only after
	 * more than two move events. On release, a touch counts as a tap if height grew by less than
	 * 15 px within 200 ms. Example: down at rawY 1000 and up at rawY 995 on a 1920 screen gives
	 * 925-920 = 5 px, so a 150 ms touch shows the toolbar.
	 */
	class MenuTouchListener implements View.OnTouchListener {
		private int screenHeight = 0;
		private float downHeight, height;
		private long downTime, upTime;
		private int touchCount = 0;

		public MenuTouchListener() {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);
			screenHeight = displayMetrics.heightPixels;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			height = Math.abs(screenHeight - event.getRawY());
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchCount = 0;
					downTime = System.currentTimeMillis();
					downHeight = height;
					break;
				case MotionEvent.ACTION_MOVE:
					++touchCount;
					if (touchCount > 2) {
						windowManager.updateViewLayout(v, menuLayoutParams);
					}
					break;
				case MotionEvent.ACTION_UP:
					upTime = System.currentTimeMillis();

					windowManager.updateViewLayout(v, menuLayoutParams);

					if (height - downHeight < 15
							&& upTime - downTime < 200) {
						floatingMenu.hide();
						showToolbar(rightPanel);
					}
					break;
				default:
					break;
			}
			// The event is always consumed.
			return true;
		}
	}

	/**
	 * Unless mirroring, the device is switched to mode 0 with a 1.5 scale. The touch pad, slide
	 * pad and full-screen pad each get a TouchHandler on the current remoteSender, so a reconnect
	 * calls this again.
	 */
	void initTouchPads() {
		if (!startMirror) {
			remoteSender.sendSwitch(0);
			remoteSender.initScale(1.5f, 1.5f);
		}
		TouchHandler touchPadArrowHandler = new TouchHandler(
				findViewById(R.id.touch_pad), remoteSender);
		TouchHandler slidePadArrowHandler = new TouchHandler(
				findViewById(R.id.slide_pad), remoteSender);
		TouchHandler fullscreenHandler = new TouchHandler(
				findViewById(R.id.full_touchPad_mouse), remoteSender);
		fullscreenHandler.setTouchListener(new TouchHandler.TouchEventListener() {
			@Override
			public void onEvent(MotionEvent e) {
				long downTime = e.getDownTime();
				// A touch whose events come within 300 ms of the down hides the drag menu.
				if (e.getEventTime() - downTime < 300) {
					menuLayout.setVisibility(View.GONE);
				}
				if (frameBitmap != null && frameBitmap.getWidth() > 0 && frameBitmap.getHeight()>0 && screenImageView.getScaleType() != ImageView.ScaleType.FIT_XY) {
					int screenWidth = screenImageView.getWidth();
					int screenHeight = screenImageView.getHeight();
					// Letterbox correction. For a 1080x1920 view and a 1920x1080 bitmap,
					// pictureHeight = 1080*1080/1920 = 607 and the offset is (1920-607)/2 = 656,
					// so a touch at y 700 is sent as y 44.
					int pictureHeight= frameBitmap.getHeight() * screenWidth / frameBitmap.getWidth();
					int displayDeltaHeight = (screenHeight - pictureHeight) / 2;
					remoteSender.setScale(1.0f, 1.0f, screenWidth, pictureHeight);

					for (int i = 0; i < e.getPointerCount(); i++) {
						float x = e.getX(i);
						float y = e.getY(i);
						e.setLocation(x, y - displayDeltaHeight);
					}
				}
			}
		});
	}

	@Override
	public void onKeyUp(ButtonEvent event) {
		// Forwards the button's code on release when a sender exists.
		int code = event.getButtonCode();
		if (remoteSender != null) {
			remoteSender.sendKeyEvent(code);
		}
	}

	@Override
	public void onClick(View v) {
		// Any click other than the pen closes an open colour picker.
		if (proMode && v.getId() != R.id.btn_pen
				&& colorPickerDialog.isShowing()) {
			colorPickerDialog.cancel();
		}
		switch (v.getId()) {
			case R.id.hisense_iv_close:
				paintView.clear();
				remoteSender.sendClear(true);
				disablePenMode();
				PreferenceHelper.putBoolean(getApplicationContext(),
						"touch", true);
				finish();
				break;
			case R.id.btn_screen:
				disablePenMode();
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				boolean deviceFeatureWindows = preferences.getBoolean("device_feature_windows", false);
				Intent screenProIntent = null;
				// onCreate always calls enableProMode, so proMode is set here and
				// EMyLiveProActivity is chosen.
				if (proMode || deviceFeatureWindows ) {
					screenProIntent = new Intent(RemoteMainActivity.this,EMyLiveProActivity.class);
				}else{
					screenProIntent = new Intent(RemoteMainActivity.this,EMyLiveActivity9.class);
				}
				startActivityForResult(screenProIntent, 10);
				overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
				// The shared file is set to the external storage root.
				appContext.setFile(new File(externalStoragePath));
				break;
			case R.id.btn_home:
				remoteSender.sendKeyEvent(KeyEvent.KEYCODE_HOME);
				break;
			case R.id.btn_back:
				remoteSender.sendKeyEvent(KeyEvent.KEYCODE_BACK);
				break;
			case R.id.btn_home_pro:
				remoteSender.sendKeyEvent(KeyEvent.KEYCODE_HOME);
				paintView.clear();
				remoteSender.sendClear(true);
				disablePenMode();
				penButtonView
						.setBackgroundResource(R.drawable.ic_touch_hisense);
				annotationActive = false;
				break;
			case R.id.btn_back_pro:
				remoteSender.sendKeyEvent(KeyEvent.KEYCODE_BACK);
				paintView.clear();
				remoteSender.sendClear(true);
				disablePenMode();
				penButtonView
						.setBackgroundResource(R.drawable.ic_touch_hisense);
				annotationActive = false;
				break;
			case R.id.btn_file:
				paintView.clear();
				remoteSender.sendClear(true);
				disablePenMode();
				Intent intent = new Intent(RemoteMainActivity.this,
						ProFileActivity.class);
				startActivity(intent);
				break;
			case R.id.btn_pen:
				// annotationActive chooses the direction. When it is set, the click leaves
				// annotation: the pen and touch states flip and "touch" is stored true. Otherwise
				// the click enters annotation: the eraser is turned off, or the pen is enabled
				// from touch mode, then mode 1 is set and "touch" stored false. Mode 3 returns
				// early after the icon changes.
				if (annotationActive) {
					penButtonView
							.setBackgroundResource(R.drawable.ic_touch_hisense);
					if (currentMode == 3) {
						return;
					}
					if (currentMode != 0) {
						disablePenMode();
						v.setSelected(true);
						panelView.findViewById(R.id.btn_pen).setSelected(
								false);
						panelView.findViewById(R.id.btn_eraser)
								.setSelected(false);
						currentMode = 0;
					} else {
						enablePenMode();
						v.setSelected(false);
						panelView.findViewById(R.id.btn_pen).setSelected(
								true);
						currentMode = 1;
					}
					annotationActive = false;
					PreferenceHelper.putBoolean(getApplicationContext(),
							"touch", true);

				} else {

					penButtonView
							.setBackgroundResource(R.drawable.mirror_ic_annotation);
					if (currentMode == 3) {
						return;
					}
					if (currentMode == 2) {

						paintView.setEraser(false);
						remoteSender.sendEraser(false);
						panelView.findViewById(R.id.btn_eraser).setSelected(
								false);
					} else if (currentMode == 0) {
						enablePenMode();
						panelView.findViewById(R.id.btn_touch).setSelected(
								false);
					}
					annotationActive = true;
					PreferenceHelper.putBoolean(getApplicationContext(),
							"touch", false);
					v.setSelected(true);
					currentMode = 1;
				}

				break;
			case R.id.btn_eraser:
				// Works only outside touch mode. It clears both canvases, returns to pen mode 1,
				// and message 6 reselects the pen.
				if (currentMode != 0) {
					v.setSelected(true);
					panelView.findViewById(R.id.btn_pen).setSelected(
							false);
					paintView.clear();
					remoteSender.sendClear(true);
					currentMode = 1;
					uiHandler.sendEmptyMessage(6);

				}
				break;
			case R.id.btn_touch:
				// Toggles between touch and pen unless the pen is disabled (mode 3).
				if (currentMode == 3) {
					return;
				}
				if (currentMode != 0) {
					disablePenMode();
					v.setSelected(true);
					panelView.findViewById(R.id.btn_pen).setSelected(
							false);
					panelView.findViewById(R.id.btn_eraser).setSelected(
							false);
					currentMode = 0;
				} else {
					enablePenMode();
					v.setSelected(false);
					panelView.findViewById(R.id.btn_pen).setSelected(
							true);
					currentMode = 1;
				}
				break;
			case R.id.btn_app_pro:
				// Forcing annotationActive true makes the nested pen click take its
				// leave-annotation path before the canvas is cleared and the file screen opens.
				annotationActive = true;
				onClick(penButtonView);// 关闭批注
				paintView.clear();
				remoteSender.sendClear(true);
				disablePenMode();
				intent = new Intent(RemoteMainActivity.this,
						ProFileActivity.class);
				startActivity(intent);

				break;
			case R.id.btn_screen_pro:
				if (HisenseClientActivity.featureEnabled && currentSource != 1){
					requestScreenshot();
				}
				break;
			case R.id.btn_exit_tv:
				finish();
				break;
			case R.id.btn_min:
				hideToolbar(rightPanel);
				floatingMenu.show();
				break;
			case R.id.btn_get_out:
				hideToolbar(rightPanel);
				floatingMenu.show();
				break;
			default:
				break;

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (remoteSender != null) {
				remoteSender.sendKeyEvent(keyCode);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Enter is sent to the TV once, on its key down, and also closes the local keyboard, but
		// the event is still dispatched normally.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
			remoteSender.sendKeyEvent(KeyEvent.KEYCODE_ENTER);
			inputText.clearFocus();
			inputText.setFocusable(false);
			inputText.setFocusableInTouchMode(false);
			inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
			inputMethodManager.hideSoftInputFromWindow(inputText.getWindowToken(),0);

		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Delete is forwarded on release. Back finishes the activity, and every key-up returns
		// true, so none get default handling.
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			remoteSender.sendKeyEvent(keyCode);
		
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
		}

		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(EventMessage event) {
		// The event data must be an Integer. Value 1 closes the activity.
		switch ((Integer)event.getData()) {
			case 1:
				finish();
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Any denied result marks the request denied. An empty grantResults array leaves granted
		// as PERMISSION_GRANTED.
		int granted = PackageManager.PERMISSION_GRANTED;
		for (int result: grantResults) {
			if (result != granted){
				granted = PackageManager.PERMISSION_DENIED;
				break;
			}
		}
		// 1003 is the same request code checkPermissionAndSave passes to
		// ActivityLauncher.ensureStoragePermission.
		if(requestCode == 1003 && granted == PackageManager.PERMISSION_GRANTED){
			saveScreenshot();
		}
	}

	public static RemoteMainActivity getInstance(){
		return instance;
	}

	/**
	 * Shows a localized progress dialog, then captures on a new thread from the device IP. An
	 * empty or null path posts 258; otherwise 257 carries the path to the handler, which dismisses
	 * the dialog.
	 */
	public void saveScreenshot(){
		String title,msg;
		if(language.equals("zh")){
			title = "保存屏幕";
			msg = "正在保存截图，请稍候…";
		}else{
			title = "Save";
			msg = "Saving...";
			if(language.equals("fr")){
				title = "Sauvegarder";
				msg = "Sauvegarde...";
			}else if(language.equals("in")){
				title = "Menyimpan";
				msg = "Penghematan...";
			}else if(language.equals("th")){
				title = "บันทึก";
				msg = "ประหยัด...";
			}else if(language.equals("es")){
				title = "Conexión rápida";
				msg = "Guardando...";
			}else if(language.equals("de")){
				title = "Speichern";
				msg = "Speichern...";
			}else if(language.equals("it")){
				title = "Salva";
				msg = "Salvataggio...";
			}
		}
		showProgress(title, msg);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String filePath = ImageStore.captureToFile(appContext.getDeviceIp());
				if(TextUtils.isEmpty(filePath)){
					uiHandler.sendEmptyMessage(258);
				}else{
					Message message = new Message();
					message.what = 257;
					message.obj = filePath;
					uiHandler.sendMessage(message);
				}
			}
		}).start();
	}
}
