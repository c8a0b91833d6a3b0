/*
 * Controls playback on a remote player. User actions become text commands (open file, play, pause,
 * seek, key events) that are handed to MsgPassService. An UpdateThread polls the application's
 * shared socket every 500 ms with a getPlayingInfo request and parses the numbers in the reply
 * into fields. It then posts messages to uiHandler, which updates the seek bar, time labels and
 * play/pause buttons on the main thread. The thread is restarted in onResume and onPause and
 * stopped in onStop; the Wi-Fi lock is held from onCreate to onDestroy.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnenex.util.MsgPassService;
import com.zalletia.escreen.util.LogUtil;
import com.h3c.android.MagicShare.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.core.event.EventMessage;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoPlayerActivity extends Activity implements View.OnClickListener {

	private ContextApp app;

	/**
	 * A copy of the selected files, used by next and previous; it is null for online video, in
	 * which case both do nothing.
	 */
	private List<File> fileList = null;

	/**
	 * What 0 means: a position update. What 2 means: a new duration and playing flag. Message 1 is
	 * sent by openFile but has no effect. A position of -1 or -3 closes the screen only if no next
	 * or previous press happened in the last 3 seconds. A position of 0, -4 or any other negative
	 * value leaves the display as it is.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 0) {
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);

					currentTimeView.setText(formatTime(currentPosition));
				} else if (currentPosition == -4) {
					// nothing to do for -4
				} else if (currentPosition == -1) {
					if (SystemClock.uptimeMillis() - lastActionTime > 3000)
						finish();
				} else if (currentPosition == -3) {
					if (SystemClock.uptimeMillis() - lastActionTime > 3000)
						finish();
				}
			} else if (msg.what == 1) {

			} else if (msg.what == 2) {
				// The duration of 0 set by openFile never passes this check, so the old maximum
				// stays until a positive duration arrives.
				if (lastDuration != duration && duration > 0) {
					seekBar.setMax(duration);
					maxTimeView.setText(formatTime(duration));
				}
			}

			// The buttons follow the playing flag the remote reports, correcting any switch made
			// locally on a click.
			if (msg.what == 2) {
				Log.e("", "isPlaying::" + isPlaying);
				if (isPlaying) {
					playButton.setVisibility(View.GONE);
					pauseButton.setVisibility(View.VISIBLE);
				} else {
					playButton.setVisibility(View.VISIBLE);
					pauseButton.setVisibility(View.GONE);
				}

			}
		}
	};

	/**
	 * Resets the duration and sends a header line, an "Open" line with the encoded path and MIME
	 * type, and a blank line that ends the command.
	 */
	private void openFile(File file) {
		duration = 0;
		uiHandler.sendEmptyMessage(1);
		String path = file.getAbsolutePath();
		String mimeType = MimeUtil.getMimeType(path);
		String url = PathEncoder.encode(path);
		sendCommand("Openfile\r\n" + "Open " + url + " " + mimeType+ "\r\n\r\n");

	}

	/**
	 * For example "play" becomes "MediaControl\r\nplay \r\n\r\n", with the same trailing space
	 * used by the getPlayingInfo request.
	 */
	private void sendMediaControl(String command) {
		sendCommand("MediaControl" + "\r\n" + command + " " + "\r\n\r\n");
	}

	private void adjustVolume(boolean up) {
		if (up) {
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
		} else {
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
		}
	}

	/**
	 * The position uses the seek bar's units, which formatTime treats as milliseconds.
	 */
	private void seekTo(int pos) {
		sendCommand("MediaControl" + "\r\n" + "seekTo" + " " + pos + "\r\n\r\n");
	}

	/**
	 * Commands do not touch the socket here; each one starts MsgPassService with the text in the
	 * "command" extra.
	 */
	private void sendCommand(String cmd) {
		Intent serviceIntent = new Intent(this, MsgPassService.class);
		serviceIntent.putExtra("command", cmd);
		startService(serviceIntent);
	}

	private boolean isTracking;
	private TextView currentTimeView;
	private TextView maxTimeView;
	private int currentPosition;
	private int duration;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView titleView;
	private ImageButton volUpButton;
	private ImageButton volDownButton;
	private ImageButton backButton;
	private LinearLayout videoBackLayout;
	private TextView playInBackgroundView;
	private long lastActionTime;
	private Thread playbackThread;
	private int lastDuration;
	private boolean isOnlineVideo = false;
	private int currentIndex;
	private TextView dlnaDeviceView;
	private StringBuilder timeBuilder;
	private Formatter timeFormatter;

	private WifiManager.WifiLock wifiLock;

	private ImageButton prevItemButton;
	private ImageButton nextItemButton;
	private int currentVolume;

	private Vibrator vibrator;

	private SeekBar seekBar;

	private long lastPrevClickTime = 0;
	private long lastNextClickTime = 0;

	/**
	 * Formats milliseconds as mm:ss, or as hh:mm:ss from one hour up. For example 65000 gives
	 * "01:05" and 3725000 gives "01:02:05". The builder is cleared first because the formatter
	 * appends to it.
	 */
	private String formatTime(int position) {
		int totalSeconds = position / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		timeBuilder.setLength(0);
		return hours > 0 ? timeFormatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString() : timeFormatter
				.format("%02d:%02d", minutes, seconds).toString();
	}

	private void initViews() {
		// 播放/暂停
		pauseButton = (ImageButton) findViewById(R.id.ibutn_pause);
		pauseButton.setOnClickListener(this);
		playButton = (ImageButton) findViewById(R.id.ibutn_play);
		playButton.setOnClickListener(this);

		timeBuilder = new StringBuilder();
		timeFormatter = new Formatter(timeBuilder, Locale.getDefault());

		// 上一个
		prevItemButton = (ImageButton) findViewById(R.id.ibutn_lastitem);
		prevItemButton.setOnClickListener(this);

		// 下一个
		nextItemButton = (ImageButton) findViewById(R.id.ibutn_nextitem);
		nextItemButton.setOnClickListener(this);

		// 音量上
		volUpButton = (ImageButton) findViewById(R.id.ibutn_volup);
		volUpButton.setOnClickListener(this);

		// 音量下
		volDownButton = (ImageButton) findViewById(R.id.ibutn_voldown);
		volDownButton.setOnClickListener(this);

		backButton = (ImageButton) findViewById(R.id.video_back);
		backButton.setOnClickListener(this);

		videoBackLayout = (LinearLayout) findViewById(R.id.ll_videoback);
		videoBackLayout.setOnClickListener(this);

		dlnaDeviceView = (TextView) findViewById(R.id.tv_devices_tip);

		ImageView sl_sp = (ImageView) findViewById(R.id.sl_sp);

		playInBackgroundView = (TextView) findViewById(R.id.playinbackground);
		playInBackgroundView.setOnClickListener(this);

		currentTimeView = (TextView) findViewById(R.id.tv_current);

		maxTimeView = (TextView) findViewById(R.id.tv_max);
		seekBar = (SeekBar) findViewById(R.id.sb_duration);
		seekBar.setProgress(0);
		// The seek is sent only when the finger lifts, followed by play, so seeking also resumes
		// playback; the next poll that reports the playing flag corrects the buttons.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				seekTo(seekBar.getProgress());
				isTracking = true;
				sendMediaControl("play");
				playButton.setVisibility(View.GONE);
				pauseButton.setVisibility(View.VISIBLE);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				isTracking = false;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}
		});
	}

	private void showDeviceTip() {
		dlnaDeviceView.setText(getString(R.string.being) + app.getDeviceName() + getString(R.string.playing_video));
	}

	/**
	 * Steps back with wraparound from index 0 to the last file. The labels and seek bar reset to
	 * zero until a poll reports the new file's duration.
	 */
	private boolean playPrevious() {
		if (fileList != null && fileList.size() > 0) {
			currentIndex--;
			if (currentIndex < 0)
				currentIndex = fileList.size() - 1;

			File file = fileList.get(currentIndex);
			openFile(file);

			titleView.setText(file.getName());
			currentTimeView.setText("00:00");
			maxTimeView.setText("00:00");
			seekBar.setProgress(0);
			return true;
		}
		return false;
	}

	/**
	 * Steps forward with wraparound; with 3 files, index 2 goes to 0.
	 */
	private boolean playNext() {
		if (fileList != null && fileList.size() > 0) {
			currentIndex++;
			if (currentIndex >= fileList.size())
				currentIndex = 0;

			File file = fileList.get(currentIndex);
			openFile(file);

			titleView.setText(file.getName());
			currentTimeView.setText("00:00");
			maxTimeView.setText("00:00");
			seekBar.setProgress(0);
			return true;
		}
		return false;
	}
	
	private UpdateThread updateThread;

	/**
	 * A Thread can be started only once, and two pollers would read the same socket, so any old
	 * thread is stopped before a new one starts.
	 */
	private void restartUpdateThread() {
		stopUpdateThread();
		updateThread = new UpdateThread();
		updateThread.startUpdating();
	}

	private void stopUpdateThread() {
		if (updateThread != null) {
			updateThread.stopUpdating();
			updateThread = null;
		}
	}

	private boolean isPlaying;

	/**
	 * The running field is volatile so that stopUpdating on the main thread is seen here.
	 * interrupt wakes the sleep, and the loop's catch swallows the exception, after which the
	 * running check ends the loop.
	 */
	private class UpdateThread extends Thread {

		private volatile boolean running = false;
		private List<String> matches = new ArrayList<String>();

		public void startUpdating() {
			running = true;
			start();
		}

		public void stopUpdating() {
			running = false;
			interrupt();
		}

		@Override
		public void run() {
			// Discards unread socket data first, so earlier replies are not parsed as answers to
			// this thread's requests.
			drainSocket();

			while (running) {
				try {
					Thread.sleep(500);

					String result = queryPlayingInfo();
					matches.clear();
					LogUtil.log("msg " + result);
					if (result != null) {
						// Collects every signed integer in the reply, in order. A reply holding
						// 120000, 3000, 5, 15, 1 gives duration 120000, position 3000, volume 5,
						// maximum volume 15 and playing. With fewer than four numbers the reply is
						// ignored; with exactly four, only message 0 is sent and the playing state
						// is kept.
						Matcher matcher = Pattern.compile("-?\\d+").matcher(result);

						while (matcher.find()) {
							matches.add(matcher.group(0));
						}

						// duration, position, volume, max volume and optionally the playing flag
						if (matches.size() >= 4) {
							duration = Integer.valueOf(matches.get(0));
							currentPosition = Integer.valueOf(matches.get(1));
							currentVolume = Integer.valueOf(matches.get(2));
							maxVolume = Integer.valueOf(matches.get(3));

							if (matches.size() >= 5) {
								if (Integer.valueOf(matches.get(4)) == 1)
									isPlaying = true;
								else
									isPlaying = false;
								uiHandler.sendEmptyMessage(2);
							}
							uiHandler.sendEmptyMessage(0);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			LogUtil.log("update thread is exit");
		}
	}

	private int maxVolume;

	/**
	 * Reads and discards data with a 500 ms timeout until the stream ends or a read times out. A
	 * timeout throws an IOException, which is the usual way out while the connection stays open.
	 */
	void drainSocket() {
		if (app.getSocket() != null) {
			try {
				byte[] data = new byte[1024];
				while (true) {
					app.getSocket().setSoTimeout(500);
					if (app.getSocket().getInputStream().read(data) < 0) {
						break;
					}
				}
			} catch (IOException e) {
			}
		}
	}

	public void sendKeyEvent(int keycode) {
		sendCommand("KEYEVENT" + "\r\n" + keycode + "\r\n\r\n");
	}

	/**
	 * Sends one request and returns at most 256 bytes from a single read. If the read returns -1,
	 * building the string throws and null is returned.
	 */
	public String queryPlayingInfo() {
		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream().write("MediaControl\r\ngetPlayingInfo \r\n\r\n".getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] buffer = new byte[256];
				int n = app.getSocket().getInputStream().read(buffer);
				return new String(buffer, 0, n);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ll_videoback:
		case R.id.playinbackground:
		case R.id.video_back:
			this.finish();
			return;
		case R.id.ibutn_play:
			sendMediaControl("play");
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
			vibrator.vibrate(100);
			return;
		case R.id.ibutn_pause:
			sendMediaControl("pause");
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
			vibrator.vibrate(100);
			return;
		case R.id.ibutn_nextitem:
			// Presses within 1000 ms of the last accepted press are ignored, but lastActionTime is
			// updated either way, which delays closing on -1 or -3 for 3 seconds.
			long curTime = System.currentTimeMillis();
			if (curTime - lastNextClickTime > 1000) {
				lastNextClickTime = curTime;
				playNext();
				vibrator.vibrate(100);
			}
			lastActionTime = SystemClock.uptimeMillis();
			break;
		case R.id.ibutn_lastitem:
			curTime = System.currentTimeMillis();
			if (curTime - lastPrevClickTime > 1000) {
				lastPrevClickTime = curTime;
				playPrevious();
				vibrator.vibrate(100);
			}
			lastActionTime = SystemClock.uptimeMillis();
			break;
		case R.id.ibutn_volup:
			adjustVolume(true);
			vibrator.vibrate(100);
			break;
		case R.id.ibutn_voldown:
			adjustVolume(false);
			vibrator.vibrate(100);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiLock = wm.createWifiLock("remote player video");

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		wifiLock.acquire();

		setContentView(R.layout.remoteplayer_video);
		EventBus.getDefault().register(this);
		this.app = (ContextApp) getApplication();

		File file = app.getFile();
		boolean needCloseSocket = getIntent().getBooleanExtra("needCloseSocket", false);

		titleView = (TextView) findViewById(R.id.videotitle);
		if (file != null)
			titleView.setText(file.getName());

		initViews();

		// Copies the shared list so that later changes to it do not shift indexes. If the file is
		// not in the list, currentIndex is -1: next then goes to 0 and previous wraps to the last
		// file.
		fileList = HisenseClientActivity.selectedFiles;

		if(fileList!=null){
			
			List<File> temp = fileList;
			fileList = new ArrayList<File>();
			fileList.addAll(temp);
			currentIndex = fileList.indexOf(file);
		}
		isOnlineVideo = getIntent().getBooleanExtra("online_video", false);
		// Online video takes its title from the extra and clears fileList, so next and previous
		// return false.
		if (isOnlineVideo) {
			String title = getIntent().getStringExtra("Title");
			titleView.setText(title);
			fileList = null;
		} 

		String filePath = getIntent().getStringExtra("filepath");

		showDeviceTip();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		wifiLock.release();
		EventBus.getDefault().unregister(this);
		if (playbackThread != null)
			playbackThread.interrupt();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(EventMessage pushMsg) {
		// Expects Integer data; only flag 1 closes the screen.
		int flag = (Integer) pushMsg.getData();
		if (flag == 1)
			finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Hardware volume keys are sent to the remote player instead of changing the local volume,
		// and returning true consumes them.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Restarting here keeps polling while the screen is paused, until onStop stops it.
		restartUpdateThread();
	}

	@Override
	protected void onResume() {
		super.onResume();
		restartUpdateThread();
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopUpdateThread();
	}
}
