/*
 * Shows a swipeable gallery of local images and mirrors what the user does on it to a remote
 * screen over the app's shared socket. The adapter builds its list from the selected files or from
 * the image siblings of the app's current file. Selecting an item records the neighbour paths and,
 * through handler message 3, sends an Openfile command carrying the current, previous and next
 * paths. Rotation, scale and pan gestures become ImageControl commands, some written straight to
 * the socket and others sent through MsgPassService. A background poller asks the remote for its
 * position and, on a reply containing '@', marks it ready, while a play thread advances the
 * slideshow every five seconds through message 2.
 */
package com.zalletia.hisenseshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;

import com.belnenex.util.MsgPassService;
import com.h3c.android.MagicShare.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import app.core.event.EventMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("HandlerLeak") 
public class ImageControl extends Activity implements AdapterView.OnItemSelectedListener, View.OnClickListener, MyGallery.ScaleOrTranslateListener {
	private ContextApp app;
	private ImageAdapter adapter;
	private MyGallery gallery;
	private LinearLayout leftLayout, upturnLayout, rightLayout, playLayout, stopLayout, closeLayout;
	/**
	 * Index of the shown image: onItemSelected writes it, handler message 2 advances it, and
	 * getView and the play thread read it while playing.
	 */
	private int position;
	/**
	 * The two neighbour paths of position, each empty at its end of the list; openFile sends both
	 * with every Openfile command.
	 */
	private String nextPath = "";
	private String prevPath = "";
	private Thread playThread;
	/**
	 * True while the slideshow runs; cleared by a selection, a rotation, stop, onPause, and by the
	 * play thread itself when a pinch or selection interrupts it.
	 */
	private boolean playing;
	/**
	 * Set only in onDestroy; ends every poller loop on its next check and skips the play thread's
	 * position check.
	 */
	private boolean stopped;
	/**
	 * Lets the very first selection open its file at once, while later selections are debounced.
	 */
	private boolean firstSelect = true;
	/**
	 * Set by the poller after an '@' reply; from then on selections and rotations post message 1
	 * to reset the play and stop buttons.
	 */
	private boolean remoteReady;
	private boolean selecting;
	/**
	 * False during playback so the poller started by play keeps running instead of stopping at its
	 * first '@' reply.
	 */
	private boolean pollingEnabled = true;
	/**
	 * needCloseSocket and hasMedia come from intent extras in onCreate; the adapter uses the
	 * shared selected-files list only when hasMedia is true and needCloseSocket is false.
	 */
	private boolean needCloseSocket;
	private boolean hasMedia = false;
	Boolean autoPlay = false;
	private WeakReference<Bitmap> bitmapRef;
	private ImageCompressor imageCompressor;
	/**
	 * Last reply from getCurrentPos, written by a poller thread and read by the play thread.
	 */
	private String currentPos;
	/**
	 * External storage root; cache paths are built by stripping this prefix from an image path.
	 */
	private String storageDir = Environment.getExternalStorageDirectory()  
			 .getAbsolutePath();
	/**
	 * Backs the gallery with a file list fixed at construction; it reads the app's current file
	 * and the outer hasMedia and needCloseSocket flags, so it is built in initViews after onCreate
	 * has read the extras.
	 */
	private class ImageAdapter extends BaseAdapter {
		private List<File> files = new ArrayList<File>();
		private Context context;
		
