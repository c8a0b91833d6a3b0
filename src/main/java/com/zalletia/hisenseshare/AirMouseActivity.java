/*
 * Turns the phone into a pointer for a remote screen, sending commands through RemoteCommands over
 * the application's shared connection. Once any gyroscope event arrives, rotation rates move a
 * cursor that is clamped to the screen size and sent on a throttle. Until then, accelerometer
 * readings fill ten-slot ring buffers, and their trimmed averages are sent when an axis moves past
 * the sensitivity. onTouch sets touchState so presses, moves and releases go out with the current
 * position, while the buttons send home or back, recenter the cursor or open the keyboard.
 * onCreate asks the remote for its screen size on a background thread and starts a listener on
 * port 12305; mouse mode is turned on in onResume and off in onPause and finish.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.zalletia.hisenseshare.tvremote.KeyboardActivity;
import com.zalletia.hisenseshare.tvremote.RemoteMainActivity;
import com.zalletia.hisenseshare.tvremote.RemoteCommands;
import com.belnenex.sensormonitor.ReceivedPacket;
import com.belnenex.sensormonitor.ResponseThread;
import com.belnenex.sensormonitor.ResponseThread.ResponseListener;
import com.belnenex.sensormonitor.SensorDataPacket;
import com.h3c.android.MagicShare.R;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * 空中飞鼠的Activity
 * 可以用鼠标点击方式或者陀螺仪传感器点击方式去控制电视屏幕进行操作 
 */
public class AirMouseActivity extends Activity implements SensorEventListener, OnTouchListener{
	private TextView tipText;
	
	private Vibrator vibrator;
	private SensorManager sensorManager;
	private Sensor gyroscope;
	private Sensor accelerometer;
	
	/**
	 * Static, so it outlives the activity; onCreate replaces this default with the stored value.
	 * It serves as the accelerometer change threshold, as the gyroscope divisor sensitivity*100,
	 * and as the minimum gyroscope send interval in milliseconds.
	 */
	private static float sensitivity = 0.12f;//普通灵敏度
	
	/**
	 * Preference key under which the slider value is stored.
	 */
	private final static String DELTA_KEY = "DELTA_ACCELEROMETER";
	private ImageView touchPadView;
	private ImageButton keyboardButton;
	private ImageButton calibrateButton;
	private ImageButton backButton;
	private ImageButton homeButton;
	
	private ResponseThread keyboardListener;
	
	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	private Handler handler = new Handler();
	
