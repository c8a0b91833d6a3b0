/*
 * Shows the progress of a copy running on the connected device for the path given in the saveFile
 * extra, then closes on completion or failure. onCreate sets up the views and starts a background
 * poller. Every half second the poller writes a progress query on the application's socket, parses
 * the reply and posts numbered messages to handler, which does all view and toast work on the main
 * thread. The finished flag, set by finish, is shared by both threads and is the only thing that
 * ends the polling loop.
 */
package com.zalletia.hisenseshare;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.h3c.android.MagicShare.R;

import java.io.File;
import java.io.IOException;

public class CopyFileActivity extends Activity {
	private ProgressBar progressBar;
	private TextView progressText;
	private TextView fileNameView;
	private String fileName;

	private String response;

	private int progress;

	private boolean isFile;

	private ContextApp app;

	/**
	 * Written by finish from either thread and read as the poller's loop condition.
	 */
	private boolean finished;

	@Override
	public void finish() {
		this.finished = true;
		super.finish();
	}

	/**
	 * Created during construction on the main thread, so messages sent from the poller are handled
	 * there. Code 1 redraws the progress, 2 also redraws the name, 3 reports completion with the
	 * Upload folder path, 4 shows the error text and 5 the server_space text.
	 */
	public Handler handler = new Handler() {
		// 覆写这个方法，接收并处理消息。
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				progressText.setText(progress + "%");
				progressBar.setProgress(progress);
				break;
			case 2:
				fileNameView.setText(fileName);
				progressText.setText(progress + "%");
				progressBar.setProgress(progress);
				break;
			case 3:
				Toast.makeText(CopyFileActivity.this, fileName
						+ getString(R.string.save_file)
						+ Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/Upload", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(CopyFileActivity.this,
						getString(R.string.save_file) + fileName + getString(R.string.error), Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(CopyFileActivity.this,
						fileName + getString(R.string.save_file)
								+ getString(R.string.server_space), Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.copy);
		app = (ContextApp) getApplication();
		fileNameView = (TextView) findViewById(R.id.textview);
		progressText = (TextView) findViewById(R.id.textpro);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		progressBar.setMax(100);
		// If the path does not exist, finish runs at once and sets finished, so the poller started
		// below leaves after its first sleep without sending a query.
		File file = new File(getIntent().getStringExtra("saveFile"));
		fileName = file.getName();
		if (file.exists()) {
			fileNameView.setText(fileName);
		} else {
			finish();
		}
		// A directory copy takes the branch that follows the current entry name from each reply.
		this.isFile = !file.isDirectory();

		new Thread(new CopyProgressPoller()).start();
	}

	private class CopyProgressPoller implements Runnable {
		@Override
		public void run() {
			try {
				// 延迟一秒以上查询时间
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			// Each repeat counter counts consecutive replies with one status and resets on any
			// other status. A status acts on its third reply in a row: 0 becomes 1, 1 becomes 2,
			// then 2 >= 2 posts the message and calls finish.
			int lastProgress = 0;
			int doneRepeats = 0;
			int noSpaceRepeats = 0;
			int errorRepeats = 0;
			while (!finished) {
				try {
					Thread.sleep(500);
					response = queryCopyProgress();
					if (response.contains("getCopyProgress")) {
						response = response.substring(response.indexOf("getCopyProgress"));
						// For a reply such as getCopyProgress\r\nname\r\n42\r\nT\r\n, result is
						// [getCopyProgress, name, 42, T], so index 1 is the name, 2 the percentage
						// and 3 the status.
						String[] result = response.split("\r\n");
						// A non-numeric field or a short reply throws here, and the catch below
						// skips this poll.
						progress = Integer.valueOf(result[2]);
						if (isFile) {
							// Progress is drawn only when it exceeds lastProgress; lastProgress is
							// lowered to match a smaller or equal value and never raised on the
							// draw path.
							if (lastProgress >= progress) {
								lastProgress = progress;
							} else {
								handler.sendEmptyMessage(1);
							}
						} else {
							// For a directory, result[1] replaces fileName and message 2 redraws
							// the name along with the progress.
							if (fileName != result[1]) {
								if (fileName != result[1] && fileName != "") {
									fileName = result[1];
									if (lastProgress >= progress) {
										lastProgress = progress;
									} else {
										handler.sendEmptyMessage(2);
									}
								}
							} else {
								if (lastProgress >= progress) {
									lastProgress = progress;
								} else {
									handler.sendEmptyMessage(1);
								}
							}
						}
						// 出现异常延迟两次才结束
						if (result[3].equals("E")) {
							if (errorRepeats >= 2) {
								handler.sendEmptyMessage(4);
								finish();
							}
							errorRepeats++;
						} else {
							errorRepeats = 0;
						}
						// 出现异常延迟两次才结束
						if (result[3].equals("SD")) {
							if (noSpaceRepeats >= 2) {
								handler.sendEmptyMessage(5);
								finish();
							}
							noSpaceRepeats++;
						} else {
							noSpaceRepeats = 0;
						}
						if (result[3].equals("T")) {
							if (doneRepeats >= 2) {
								handler.sendEmptyMessage(3);
								finish();
							}
							doneRepeats++;
						} else {
							doneRepeats = 0;
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Sends the copypos query and returns whatever one read of at most 1024 bytes delivers. It
	 * returns null when the application holds no socket.
	 */
	private String queryCopyProgress() throws IOException {
		if (app.getSocket() != null) {
			app.getSocket().getOutputStream().write("CopyControl\r\ncopypos \r\n\r\n".getBytes());
			app.getSocket().getOutputStream().flush();
			byte[] buffer = new byte[1024];
			int dataSize = app.getSocket().getInputStream().read(buffer);
			return new String(buffer, 0, dataSize);
		} else {
			return null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// There is no break, so after the toast control falls into default and the usual back
		// handling still runs.
		case KeyEvent.KEYCODE_BACK:
			Toast.makeText(this, getString(R.string.interrupt), Toast.LENGTH_SHORT)
					.show();
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
}