		/**
		 * Takes one of three sources: the shared selected files when hasMedia is set and
		 * needCloseSocket is not; otherwise every image in the current file's folder; or the
		 * current file alone when that folder lists nothing. With no current file the list stays
		 * empty.
		 */
		public ImageAdapter(Context context) {
			this.context = context;
			File f = app.getFile();
			if (f != null) {
				if(hasMedia && !needCloseSocket)
					files.addAll(HisenseClientActivity.selectedFiles);
				else if (f.getParentFile()
						.listFiles() != null && f.getParentFile()
						.listFiles().length > 0) {
					// Keeps only entries whose MIME type contains 'image'; the else branch below
					// runs only when the folder lists nothing, not when it lists no images.
					for (File pf : f.getParentFile()
							.listFiles()) {
						String mimeType = MimeUtil.getMimeType(pf.getAbsolutePath());
						if (mimeType.contains("image")) {
							files.add(pf);
						}
					}
				} else {
					files.add(f);
				}
			}
		}

		
		/**
		 * Linear search by File.equals; a null file, a file not in the list and the first file all
		 * give 0, so the gallery then opens on the first image.
		 */
		public int indexOf(File file) {
			int index = 0;
			if (file != null) {
				for (int i = 0, l = files.size(); i < l; i++) {
					if (file.equals(files.get(i))) {
						return i;
					}
				}
			}
			return index;
		}
		
		@Override
		public int getCount() {
			return files == null ? 0 : files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * While playing, renders the slideshow's own position instead of the requested one, unless
		 * the user has scrolled since the last render; clearing scrolled afterwards makes one
		 * scroll affect one render only.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		
			File image = files.get(position);
			
			if(playing){
				image = files.get(ImageControl.this.position);
				if(gallery.scrolled){
					image = files.get(position);
				}
			}else{
				image = files.get(position);
			}

			gallery.scrolled = false;
			
			// Cache name example: with storageDir /sdcard, /sdcard/Pictures/a.jpg loses the prefix
			// and each '/' becomes '$', giving /sdcard/.esharecache/720p/$Pictures$a.jpg; without
			// that file the original is decoded.
			File cacheFile = new File(storageDir + "/.esharecache/720p/" + image.getAbsolutePath().replace(storageDir, "").replace("/", "$"));
			if(!cacheFile.exists()){
				cacheFile = image;
			}
			
			Bitmap bitmap = imageCompressor.decodeScaled(cacheFile.getAbsolutePath());
			bitmapRef = new WeakReference<Bitmap>(bitmap);
			
			ZoomImageView zoomImageView;
			// A new view stores itself as its own tag and fills the gallery cell, so a recycled
			// convertView gives back the same ZoomImageView.
			if (convertView == null) {
				zoomImageView = new ZoomImageView(context);			
				zoomImageView.setTag(zoomImageView);
				zoomImageView.setLayoutParams(new Gallery.LayoutParams(
						Gallery.LayoutParams.MATCH_PARENT,
	                    Gallery.LayoutParams.MATCH_PARENT));
			}else{
				zoomImageView = (ZoomImageView) convertView.getTag();
			}
			
			zoomImageView.setImageBitmap(bitmapRef.get());
			return zoomImageView;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.imageview);
		
		app = (ContextApp) getApplication();
		// An optional save_path extra replaces the app's current file before the adapter reads it.
		String path = getIntent().getStringExtra("save_path");
        if(path != null) {
             app.setFile(new File(path));
        }
		EventBus.getDefault().register(this);
        needCloseSocket = getIntent().getBooleanExtra("needCloseSocket", false);
        hasMedia = getIntent().getBooleanExtra("hasmedia", false);
		// finish() only schedules teardown, so initViews still runs; with a null file the adapter
		// is simply empty.
		if (app.getFile() == null) {
			finish();
		}
		initViews();
		imageCompressor = ImageCompressor.getInstance();
	}

