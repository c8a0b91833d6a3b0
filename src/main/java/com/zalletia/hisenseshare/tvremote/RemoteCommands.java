/*
 * Sends remote-control commands over the application's shared socket, or hands them to
 * MsgPassService as an Intent extra for the file, clear, eraser, uninstall and volume commands.
 * Each message is a command word followed by parameters, each line ended by \r\n, and the message
 * is closed by an empty line. Touch, paint, slide and long-press coordinates are multiplied by
 * scaleX and scaleY, which initScale or setScale derive from the server's screen size over the
 * phone's. The password, server-info and screen-size requests read one reply after raising the
 * socket read timeout. Air mouse, slide and gyroscope move events share one 55 ms throttle.
 */
package com.zalletia.hisenseshare.tvremote;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.zalletia.escreen.util.LogUtil;
import com.zalletia.hisenseshare.ContextApp;
import com.zalletia.hisenseshare.MimeUtil;
import com.zalletia.hisenseshare.PathEncoder;
import com.belnenex.util.MsgPassService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoteCommands {
	/**
	 * Shared by the air mouse, slide and gyroscope throttles, so a move of one kind can suppress a
	 * move of another within 55 ms.
	 */
	private long lastSendTime = 0;
	private int throttleMillis = 55;
	private ContextApp app;
	private Context context;
	float scaleX = 1.0f;
	float scaleY = 1.0f;
	/**
	 * Server screen size; it stays 1280x720 unless the initScale thread reads it from the server.
	 */
	int screenWidth = 1280;
	int screenHeight = 720;
	/**
	 * Shared attempt budget for the screen-size query; it is decremented and never reset, so once
	 * it reaches zero later queries make no attempts.
	 */
	private int retryCount = 3;
	/**
	 * Set by sendSwitch; a value of 1 makes sendTouchEvent send the mirror-touch command.
	 */
	private int mode = 0;
	private final Lock lock = new ReentrantLock();

	public RemoteCommands(ContextApp app) {
		this.app = app;
		this.context = this.app.getApplicationContext();
	}
	
	/**
	 * The service receives the text in the "command" extra instead of it being written to the
	 * socket here.
	 */
	private void sendServiceCommand(String msg){
		Intent intent = new Intent(context, MsgPassService.class);
		intent.putExtra("command", msg);
		context.startService(intent);		
	}

	/**
	 * Check if the password is correct on the server side.
	 */
	public String checkPassword(String password) {
		// Returns the raw reply of a single read of up to 256 bytes. It returns an empty string
		// when there is no socket, the write or read fails, or the read hits end of stream, where
		// a count of -1 makes the String constructor throw. The finally block sets the timeout
		// back to 500 ms on every path.
		Socket socket = app.getSocket();
		if (socket != null) {
			byte[] buff = new byte[256];
			int count = 0;
			try {
				String message = "CHECKPASSWORD\r\n" + password + "\r\n\r\n";
				socket.getOutputStream().write(message.getBytes());
				app.getSocket().getOutputStream().flush();
				app.getSocket().setSoTimeout(2000);
				count = app.getSocket().getInputStream().read(buff);
				return new String(buff,0,count);
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				try {
					app.getSocket().setSoTimeout(500);
				} catch (SocketException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}
	
	/**
	 * The scale ends as base scale times server size over phone size; base 1.0 with a 1920-pixel
	 * server width and a 1080-pixel phone width gives about 1.78. When both sizes are positive, as
	 * the defaults are, this runs at once on the calling thread; otherwise a background thread
	 * first asks the server for its size.
	 */
	public void initScale(float baseScaleX,float baseScaleY){
		this.scaleX = baseScaleX;
		this.scaleY = baseScaleY;
		if(screenWidth <=0 || screenHeight <=0){
			new Thread() {
				public void run() {
					// Synchronizes on the Lock object's monitor, so only one such thread queries
					// at a time; it does not take the ReentrantLock itself.
					synchronized (lock) {
						if(screenWidth <=0 && screenHeight <=0){
							WindowManager windowManager = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
							DisplayMetrics dm = new DisplayMetrics();  
							windowManager.getDefaultDisplay().getMetrics(dm);  
							int phoneWidth = dm.widthPixels;
							int phoneHeight = dm.heightPixels;
							// Each pass drains stale input, sends the size request and reads one
							// reply of up to 64 bytes. A missing socket, a non-numeric first line
							// or a parse error uses up an attempt.
							while(retryCount-->0){
								try {
									drainSocket();
									Socket socket = app.getSocket();
									if(socket == null) continue;
									socket.getOutputStream().write("GETFBINFO\r\n1\r\n\r\n".getBytes());					
									socket.getOutputStream().flush();
									byte[] buf = new byte[64];
									int len = 0;
									len = socket.getInputStream().read(buf);
									if(len>0){
								        // The reply's first line is taken as the width and the
								        // second as the height.
								        String[] parts = new String(buf).split("\r\n");
								        try{
											if(isNumeric(parts[0])){
												screenWidth = Integer.parseInt(parts[0]);
												screenHeight = Integer.parseInt(parts[1]);
											    break;
											}else{
												continue;
											}
								        }catch(Exception e){
								        	e.printStackTrace();
								        	continue;
								        }
									}else{
										continue;
									}
								}catch(IOException e){
									e.printStackTrace();
								}
							}
							// If the query gave nothing usable, the 1280x720 default is restored
							// before the scale is computed.
							if(screenWidth ==0 || screenHeight==0){
								screenWidth = 1280;
								screenHeight = 720;
							}
							RemoteCommands.this.scaleX = RemoteCommands.this.scaleX*screenWidth/phoneWidth;
							RemoteCommands.this.scaleY = RemoteCommands.this.scaleY*screenHeight/phoneHeight;
						}
					}
				};
			}.start();
		}else{
			WindowManager windowManager = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			try{
				DisplayMetrics dm = new DisplayMetrics();  
				windowManager.getDefaultDisplay().getMetrics(dm);  
				int phoneWidth = dm.widthPixels;
				int phoneHeight = dm.heightPixels;
				scaleX = scaleX *screenWidth/phoneWidth;
				scaleY = scaleY *screenHeight/phoneHeight;
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Send an air mouse event; move events are throttled.
	 */
	public void sendAirMouseEvent(float x, float y,int action) {
		Socket socket = app.getSocket();
		// Only ACTION_MOVE is throttled: a move within 55 ms of the last throttled send is
		// dropped. Down, up and other actions always go out and do not update lastSendTime.
		if (action == MotionEvent.ACTION_MOVE) {
			long time = System.currentTimeMillis();
			if (time - lastSendTime <= throttleMillis) {
				return;
			}
			lastSendTime = time;
		}
		if (socket != null) {
			try {
				String msg = "AIRMOUSEEVNET\r\n" + x + "\r\n" + y + "\r\n" + action + "\r\n\r\n";
				socket.getOutputStream().write(msg.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Set scale parameters for coordinate mapping,
	 * scale the client screen to the server screen.
	 */
	public void setScale(float scaleX, float scaleY, int w, int h) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		// Example: scale 1.0 with w 1080 and the default server width 1280 gives scaleX of about
		// 1.185; a w or h of zero makes the float division give infinity.
		this.scaleX = this.scaleX*screenWidth/w;
		this.scaleY = this.scaleY*screenHeight/h;
	}

	public void sendDraw(int state) {
		Log.d("TAG", "sendDRAW"+"=" + state);
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				String msg = "DRAW\r\n" + state + "\r\n\r\n";
				socket.getOutputStream().write(msg.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean receivingAppsInfo=false;
	public void sendPenStyle(int color, int size) {
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				OutputStream os = socket.getOutputStream();
				String msg = "PEN_STYLE\r\n" + color + "\r\n" + size + "\r\n\r\n";
				os.write(msg.getBytes());
				os.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the other touch messages, the action and the scaled x and y go space-separated on one
	 * line, and no throttling applies.
	 */
	public void sendPaintEvent(MotionEvent event){
		int action = event.getAction();
		float x = event.getX()*scaleX;
		float y = event.getY()*scaleY;
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				OutputStream os = socket.getOutputStream();
				String msg = "PAINT_MSG\r\n" + action + " " + x + " " + y
						+ "\r\n" + "\r\n";
				os.write(msg.getBytes());
				os.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The throttle check runs after the header is built, so a dropped move just discards the
	 * builder. Each pointer is written as ={x,y} with scaled coordinates and no pointer id.
	 */
	public void sendSlideEvent(MotionEvent event, int mode) {
		StringBuilder builder = new StringBuilder();
		int action = event.getAction();
		builder.append("SLIDEEVENT").append("\r\n");
		builder.append(mode).append("\r\n");
		builder.append(action);
		if (action == MotionEvent.ACTION_MOVE) {
			long time = System.currentTimeMillis();
			if (time - lastSendTime <= throttleMillis) {
				return;
			}
			lastSendTime = time;
		}
		builder.append("\r\n").append("[");
		for (int i = 0; i < event.getPointerCount(); i++) {
			float x = event.getX(i)*scaleX;
			float y = event.getY(i)*scaleY;
			builder.append("={").append(x).append(",").append(y).append("}");
		}
		builder.append("]\r\n\r\n");
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				socket.getOutputStream().write(builder.toString().getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the absolute path encoded by PathEncoder, plus its MIME type, through the service
	 * rather than the socket.
	 */
	public void openFile(File item) {
		String filePath = item.getAbsolutePath();
		String encodedFilePath = PathEncoder.encode(filePath);
		String mimeType = MimeUtil.getMimeType(filePath);
		String cmd = "Openfile\r\n" + "Open " + encodedFilePath + " "
				+ mimeType + "\r\n\r\n";
		LogUtil.log("send: " + cmd);
		sendServiceCommand(cmd);
	}

	public void sendContent(String text, int mode) {
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				String msg = "CONTENT\r\n" + mode + "\r\n" + text + "\r\n\r\n";
				socket.getOutputStream().write(msg.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendClear(boolean isApply) {
		String msg = "CLEAR\r\n" + isApply + "\r\n\r\n";
		sendServiceCommand(msg);
	}

	/**
	 * Returns true when a single read of up to 1024 bytes contains "password" in any letter case.
	 * It returns false when there is no socket or any exception occurs, such as the 2000 ms
	 * timeout. Unlike checkPassword, it leaves the socket timeout at 2000 ms.
	 */
	public boolean hasPasswordConfig() {
		Socket socket = app.getSocket();
		if (socket != null) {
			byte[] buff = new byte[1024];
			try {
				String message = "GETPASSWORDCONFIG\r\nbelnenex\r\n\r\n";
				socket.getOutputStream().write(message.getBytes());
				app.getSocket().getOutputStream().flush();
				app.getSocket().setSoTimeout(2000);
				app.getSocket().getInputStream().read(buff);
				if (new String(buff).toLowerCase().contains("password")) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Skip data in input stream.
	 */
	void drainSocket() {
		// Leaves the read timeout at 500 ms on return.
		if (app.getSocket() != null) {
			byte[] buff = new byte[1024];
			try {
				while (true) {
					// Loops until the 500 ms timeout throws or the stream ends, discarding pending input.
					app.getSocket().setSoTimeout(500);
					if (app.getSocket().getInputStream().read(buff) == -1) break;
				}
			} catch (IOException e) {
				// ignore.
			}
		}
	}

	/**
	 * Same message shape and shared throttle as sendAirMouseEvent, under a different command word.
	 */
	public void sendGyroscopeEvent(float x, float y,int action) {
		Socket socket = app.getSocket();
		if (action == MotionEvent.ACTION_MOVE) {
			long time = System.currentTimeMillis();
			if (time - lastSendTime <= throttleMillis) {
				return;
			}
			lastSendTime = time;
		}
		if (socket != null) {
			try {
				String msg = "GYROSCOPEEVENT\r\n" + x + "\r\n" + y + "\r\n" + action + "\r\n\r\n";
				socket.getOutputStream().write(msg.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	public void sendKeyEvent(int keyCode) {
		Log.d("belnenex", "send keyCode "+keyCode);
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				String msg = "KEYEVENT\r\n" + keyCode + "\r\n\r\n";
				socket.getOutputStream().write(msg.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void sendTouchLongPress(MotionEvent event){
	StringBuilder builder = new StringBuilder();
	// Sends only the first pointer's scaled position, in the same ={x,y} form as sendSlideEvent.
	builder.append("TOUCHLOGNPRESS").append("\r\n");
	builder.append("[");
		float x = event.getX()*scaleX;
		float y = event.getY()*scaleY;
		builder.append("={").append(x).append(",").append(y).append("}");
	builder.append("]\r\n\r\n");
	try {
		Socket socket = app.getSocket();
		if (socket != null) {
			socket.getOutputStream().write(builder.toString().getBytes());
			socket.getOutputStream().flush();
		}
	} catch (IOException e) {
		e.printStackTrace();
	}
		
	}

	/**
	 * Same encoding as openFile under the Savefile command, without the log line.
	 */
	public void saveFile(File item) {
		String filePath = item.getAbsolutePath();
		String encodedFilePath = PathEncoder.encode(filePath);
		String mimeType = MimeUtil.getMimeType(filePath);
		String cmd = "Savefile\r\n" + "Save " + encodedFilePath + " "
				+ mimeType + "\r\n\r\n";
		sendServiceCommand(cmd);
	}

	public void sendEraser(boolean eraserMode) {
		String msg = "ERASER\r\n" + eraserMode + "\r\n\r\n";
		sendServiceCommand(msg);
	}

	/**
	 * Matches digits only, and also the empty string, which parseInt then rejects with an
	 * exception that initScale catches.
	 */
	public boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (isNum.matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Works like checkPassword but with a 2048-byte buffer and a 3000 ms timeout, and afterwards
	 * it sets the timeout to 1000 ms rather than 500.
	 */
	public String getServerInfo() {
		Socket socket = app.getSocket();
		if (socket != null) {
			byte[] buff = new byte[2048];
			int count = 0;
			try {
				String message = "getserverinfo\r\n1\r\n\r\n";
				socket.getOutputStream().write(message.getBytes());
				app.getSocket().getOutputStream().flush();
				app.getSocket().setSoTimeout(3000);
				count = app.getSocket().getInputStream().read(buff);
				return new String(buff, 0, count);
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				try {
					app.getSocket().setSoTimeout(1000);
				} catch (SocketException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}
	
	public void sendMouseEnable(int state){
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				String msg = "MOUSEENABLEEVENT\r\n" + state + "\r\n\r\n";
				socket.getOutputStream().write(msg.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * mode from sendSwitch picks the command word, and each pointer is written as ={x,y,id}; there
	 * is no throttling, so every move is sent.
	 */
	public void sendTouchEvent(MotionEvent event) {
		StringBuilder builder = new StringBuilder();
		int action = event.getAction();
		if(mode==1){
			builder.append("MIRRORTOUCHEVENT").append("\r\n");
		}else{
			builder.append("TOUCHEVENT").append("\r\n");
		}
		builder.append(action).append("\r\n");
		builder.append("[");
		for (int i = 0; i < event.getPointerCount(); i++) {
			float x = event.getX(i)*scaleX;
			float y = event.getY(i)*scaleY;
			builder.append("={").append(x).append(",").append(y).append(",").append(event.getPointerId(i)).append("}");
		}
		builder.append("]\r\n\r\n");
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				socket.getOutputStream().write(builder.toString().getBytes());				
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void startApp(String packageName ){
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				String msg = "STARTAPPEVNET\r\n" + packageName + "\r\n\r\n";
				socket.getOutputStream().write(msg.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void sayHello(){
		Socket socket = app.getSocket();
		if (socket != null) {
			try {
				// Announces the device model, or a fixed name when Build.MODEL is null.
				String message = "sayHello\r\n"+ (Build.MODEL!=null?Build.MODEL:"BelneNexClient") + "\r\n\r\n";
				socket.getOutputStream().write(message.getBytes());
				app.getSocket().getOutputStream().flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void sendSwitch(int state){
		// mode is stored before the write, so it changes even when there is no socket or the send
		// fails.
		mode = state;
		try {
			Socket socket = app.getSocket();
			if (socket != null) {
				String msg = "SWICHEVENT\r\n" + state + "\r\n\r\n";
				socket.getOutputStream().write(msg.getBytes());
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void uninstallApp(String packageName){
		String msg = "uninstallApp\r\n"
				+ packageName + "\r\n\r\n";
		sendServiceCommand(msg);
	}
	
	/**
	 * Routed through the service as a MediaControl command.
	 */
	public void setVolume(int volume){
		sendServiceCommand("MediaControl\r\nsetVolume "+volume+"\r\n\r\n");
	}
	
}