	private ContextApp app;
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP reuses an instance already in the task and finishes the activities
	 * above it, instead of stacking a second copy.
	 */
	protected void openActivityOnTop(Class<?> activityClass) {
		Intent intent = new Intent(this, activityClass);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * A packet whose control type is 1536 opens KeyboardActivity, and any other type finishes the
	 * open one and clears its static instance. The work is posted to the handler so the activity
	 * calls run on the UI thread; the listener is stopped in finish and onDestroy.
	 */
	void startKeyboardListener()
	{
		keyboardListener = new ResponseThread(12305, "keyBoardListenerSocket");
		keyboardListener.setListener(new ResponseListener() {
			
			@Override
			public void onPacketReceived(ReceivedPacket packet) {
				int command = new SensorDataPacket(packet).getControlType();
				handler.post(new Runnable() {
					@Override
					public void run() {
						// 1536 表示需要显示键盘
						if (command == 1536) {
							
							openActivityOnTop(KeyboardActivity.class);
						} else {
							if (KeyboardActivity.instance != null) {
								KeyboardActivity.instance.finish();
								KeyboardActivity.instance = null;
							}
						}
					}
				});
			}

		});
		
		keyboardListener.startThread();
	}
	
	private SeekBar factorBar;
	
	/**
	 * -1 means no touch in progress, otherwise ACTION_MOVE while the pad is held; onTouch writes
	 * it and onSensorChanged sends it with each position.
	 */
	private volatile int touchState = -1;
	/**
	 * One send throttle shared by both sensor modes.
	 */
	private long lastSendTime = -1;
	
	RemoteCommands remoteCommands = null;
	
	//screen size
	private float screenWidth = 1280, screenHeight = 720;
	
    /**
     * Accepts only strings made of digit characters, so a reply field with a sign or other text
     * leaves the screen size unchanged.
     */
    public boolean isNumeric(String str){
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
     }
	/**
	 * False until the first gyroscope event; from then on accelerometer events are ignored.
	 */
	boolean gyroActive=false;
	
	private void initSensors()
	{
		// getDefaultSensor returns null when the device lacks that sensor, so onResume registers
		// only the ones found.
		gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		gyroActive=false;
	}
	
	private void saveSensitivity(float value)
	{
		getPreferences(Context.MODE_PRIVATE).edit().putFloat(DELTA_KEY, value).commit();
	}
	
	private float loadSensitivity()
	{
		// Returns 0.06 when nothing has been saved yet.
		return getPreferences(Context.MODE_PRIVATE).getFloat(DELTA_KEY, 0.06f);
	}
	/**
	 * Pad events return true so the pad keeps getting the moves and release of a gesture. Buttons
	 * act only on ACTION_UP, and returning false for other actions leaves the press to the button
	 * itself.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.full_touchPad_mouse:
			// In gyroscope mode, press and release are sent at once with the accumulated cursor
			// and touchState goes back to -1; moves in between set ACTION_MOVE, which
			// onSensorChanged then sends.
			if(gyroActive){
				touchState = event.getAction();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					remoteCommands.sendGyroscopeEvent(cursorX, cursorY, MotionEvent.ACTION_UP);
					touchState = -1;
					vibrator.vibrate(100);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					remoteCommands.sendGyroscopeEvent(cursorX, cursorY, MotionEvent.ACTION_DOWN);
					touchState = -1;
				}else{
					touchState = MotionEvent.ACTION_MOVE;
				}
			}else{
				// In accelerometer mode the position sent is the trimmed average of the recent
				// samples.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					remoteCommands.sendAirMouseEvent(trimmedAverage(xSamples),trimmedAverage(ySamples), MotionEvent.ACTION_UP);
					touchState = -1;
					vibrator.vibrate(100);
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					remoteCommands.sendAirMouseEvent(trimmedAverage(xSamples),trimmedAverage(ySamples), MotionEvent.ACTION_DOWN);
				}else{
					touchState = MotionEvent.ACTION_MOVE;
				}
			}
			return true;
		case R.id.calibrate:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				resetCursorCenter();
			}else{
				return false;
			}
			break;
		case R.id.home:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				remoteCommands.sendKeyEvent(KeyEvent.KEYCODE_HOME);
			}else{
				return false;
			}
			break;
		case R.id.back:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				remoteCommands.sendKeyEvent(KeyEvent.KEYCODE_BACK);
			}else{
				return false;
			}
			break;
		case R.id.keyboard:
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Intent intent = new Intent();
				intent.setClass(this, KeyboardActivity.class);
				startActivity(intent);
			}else{
				return false;
			}
		default:
			return false;
		}
		// A 100 ms buzz confirms calibrate, home and back.
		vibrator.vibrate(100);
		return false;
	}
	
	/**
	 * Ring index over the sample arrays. It advances before each write, so the first reading lands
	 * in slot 1; slots not yet written stay 0 and count in the average.
	 */
	private int sampleIndex = 0;
	private float[] xSamples=new float[10];
	private float[] ySamples = new float[10];
	private float[] zSamples = new float[10];
	
	// 去掉两端各两个极值后的平均值
	private float trimmedAverage(float[] values)
	{
		// Sorting a clone keeps the ring buffer's order intact.
		float[] sorted = values.clone(); 
		Arrays.sort(sorted);
		
		float sum = 0f;
		for (int i = 2; i < values.length-2;i++) {
			sum += sorted[i];
		}
		
		return sum/(values.length-4);
	}
	
	/**
	 * -1 marks that no baseline reading exists yet.
	 */
	private float lastX=-1;
	private float lastY=-1;
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType()==Sensor.TYPE_GYROSCOPE) {
			gyroActive=true;
// 陀螺仪是以物体为准，以逆时针为正方向
			float newDeltaX = -(int)(event.values[2]*30);
			float newDeltaY = -(int)(event.values[0]*30);
			// The cursor advances only when the delta differs from the previous event's.
			if(newDeltaX!=deltaX||newDeltaY!=deltaY){
				// Guards the divisor, because slider position 0 sets sensitivity to 0.
				if(sensitivity<=0)sensitivity= 0.01f;
				deltaX = newDeltaX;
				deltaY = newDeltaY;	
				// Example: a delta of -15 with sensitivity 0.06 divides by 6, moving the cursor
				// 2.5 pixels left.
				cursorX +=(deltaX/(sensitivity*100));
				cursorY +=(deltaY/(sensitivity*100));
				if(cursorX>screenWidth){
					cursorX = screenWidth;
				}else if(cursorX<0){
					cursorX = 0f;
				}
				if(cursorY>screenHeight){
					cursorY = screenHeight;
				}else if(cursorY<0){
					cursorY=0;
				}
			}
			// Allows one send per sensitivity*100 ms, which is 6 ms at 0.06.
			if (System.currentTimeMillis()-lastSendTime>sensitivity*100) {
				lastSendTime = System.currentTimeMillis();
				remoteCommands.sendGyroscopeEvent(cursorX, cursorY, touchState);
			} 
		}else{// TYPE_ACCELEROMETER
			if(gyroActive)return; //软件是否为陀螺仪 是就返回
		final float values[] = event.values;
		// Wraps the ring index from 9 back to 0.
		if(sampleIndex==9){
			sampleIndex =0;
		}else {
				sampleIndex++;
		}
		xSamples[sampleIndex] = -values[0];
		ySamples[sampleIndex] = -values[1];
		zSamples[sampleIndex] = -values[2];
			float currX = -values[0];
			float currY = -values[1];
			// The first reading only sets the baseline.
			if (lastX!=-1&&lastY!=-1) {
				boolean moved=false;
				// Each axis moves its baseline only when it crosses the threshold, so slow drift
				// builds up until it does. Example at 0.06: from a baseline of 1.00, a reading of
				// 1.05 is ignored, while 1.07 counts and becomes the new baseline.
				if (Math.abs(currX-lastX)>sensitivity) {
					moved=true;lastX=currX;
				}
				if (Math.abs(currY-lastY)>sensitivity) {
					moved=true;lastY=currY;
				}
				if(moved){
					long currentTimeMillis = System.currentTimeMillis();
					// At most one send per millisecond.
					if (currentTimeMillis-lastSendTime>0) {
						lastSendTime = currentTimeMillis;
						if (remoteCommands!=null) {
							remoteCommands.sendAirMouseEvent(trimmedAverage(xSamples),trimmedAverage(ySamples), touchState );
						}		
					}
				}
			}else {
				lastX = currX;
				lastY=currY;
			}
		}
	}

	// x direction
	private float cursorX;
	/**
	 * Previous gyroscope delta, kept for change detection.
	 */
	private float deltaX;

	// y direction
	private float cursorY;
	private float deltaY;
	/**
	 * Called by the calibrate button and after the screen size arrives.
	 */
	private void resetCursorCenter(){
		cursorX = screenWidth/2f;
		cursorY = screenHeight/2f;
	}
	// ask for events
	protected void onResume() {
		if (accelerometer!=null) {
			sensorManager.registerListener(this,accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
		}
		if (gyroscope!=null) {
			sensorManager.registerListener(this,gyroscope, SensorManager.SENSOR_DELAY_FASTEST);
		}
		
		// Paired with the disable in onPause, so the TV mode follows the activity's visibility.
		remoteCommands.sendMouseEnable(1);
		super.onResume();
	}
	
	/**
	 * Turns mouse mode off twice, 100 ms apart, around stopping the keyboard listener. When
	 * launched with ACTION_MAIN it also waits 500 ms and then clears the shared connection and
	 * file, which closes the socket and stops the heartbeat service; otherwise the connection
	 * stays open. Both waits block the calling thread.
	 */
	@Override
	public void finish()
	{
		
		remoteCommands.sendMouseEnable(0);
		if (keyboardListener!=null) {
			keyboardListener.stopThread();
		}
		try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
		remoteCommands.sendMouseEnable(0);
		if (getIntent().getAction()!=null&&getIntent().getAction().equals(Intent.ACTION_MAIN)) {
			try { Thread.sleep(500); } catch (InterruptedException e) { e.printStackTrace(); }
			app.setConnection(null, null, 0);	
			app.setFile(null);
		} 
		super.finish();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.airmouse);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		app = (ContextApp)getApplication();
		// RemoteCommands is built from the application, so app must be set first.
		remoteCommands = new RemoteCommands(app);
		
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		initSensors();
		touchPadView = (ImageView) findViewById(R.id.full_touchPad_mouse);
		touchPadView.setOnTouchListener(this);
		calibrateButton = (ImageButton) findViewById(R.id.calibrate);
		calibrateButton.setOnTouchListener(this);
		homeButton = (ImageButton) findViewById(R.id.home);
		homeButton.setOnTouchListener(this);
		backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnTouchListener(this);
		keyboardButton = (ImageButton) findViewById(R.id.keyboard);
		keyboardButton.setOnTouchListener(this);
		tipText = (TextView)findViewById(R.id.tiptext);
		// The slider listener is attached after setProgress, so the initial position is not saved
		// back.
		sensitivity = loadSensitivity();
		// The label shows twice the stored value, so 0.06 reads as 0.12.
		tipText.setText(String.format( "%s%.2f", getString(R.string.tip_airmouse_factor_msg_fromat), sensitivity*2) );
		factorBar = (SeekBar) findViewById(R.id.seekfactor);
		// Slider position is sensitivity times 100; for example, 0.06 gives 6.
		factorBar.setProgress((int)(sensitivity*100));
		factorBar.setThumb(null);
		factorBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {	}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// Example: progress 25 gives 0.25, which is shown as 0.50 and saved.
				sensitivity = progress*1.0f/100;
				tipText.setText(String.format( "%s%.2f", getString(R.string.tip_airmouse_factor_msg_fromat), sensitivity*2) );
				saveSensitivity(sensitivity);
			}
		});
		SeekBar volumeBar = (SeekBar) findViewById(R.id.vol_progresss);
		volumeBar.setThumb(null);
		// Starts from the volume held by RemoteMainActivity, and the new level is sent only when
		// the finger lifts.
		volumeBar.setProgress(RemoteMainActivity.volumeProgress);
		volumeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				remoteCommands.setVolume(seekBar.getProgress());
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}
		});
		
		// 获取屏幕分辨率
		new Thread(){
			@Override
			public void run()
			{
				try
				{
					// Runs off the main thread because it does socket I/O; without a connection
					// the 1280×720 defaults stay.
					Socket sock = app.getSocket();
					
					if (sock == null)
					{
						return;
					}
					
					// The reply is read as CRLF-separated width and height; for example,
					// "1920\r\n1080" gives 1920×1080 and recenters the cursor at 960,540.
					sock.getOutputStream().write("GETFBINFO\r\n1\r\n\r\n".getBytes());
					sock.getOutputStream().flush();// 刷新输出流
					byte[] received = new byte[64];
					
					// A single read of at most 64 bytes; a read timeout arrives as an IOException
					// and is caught below.
					int recvCount = sock.getInputStream().read(received);
					
					if (recvCount > 0)
					{
						String[] parts = new String(received).split("\r\n");
						try
						{
							 if (isNumeric(parts[0])) {
								screenWidth = Integer.parseInt(parts[0]);
								screenHeight = Integer.parseInt(parts[1]);
								resetCursorCenter();
							 }
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}	
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}.start();
		
		startKeyboardListener();
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		// Also on a recreate without finish, so the old listener frees port 12305 and this activity.
		if (keyboardListener!=null) {
			keyboardListener.stopThread();
		}
		super.onDestroy();
	}

	// remove events
	protected void onPause() {
		// Removes this listener from both sensors at once.
		sensorManager.unregisterListener(this);
		remoteCommands.sendMouseEnable(0);
		super.onPause();
	}

	/**
	 * Goes through finish so mouse mode is turned off and the listener stopped.
	 */
	public void onClickClose(View v)
	{
		finish();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 20 returns a new device. The old socket is closed and the shared connection
		// cleared before the replacement connects (3 s connect timeout).
		if (requestCode==20&&resultCode==RESULT_OK) {
			// Port 2012 is used when the result carries none.
			int devicePort = data.getIntExtra("devicePort", 2012);
			String deviceIp = data.getStringExtra("deviceIp");
			Socket socket = app.getSocket();
			if (socket!=null) {
				try{socket.getOutputStream().close();}catch(Exception e){e.printStackTrace();}
				try{socket.getInputStream().close();}catch(Exception e){e.printStackTrace();}
				try{socket.close();}catch(Exception e){e.printStackTrace();}
				app.setConnection(null, null, 0);
			}
			
			if (!TextUtils.isEmpty(deviceIp)) {
				try {

				Socket newSocket = new Socket();
                newSocket.connect(new InetSocketAddress(InetAddress.getByName(deviceIp), devicePort),3000);
                // setConnection then sets the read timeout to 500 ms, replacing this value.
                newSocket.setSoTimeout(6500);
                app.setConnection(newSocket, deviceIp, devicePort);
                // Rebuilt after the new connection is stored; mouse mode is then turned on again.
                remoteCommands = new RemoteCommands(app);
                remoteCommands.sendMouseEnable(1);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (SocketTimeoutException e) {

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}else if (requestCode==20&&resultCode==RESULT_CANCELED) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Required by SensorEventListener; accuracy changes are ignored.
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
}