	@Override
	protected void onDestroy() {
		// Setting stopped makes the pollers leave their loops on their next pass.
		stopped = true;
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(EventMessage msg) {
		// An EventMessage with data 1 closes this screen, the same signal MoreHelpActivity listens
		// for.
		if((int)msg.getData() == 1){
			finish();
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {
		// A selection stops the slideshow and sets selecting, which the play thread checks before
		// each step.
		this.selecting = true;
		this.playing = false;

		if(remoteReady){
			this.handler.sendEmptyMessage(1);
		}
		
		// The first image has index 0, so only index 0 has no previous path.
		if(position > 0 ){
			File prev = (File) this.adapter.getItem(position - 1);
			this.prevPath = prev.getAbsolutePath();
		}else{
			this.prevPath = "";
		}
		// With 3 files, position 2 is the last index so nextPath is empty; at position 1 it is the
		// third file's path.
		if(position < adapter.files.size() - 1){
			File next = (File) this.adapter.getItem(position + 1);
			this.nextPath = next.getAbsolutePath();
		}else{
			this.nextPath = "";
		}
		
		this.position = position;
		// Later selections drop any pending message 3 and wait 550 ms, so fast swiping sends only
		// the image the user stops on.
		if(firstSelect){
			firstSelect = false;
			this.handler.sendEmptyMessage(3);
		}else{
			this.handler.removeMessages(3);
			this.handler.sendEmptyMessageDelayed(3, 550);
		}

		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * The three rotate buttons map to 270, 180 and 90 degrees and stop playback; any positive
	 * angle then rotates the shown view locally and is sent to the remote.
	 */
	@Override
	public void onClick(View view) {
		int degrees = 0;
		switch (view.getId()) {
		case R.id.l_left:
			degrees = 270;
			this.playing = false;
			if(remoteReady){
				this.handler.sendEmptyMessage(1);
			}
			break;
		case R.id.l_upturn:
			degrees = 180;
			this.playing = false;
			if(remoteReady){
				this.handler.sendEmptyMessage(1);
			}
			break;
		case R.id.l_right:
			degrees = 90;
			this.playing = false;
			if(remoteReady){
				this.handler.sendEmptyMessage(1);
			}
			break;
		case R.id.l_play:
			// Polling is turned off during playback, so the poller started here keeps running
			// until message 1 stops the slideshow, stopped becomes true or more than five reads
			// fail.
			autoPlay = true;
			this.pollingEnabled = false;
			stopLayout.setVisibility(View.VISIBLE);
			playLayout.setVisibility(View.GONE);
			playing = true;
			new Thread(new PositionPoller()).start();
			// Clearing scaling and selecting before the thread starts keeps it from stopping on
			// flags left by earlier pinches or selections.
			this.gallery.scaling = false;
			this.gallery.scrolled = false;
			this.selecting = false;
			if(autoPlay){
				playThread = new Thread(new Runnable() {
					@Override
					public void run() {					
						// Each pass sends 'play' through the service, posts message 2 so the UI
						// thread moves to the next image, then waits five seconds; a pinch or
						// selection posts message 1 and ends the loop.
						while(playing){
							if(gallery.scaling || selecting){
								handler.sendEmptyMessage(1);
								playing = false;
								break;
							}
								
							try {
								sendCommand("play");
								handler.sendEmptyMessage(2);
								Thread.sleep(5000);
								if(!stopped){
									String name = ((File)adapter.getItem(position)).getName();
									if(currentPos != null && currentPos.contains(name)){
										
										if(currentPos.endsWith("$")){
											
										}
									}
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				});
				playThread.start();
			}
			break;
		case R.id.l_stop:
			this.playing = false;
			autoPlay = false;
			// Stop posts message 1 unconditionally, unlike the rotate cases, so the buttons reset
			// even before the remote is ready.
			this.handler.sendEmptyMessage(1);
			break;
		case R.id.ll_close:
			finish();
			break;
		default:
			break;
		}
		if (degrees > 0) {
			View selectedView = gallery.getSelectedView();
			if (selectedView instanceof ZoomImageView) {
				ZoomImageView zv = (ZoomImageView) selectedView;
				zv.rotate(degrees);
			}

			sendRotate(degrees);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
			// Case 1 falls through into case 4 on purpose: stopping turns polling back on, hides the
			// stop button and then shows play, while 4 only shows play.
			case 1:
				pollingEnabled = true;
				stopLayout.setVisibility(View.GONE);
			case 4:
				playLayout.setVisibility(View.VISIBLE);
				break;
			// Advances with wraparound: with 4 files, position 3 goes to 0 and position 1 goes to
			// 2; the neighbours are then recomputed, the image sent and the gallery redrawn so
			// getView picks up the new position.
			case 2:
				if(position == adapter.files.size()-1){
					position=0;
				}else if(position<adapter.files.size()-1&&position>=0){
					position++;
				}
				if(position > 0 ){
					File prev = (File) adapter.getItem(position - 1);
					prevPath = prev.getAbsolutePath();
				}else{
					prevPath = "";
				}
				if(position < adapter.files.size() - 1){
					File next = (File) adapter.getItem(position + 1);
					nextPath = next.getAbsolutePath();
				}else{
					nextPath = "";
				}
				openFile((File) adapter.getItem(position));
				adapter.notifyDataSetChanged();
				break;
			// Posted by onItemSelected, so the remote opens the chosen image together with its
			// neighbours.
			case 3:
				openFile((File) adapter.getItem(position));
				break;
			}
		}
	};
	
	/**
	 * Wires the six control buttons to onClick, hides stop until playback, selects the current
	 * file and starts the first poller.
	 */
	private void initViews() {
		AlwaysMarqueeTextView tvTitle = (AlwaysMarqueeTextView) findViewById(R.id.tv_image_title);
		File f = app.getFile();
	    gallery = (MyGallery) findViewById(R.id.gallery);
	    gallery.setVerticalFadingEdgeEnabled(false);
	    gallery.setHorizontalFadingEdgeEnabled(false);
		leftLayout = (LinearLayout) findViewById(R.id.l_left);
		leftLayout.setOnClickListener(this);
		upturnLayout = (LinearLayout) findViewById(R.id.l_upturn);
		upturnLayout.setOnClickListener(this);
		rightLayout = (LinearLayout) findViewById(R.id.l_right);
		rightLayout.setOnClickListener(this);
		playLayout = (LinearLayout) findViewById(R.id.l_play);
		playLayout.setOnClickListener(this);
		stopLayout = (LinearLayout) findViewById(R.id.l_stop);
		stopLayout.setOnClickListener(this);
		closeLayout = (LinearLayout) findViewById(R.id.ll_close);
		closeLayout.setOnClickListener(this);
		stopLayout.setVisibility(View.GONE);
		adapter = new ImageAdapter(this);
		gallery.setAdapter(adapter);
		gallery.setOnItemSelectedListener(this);
		gallery.setScaleOrTranslateListener(this);
		gallery.setSelection(adapter.indexOf(f));
		
		// pollingEnabled is still true here, so this poller ends at the first '@' reply unless
		// playback has already begun.
		new Thread(new PositionPoller()).start();
	}

	/**
	 * Sends the 720p cache copy when it exists; otherwise asks the compressor to make one and
	 * sends the original path this time. The command holds the encoded path, its MIME type and the
	 * encoded neighbour paths, ended by a blank line.
	 */
	private void openFile(File f) {
		File cacheFile = new File(storageDir + "/.esharecache/720p/" + f.getAbsolutePath().replace(storageDir, "").replace("/", "$"));
		if(cacheFile.exists()){
			f = cacheFile;
		}else{
			imageCompressor.compressTo720p(f);
		}
		// Nothing is sent without a socket, and write errors are only printed.
		Socket socket = app.getSocket();
		if (socket != null) {
			try {
				String path = f.getAbsolutePath();
				String mimeType = MimeUtil.getMimeType(path);
				String encodedPath = PathEncoder.encode(path);
				String encodedPrevPath = PathEncoder.encode(prevPath);
				String encodedNextPath = PathEncoder.encode(nextPath);
				String command = "Openfile\r\nOpen " + encodedPath + " " + mimeType + " " 
						+ encodedPrevPath+ " "+ encodedNextPath 
						+ "\r\n\r\n";
				socket.getOutputStream().write(command.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void sendRotate(int degrees) {
		Socket socket = app.getSocket();
		if (socket != null) {
			try {
				String command = "ImageControl\r\nrotate " + degrees
						+ "\r\n\r\n";
				socket.getOutputStream().write(command.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Receives the scale already limited to 0.8–8 by MyGallery's message 0, plus the image
	 * position, and writes it straight to the socket.
	 */
	private void sendScale(float scale, float x, float y) {
		Socket socket = app.getSocket();
		if (socket != null) {
			try {
				String command = "ImageControl\r\nscale " + scale
						+ " "+ x+ " "+ y
						+ "\r\n\r\n";
				socket.getOutputStream().write(command.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reached by a long press on the gallery; Yes sends 'theme' through MsgPassService and Cancel
	 * only closes the dialog.
	 */
	private void showDesktopDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this); // 创建对话框
		builder.setIcon(R.drawable.dialog_warning).setTitle(R.string.tips)
		.setMessage(String.format(getString(R.string.photo_desktop))) // 设置对话框内容
		.setCancelable(false) // 不能使用系统的返回键来取消对话框
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				sendCommand("theme");
			}
		})
		.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.cancel();
			}
		});
		builder.create().show(); // 创建并显示对话框
	}
	
	/**
	 * Unlike rotate and scale, pan goes through MsgPassService instead of the socket.
	 */
	private void sendTranslate(float scale, float x, float y) {
		this.sendServiceCommand("ImageControl\r\ntranslate " + scale+ " "+ x+ " " + y+ "\r\n\r\n");
	}
	
	@Override
	public void onDesktopClick() {
		showDesktopDialog();
	}

	@Override
	public void onTranslate(float scale, float x, float y) {
		sendTranslate(scale, x, y);
	}

	@Override
	public void onScaling(Boolean scaling) {
		handler.sendEmptyMessage(1);
	}

	@Override
	public void onScale(float scale, float x, float y) {
		sendScale(scale, x, y);
		
	}

	/**
	 * Wraps a verb in the ImageControl header, e.g. 'play' becomes ImageControl, CRLF, 'play ' and
	 * a blank line, with a space before the terminator.
	 */
	private void sendCommand(String command) {
		command = "ImageControl\r\n" + command + " \r\n\r\n";
		sendServiceCommand(command);
	}

	/**
	 * Polls about once a second until stopped is set, or an '@' reply arrives while polling is on
	 * and playback is off. retryCount is never reset, so the sixth failure overall ends the loop,
	 * and a failure skips the sleep so the next try is immediate.
	 */
	private class PositionPoller implements Runnable {
		@Override
		public void run() {
			int retryCount = 0;
			while (!stopped) {
				try {
					currentPos = getCurrentPos();
					if (pollingEnabled && currentPos != null && currentPos.contains("@")) {
						remoteReady = true;
						handler.sendEmptyMessage(4);
						if (!playing){
							break;
						}
					}
					Thread.sleep(1000);
				} catch (Exception e) {
					retryCount++;
					if (retryCount > 5) {
						break;
					}
				}
			}
		}
	}

	/**
	 * Sends imagecurrentpos and blocks for one read of up to 2048 bytes on the command socket,
	 * returning that chunk as text, or null when there is no socket.
	 */
	private String getCurrentPos() throws IOException {
		String result = null;
		if(app.getSocket() != null){
			 app.getSocket().getOutputStream().write("ImageControl\r\nimagecurrentpos \r\n\r\n".getBytes());
			 app.getSocket().getOutputStream().flush();
			 byte[] buf = new byte[2048];
			 int len = app.getSocket().getInputStream().read(buf);
			 result = new String(buf, 0, len);
		}  
		return result;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen ends the slideshow: the play thread exits at its next check of
		// playing.
		playing = false;
		autoPlay = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Hands the full command text to MsgPassService in the 'command' extra; each call starts the
	 * service with a new intent.
	 */
	private void sendServiceCommand(String command) {
		Intent intent = new Intent(this, MsgPassService.class);
		intent.putExtra("command", command);
		startService(intent);
	}
}
