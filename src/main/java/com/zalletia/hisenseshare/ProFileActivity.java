/*
 * Shows a pop-up browser over local media and over the apps on a remote peer, and sends the user's
 * choice to that peer over the application's shared socket. Tab clicks and scanner callbacks
 * refill currentFiles and record a mode in currentMode; the same mode number is then posted to the
 * handler, which chooses which of the three views to show. The app list is loaded from a per-host
 * cache or fetched on a background thread, which retries up to five times through
 * INFO_THREAD_FAILED. Opening a file, opening an image or starting an app sends a command and
 * closes the activity.
 */
package com.zalletia.hisenseshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.escreen.util.MediaFileScanner;
import com.zalletia.hisenseshare.tvremote.AppsInfoCache;
import com.zalletia.hisenseshare.tvremote.RemoteCommands;
import com.belnenex.util.MsgPassService;
import com.h3c.android.MagicShare.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class ProFileActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, AdapterView.OnItemLongClickListener, MediaFileScanner.ScanListener {
	/**
	 * These values are used both as the current view mode and as handler message codes, so a show
	 * method stores one in currentMode and posts the same number to the handler.
	 */
	protected static final int UPDATE_MUSIC_VIEW = 0x04;
	protected static final int UPDATE_ROOT_VIEW = 0x01;
	protected static final int UPDATE_PHOTO_VIEW = 0x02;
	protected static final int UPDATE_PHOTO_LIST = 0x03;
	protected static final int UPDATE_VIDEO_VIEW = 0x05;
	protected static final int UPDATE_DOCUMENTS_VIEW = 0x06;
	protected static final int UPDATE_TOOLS_VIEW = 0x07;
	protected static final int UPDATE_APPINFO_VIEW = 0x08;
	protected static final int INFO_THREAD_FAILED = 0x09;
	protected static final int REFRESH_TOOLS_VIEW = 0x0a;
	protected static final int SHOW_NETWORK_ERROR = 0x0b;
	private TextView directoryText;// 所有文件列表
	private MediaFileScanner fileManager;
	private ArrayList<File> rootFiles;
	/**
	 * Static, so the list of images last sent to the peer outlives this activity and can be read
	 * as ProFileActivity.imageFiles.
	 */
	public static List<File> imageFiles = new ArrayList<File>();
	private ListView fileList;
	private GridView fileGrid;
	private FileListAdapter fileListAdapter;
	private FileGridAdapter fileGridAdapter;
	private TextView photoText;
	private TextView musicText;
	private TextView toolsText;
	private TextView videoText;
	private TextView documentText;
	private int currentMode;
	private ArrayList<File> currentFiles;
	private RemoteCommands tvRemote;
	private PowerManager.WakeLock wakeLock;
	private String language;

	private AppsInfoCache appsInfoCache = new AppsInfoCache();

	private ToolsAdapter toolsAdapter;
	private GridView toolsGrid;
	private ProgressBar progressBar;
	private boolean toolsLoaded = false;// 应用已经加载完毕？
	/**
	 * Set once six fetch attempts have failed, and never cleared here; after that, opening the
	 * tools tab only shows the network warning and no new fetch is started.
	 */
	private boolean retryExhausted = false;
	/**
	 * True only while the tools tab was the last one chosen; onClick clears it first, so a failure
	 * reported after the user leaves the tab shows no warning.
	 */
	private boolean toolsRequested = false;
	private int retryCount = 0;//当前试图获取应用的次数，超过5次禁止获取应用
	private IHttpServer shareService;
	
	/**
	 * Stores the binder proxy when WebServer connects; a disconnect leaves the last proxy in
	 * shareService.
	 */
	private final ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			shareService = IHttpServer.Stub.asInterface(service);

		}
		public void onServiceDisconnected(ComponentName name) {

		}
	};
	private ContextApp app;
	/**
	 * Buffer reused by every receiveToolsData call, which resets it before reading.
	 */
	private ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

	/**
	 * The order matters: initViews needs fileManager from initData, refreshTools needs the adapter
	 * and progress bar from initViews, and the final onClick(toolsText) opens the tools tab and
	 * applies its highlight.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pro_file);
		this.setFinishOnTouchOutside(true);
		initData();
		initViews();
		refreshTools();
		registerListener();
		bindShareService();
		
		startCameraCache();
		onClick(toolsText);
	}

	/**
	 * A usable cache for the current host is shown at once by posting UPDATE_APPINFO_VIEW;
	 * otherwise a network fetch is started.
	 */
	private void refreshTools() {
		if (loadCachedTools()) {
			handler.sendEmptyMessage(UPDATE_APPINFO_VIEW);
		} else {
			startAppInfoThread();
		}
	}

	/**
	 * The root list is read once here, so showRoot reuses it without scanning again.
	 */
	private void initData() {
		app = (ContextApp) this.getApplication();
		tvRemote = new RemoteCommands(app);

		fileManager = MediaFileScanner.getInstance(this);
		rootFiles = fileManager.getRoots();

		currentFiles = new ArrayList<File>();
	}

	private void initViews() {
		language = this.getResources().getConfiguration().locale.getLanguage();

		directoryText = (TextView) this.findViewById(R.id.tv_file_directory);
		directoryText.setSelected(true);
		fileList = (ListView) this.findViewById(R.id.lv_file_list);
		fileGrid = (GridView) this.findViewById(R.id.gv_file_grid);
		fileListAdapter = new FileListAdapter(this);
		fileList.setAdapter(fileListAdapter);
		fileList.setOnItemClickListener(this);
		fileList.setOnItemLongClickListener(this);

		fileGridAdapter = new FileGridAdapter(this);
		fileGrid.setOnItemClickListener(this);
		fileGrid.setOnItemLongClickListener(this);
		fileGrid.setAdapter(fileGridAdapter);

		toolsGrid = (GridView) this.findViewById(R.id.gv_tools_grid);
		progressBar = (ProgressBar) this.findViewById(R.id.pb_tools_loading);
		toolsAdapter = new ToolsAdapter(appsInfoCache, this);
		toolsGrid.setAdapter(toolsAdapter);
		// The label, not the displayed name, identifies the app to the peer, and the pop-up closes
		// as soon as the command is queued.
		toolsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				sendStartAppEvent(appsInfoCache.appInfos.get(position).label);
				finish();
			}
		});

		directoryText.setOnClickListener(this);
		photoText = (TextView) this.findViewById(R.id.tv_file_photo);
		photoText.setOnClickListener(this);
		musicText = (TextView) this.findViewById(R.id.tv_file_music);
		musicText.setOnClickListener(this);
		videoText = (TextView) this.findViewById(R.id.tv_file_video);
		videoText.setOnClickListener(this);
		documentText = (TextView) this.findViewById(R.id.tv_file_document);
		documentText.setOnClickListener(this);
		toolsText = (TextView) this.findViewById(R.id.tv_file_tools);
		toolsText.setOnClickListener(this);
		// The tab label is picked by locale language code, and any language not listed falls back
		// to "App".
		if (language.equals("zh")) {
			toolsText.setText("应用");
		} else if (language.equals("fr")) {
			toolsText.setText("Application");
		} else if (language.equals("in")) {
			toolsText.setText("Aplikasinya");
		} else if (language.equals("th")) {
			toolsText.setText("เปิดแอพ");
		} else if (language.equals("es")) {
			toolsText.setText("Aplicación");
		} else if (language.equals("de")) {
			toolsText.setText("Anwendung");
		} else {
			toolsText.setText("App");
		}
	}

	/**
	 * toolsRequested is cleared before the switch so that only the tools branch leaves it true
	 * when updateTabStyles runs, which is what keeps the progress bar visible on that tab alone.
	 */
	@Override
	public void onClick(View v) {
		toolsRequested = false;
		switch (v.getId()) {
			case R.id.tv_file_directory:
				showRoot();
				break;
			case R.id.tv_file_photo:
				showPhotos();
				break;
			case R.id.tv_file_music:
				showMusic();
				break;
			case R.id.tv_file_video:
				showVideos();
				break;
			case R.id.tv_file_document:
				showDocuments();
				break;
			case R.id.tv_file_tools:
				showToolsPage();
				break;
		}
		updateTabStyles();
	}

	/**
	 * The spinner is shown only until the list has loaded; when retries are exhausted, the warning
	 * is posted with a one-second delay so it appears after the tab has switched.
	 */
	private void showToolsPage() {
		currentMode = UPDATE_TOOLS_VIEW;
		if (!toolsLoaded) {
			progressBar.setVisibility(View.VISIBLE);
		}
		if (retryExhausted) {
			handler.sendEmptyMessageDelayed(SHOW_NETWORK_ERROR, 1000);
		}
		handler.sendEmptyMessage(REFRESH_TOOLS_VIEW);
		toolsRequested = true;

	}

	/**
	 * The music, video, document and photo tabs follow the same steps: set the mode, replace
	 * currentFiles with the scanner's list, then post the mode so the handler attaches the list to
	 * the right view.
	 */
	private void showMusic() {
		currentMode = UPDATE_MUSIC_VIEW;
		currentFiles.clear();
		currentFiles.addAll(fileManager.getAudioFiles());
		handler.sendEmptyMessage(UPDATE_MUSIC_VIEW);
	}

	private void showVideos() {
		currentMode = UPDATE_VIDEO_VIEW;
		currentFiles.clear();
		currentFiles.addAll(fileManager.getVideoFiles());
		handler.sendEmptyMessage(UPDATE_VIDEO_VIEW);
	}

	private void showDocuments() {
		currentMode = UPDATE_DOCUMENTS_VIEW;
		currentFiles.clear();
		currentFiles.addAll(fileManager.getDocumentFiles());
		handler.sendEmptyMessage(UPDATE_DOCUMENTS_VIEW);
	}

	/**
	 * With a single storage root, that root's contents are listed directly instead of a one-entry
	 * root list.
	 */
	private void showRoot() {
		if (rootFiles.size() == 1) {
			openDirectory(rootFiles.get(0));
		} else {
			currentMode = UPDATE_ROOT_VIEW;
			currentFiles.clear();
			currentFiles.addAll(rootFiles);
			handler.sendEmptyMessage(UPDATE_ROOT_VIEW);
		}
	}

	private void showPhotos() {
		currentMode = UPDATE_PHOTO_VIEW;
		currentFiles.clear();
		currentFiles.addAll(fileManager.getImageFolders());
		handler.sendEmptyMessage(UPDATE_PHOTO_VIEW);
	}

	/**
	 * Runs on the main thread and is the only place views are shown or hidden, so the background
	 * fetch reports only by message.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				// The first failure makes retryCount 1, and the sixth makes it 6, which is above
				// 5; so one initial try plus five retries are made before giving up.
				case INFO_THREAD_FAILED:
					retryCount++;
					if (retryCount > 5) {
						if (toolsRequested) {
							handler.sendEmptyMessage(SHOW_NETWORK_ERROR);
						}
						//中断
						retryExhausted = true;
						return;
					}
					startAppInfoThread();
					break;

				// Both photo modes share the grid adapter and differ only in the column count.
				case UPDATE_PHOTO_VIEW:
				case UPDATE_PHOTO_LIST:
					// 相册列表两列，相册内图片三列
					fileGrid.setNumColumns(msg.what == UPDATE_PHOTO_LIST ? 3 : 2);
					fileList.setVisibility(View.GONE);
					fileGrid.setVisibility(View.VISIBLE);
					toolsGrid.setVisibility(View.GONE);
					fileGridAdapter.setFiles(currentFiles);
					break;
				// A success resets the retry counter, so a later failure starts again with a full
				// budget of retries.
				case UPDATE_APPINFO_VIEW:
					toolsLoaded = true;
					progressBar.setVisibility(View.GONE);
					retryCount = 0;//获取应用成功，计次归零
					toolsAdapter.notifyDataSetChanged();
					break;
				case UPDATE_TOOLS_VIEW:
					fileList.setVisibility(View.GONE);
					fileGrid.setVisibility(View.GONE);
					toolsGrid.setVisibility(View.VISIBLE);
					break;
				case UPDATE_ROOT_VIEW:
				case UPDATE_MUSIC_VIEW:
				case UPDATE_VIDEO_VIEW:
				case UPDATE_DOCUMENTS_VIEW:
					fileList.setVisibility(View.VISIBLE);
					fileGrid.setVisibility(View.GONE);
					fileListAdapter.setFiles(currentFiles);
					toolsGrid.setVisibility(View.GONE);
					break;
				// Re-setting the adapter makes the grid rebuild its cells from the list that the
				// fetch may have refilled.
				case REFRESH_TOOLS_VIEW:
					toolsAdapter.notifyDataSetInvalidated();
					fileList.setVisibility(View.GONE);
					fileGrid.setVisibility(View.GONE);
					toolsGrid.setVisibility(View.VISIBLE);
					toolsGrid.setAdapter(toolsAdapter);
					break;
				// The message text follows AppConstants.language, not the locale read in
				// initViews.
				case SHOW_NETWORK_ERROR:
					progressBar.setVisibility(View.GONE);
					String text = "网络信号弱，正在加载……";
					if (!AppConstants.language.equals("zh")
					&& !AppConstants.language.equals("zh_CN")) {
						text = "Network connection is poor! Reloading...";
					}
					Toast toast = Toast.makeText(ProFileActivity.this,
												 text, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					break;
			}
		}
	};

	/**
	 * List rows go through openItem; grid cells are either photo folders or the images inside one
	 * folder.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		File file;
		switch (parent.getId()) {
			case R.id.lv_file_list:
				openItem(position);
				break;
			case R.id.gv_file_grid:
				// Opening a photo folder also asks the cache service to prepare that folder, using
				// the same intent action as startCameraCache.
				file = (File) fileGridAdapter.getItem(position);
				if (file.isDirectory()) {
					openPhotoDirectory(file);
					Intent intent = new Intent("com.zalletia.belnenex.intent.CACHE_480X320");
					intent.setPackage(getPackageName());
					intent.putExtra("dir", file.getAbsolutePath());
					startService(intent);
				} else {
					app.setFile(file);
					imageFiles.clear();
					imageFiles.addAll(fileGridAdapter.getFiles());
					List<String> imageNames = new ArrayList<String>();
					// Every file in the grid is sent, the folder path comes from the first one,
					// and the tapped grid position is used as the selected index.
					String imagePath = imageFiles.get(0).getParent();
					for (File image : imageFiles) {
						imageNames.add(image.getName());
					}
					sendOpenImages(imagePath, imageNames, position);
					finish();
				}
				break;

			default:
				break;
		}

	}
	/**
	 * Both the list and the grid are filled from currentFiles, so the position indexes that list
	 * in either view.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
								   int position, long id) {
		File file = currentFiles.get(position);
		showSaveDialog(file);
		return true;
	}

	private void showSaveDialog(final File file) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tips)
				.setMessage(getString(R.string.save_file) + " " + file.getName() + "?").setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The save command is sent to the peer before the copy screen opens with
						// the file path.
						tvRemote.saveFile(file);
						Intent intent = new Intent(ProFileActivity.this,
												   CopyFileActivity.class);
						intent.putExtra("saveFile", file.getPath());
						ProFileActivity.this.startActivity(intent);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * BIND_AUTO_CREATE starts WebServer if it is not already running.
	 */
	private void bindShareService() {
		Intent intent = new Intent(this, WebServer.class);
		this.bindService(intent, conn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The camera folder is picked in order: the fixed sdcard1 path when it exists as a non-empty
	 * directory, then external_sd under primary storage, then DCIM/Camera under primary storage.
	 */
	private void startCameraCache() {
		String camera = "/storage/sdcard1/DCIM/Camera";
		File file = new File(camera);
		if (file.exists() && file.isDirectory() && file.length() > 0) {
		} else {
			File extSdCard = new File(
					Environment.getExternalStorageDirectory().toString()
			+ "/external_sd/DCIM/Camera");
			if (extSdCard.exists() && extSdCard.isDirectory()
				&& extSdCard.length() > 0) {
				camera = Environment.getExternalStorageDirectory().toString()
				+ "/external_sd/DCIM/Camera";
			} else {
				camera = Environment.getExternalStorageDirectory().toString()
				+ "/DCIM/Camera";
			}
		}

		Intent intent = new Intent("com.zalletia.belnenex.intent.CACHE_480X320");
		intent.setPackage(getPackageName());
		// The path is lower-cased before it is handed to the cache service.
		intent.putExtra("dir", camera.toLowerCase());
		this.startService(intent);

	}

	/**
	 * The scanner calls onUpdate on this activity when its lists change; stopFileManager ends the
	 * scan when the activity finishes.
	 */
	private void registerListener() {
		fileManager.startScan(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Closes this screen when the activity started with request code 10 returns RESULT_CANCELED.
		if (resultCode == RESULT_CANCELED) {
			if (requestCode == 10) {
				finish();
			}
		}
	}

	/**
	 * Back first leaves an open photo folder for the folder list, then climbs out of a subfolder
	 * in the directory view, and closes the activity only from a top level.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (UPDATE_PHOTO_LIST == currentMode) {
				currentMode = UPDATE_PHOTO_VIEW;
				currentFiles.clear();
				currentFiles.addAll(fileManager.getImageFolders());
				handler.sendEmptyMessage(UPDATE_PHOTO_VIEW);
			} else if (currentMode == UPDATE_ROOT_VIEW) {
				// In the directory view, a first entry named ".#" marks a listing below a root.
				File currentFirstFile = currentFiles.get(0);
				if (isParentMarker(currentFirstFile)) {
					navigateUp(currentFirstFile);
				} else {
					closeActivity();
				}
			} else {
				closeActivity();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The name check ignores case, so ".#" matches in any case form.
	 */
	private boolean isParentMarker(File firstFile) {
		return firstFile.getName().equalsIgnoreCase(".#");
	}
	/**
	 * Goes to the marker's parent directory; when the scanner calls that directory a root, the
	 * root view is shown instead of its listing.
	 */
	private void navigateUp(File currentFirstFile) {

		File currentParentFile = currentFirstFile.getParentFile();
		if (fileManager.isRoot(currentParentFile)) {
			showRoot();
		} else {
			openDirectory(currentParentFile);
		}
	}

	private void closeActivity() {
		finish();
	}
	/**
	 * Any file that is neither the marker nor a directory closes the activity once its command has
	 * been sent.
	 */
	public void openItem(int position) {
		File targetFile = currentFiles.get(position);
		if(isParentMarker(targetFile)){
			navigateUp(targetFile);
		} else if (targetFile.isDirectory()) {
			openDirectory(targetFile);
		} else {
			app.setFile(targetFile);
			// Files whose MIME type does not contain "image" are opened on the peer one at a time;
			// images are sent as a set so the peer can page through the folder.
			if (!MimeUtil.getMimeType(targetFile.getAbsolutePath()).contains("image")) {
				tvRemote.openFile(targetFile);
			} else {
				imageFiles.clear();
				// The image list is the images of the folder listed, and its first entry supplies the
				// folder path sent to the peer.
				for (File file : currentFiles) {
					if (fileManager.isImage(file)) imageFiles.add(file);
				}
				List<String> imageNames = new ArrayList<String>();
				String imagePath = imageFiles.get(0).getParent();
				for (File file : imageFiles) {
					imageNames.add(file.getName());
				}
				sendOpenImages(imagePath, imageNames, imageFiles.indexOf(targetFile));
			}

			finish();
		}
	}

	/**
	 * A null socket is passed through, and the thread then returns without posting any message.
	 */
	private void startAppInfoThread() {
		Socket socket = app.getSocket();
		try {
			new AppInfoThread(socket).start();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getText(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Background fetch of the peer's app list: it discards stale input, sends the request, waits
	 * up to three seconds per read, then reports success or failure to the handler.
	 */
	private class AppInfoThread extends Thread {
		Socket socket;

		AppInfoThread(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			// Runs before the null check, and reads from the application's socket, which
			// drainSocket returns from at once when that socket is null.
			drainSocket();//丢弃之前的缓存
			if (socket == null)
				return;
			try {
				// A read that waits longer than three seconds throws, so receiveToolsData returns
				// false and a retry is posted.
				socket.setSoTimeout(3000);
				String command = "GETAPPINFOSEVNET\r\n" + "1"
					+ "\r\n\r\n";
				socket.getOutputStream().write(command.getBytes());
				socket.getOutputStream().flush();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// A failed write is only logged, so the reply is still awaited and a missing reply
			// ends as a failure.
			if(receiveToolsData(socket)){
				handler.sendEmptyMessage(UPDATE_APPINFO_VIEW);
			} else {
				handler.sendEmptyMessage(INFO_THREAD_FAILED);
			}
			// Returns the socket to the shorter 500 ms timeout that drainSocket also uses.
			try {
				socket.setSoTimeout(500);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Every tab is first reset to the normal size at 60% opacity, then the tab that matches
	 * currentMode is enlarged and made opaque; both photo modes highlight the photo tab.
	 */
	private void updateTabStyles() {
		musicText.setTextSize(getResources().getDimension(R.dimen.file_text_size));
		videoText.setTextSize(getResources().getDimension(R.dimen.file_text_size));
		documentText.setTextSize(getResources().getDimension(R.dimen.file_text_size));
		photoText.setTextSize(getResources().getDimension(R.dimen.file_text_size));
		directoryText.setTextSize(getResources().getDimension(R.dimen.file_text_size));
		toolsText.setTextSize(getResources().getDimension(R.dimen.file_text_size));

		musicText.setAlpha(0.6f);
		videoText.setAlpha(0.6f);
		documentText.setAlpha(0.6f);
		photoText.setAlpha(0.6f);
		directoryText.setAlpha(0.6f);
		toolsText.setAlpha(0.6f);
		if (currentMode == UPDATE_MUSIC_VIEW) {
			musicText.setAlpha(1f);
			musicText.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
		}
		if (currentMode == UPDATE_VIDEO_VIEW) {
			videoText.setAlpha(1f);
			videoText.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
		}
		if (UPDATE_DOCUMENTS_VIEW == currentMode) {
			documentText.setAlpha(1f);
			documentText.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
		}
		if (UPDATE_PHOTO_LIST == currentMode || UPDATE_PHOTO_VIEW == currentMode) {
			photoText.setAlpha(1f);
			photoText.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
		}
		if (UPDATE_ROOT_VIEW == currentMode) {
			directoryText.setAlpha(1f);
			directoryText.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
		}

		if (currentMode == UPDATE_TOOLS_VIEW) {
			toolsText.setAlpha(1f);
			toolsText.setTextSize(getResources().getDimension(R.dimen.file_text_size_selected));
		}
		// Keeps the spinner from staying over the file views after the user leaves the tools tab.
		if (!toolsRequested) {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Grid adapter over the app list held by appsInfoCache.
	 */
	private class ToolsAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private Context context;
		private ArrayList<AppsInfoCache.AppInfo> appInfos;

		ToolsAdapter(AppsInfoCache cache, Context context) {
			this.context = context;
			// The adapter keeps the cache's own list, not a copy, so refilling
			// appsInfoCache.appInfos changes what it shows once it is notified.
			this.appInfos = cache.appInfos;
			inflater = LayoutInflater.from(ProFileActivity.this);
		}

		@Override
		public int getCount() {
			return appInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return appInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,
							ViewGroup parent) {
			ToolsViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.tools_grid_item, null);
				holder = new ToolsViewHolder();
				holder.icon = (ImageView) convertView
				.findViewById(R.id.iv_tools_grid_item);
				holder.name = (TextView) convertView
				.findViewById(R.id.tv_tools_grid_item);
				convertView.setTag(holder);
			} else {
				holder = (ToolsViewHolder) convertView.getTag();
			}
			// Icons are decoded on every bind, and an empty icon array gives a null bitmap.
			Bitmap bitmap = decodeBitmap(appInfos.get(position).iconData);
			holder.icon.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
			holder.name.setText(appInfos.get(position).name);
			return convertView;
		}

		class ToolsViewHolder {
			ImageView icon;
			TextView name;
		}

	}


	/**
	 * An empty array returns null without calling the decoder.
	 */
	private Bitmap decodeBitmap(byte[] data) {
		if (data.length != 0) {
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		return null;
	}

	/**
	 * The command is the tag, the app label and a blank line, each ended with CRLF, handed to
	 * MsgPassService.
	 */
	private void sendStartAppEvent(String appTitle) {
		String command = "STARTAPPEVNET\r\n" + appTitle + "\r\n\r\n";
		sendCommand(command);
	}

	private void sendCommand(String command) {
		Intent intent = new Intent(this, MsgPassService.class);
		intent.putExtra("command", command);
		startService(intent);
	}

	/**
	 * The payload carries the folder path, the storage root path, the selected index and the name
	 * list, with the paths and the name list passed through PathEncoder, and each field ended with
	 * CRLF; with no socket nothing is sent.
	 */
	private void sendOpenImages(String path, List<String> imageNames, int selectedPosition) {
		Socket socket = app.getSocket();
		if (socket == null) {
			return;
		}
		try {
			String payload = PathEncoder.encode(path) + "\r\n"
			+ PathEncoder.encode(AppConstants.SD_CARD_PATH) + "\r\n" + selectedPosition + "\r\n" + PathEncoder.encode(imageNames.toString()) + "\r\n\r\n";
			// The slice count is length/1024 + 1: a 2500-character payload gives 3 slices covering
			// 0-1023, 1024-2047 and 2048-2499, and a 2048-character payload gives 3 slices, the
			// last one empty.
			int totalLength = payload.length();
			byte[] slice;
			int sliceCount = totalLength / 1024 + 1;//包个数
			for (int i = 0; i < sliceCount; i++) {
				if (i == sliceCount - 1) {
					slice = ("OpenImages" + "\r\n" + i + "\r\n" + sliceCount
							+ "\r\n" + payload.substring(i * 1024, payload.length()))
							.getBytes();
				} else {
					slice = ("OpenImages" + "\r\n" + i + "\r\n" + sliceCount
							+ "\r\n" + payload.substring(i * 1024, (i + 1) * 1024)
							+ "\r\n\r\n").getBytes();
				}
				socket.getOutputStream().write(slice);
				socket.getOutputStream().flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads and discards input, 1 KB at a time, until the stream ends or a 500 ms read times out,
	 * so the next reply starts from fresh data.
	 */
	void drainSocket() {
		if (app.getSocket() == null) {
			return;
		}
		byte[] tempBytes = new byte[1024];// 建立接收的缓存
		while (true) {
			try {
				app.getSocket().setSoTimeout(500);
				if (app.getSocket().getInputStream().read(tempBytes) == -1) {
					break;
				}
			} catch (IOException e) {
				break;
			}
		}
	}

	/**
	 * Reads the app-list reply into outputStream, stops once the integer read from its first bytes
	 * is reached or the stream ends, and on a complete reply refills the shown list, writes both
	 * cache files and returns true.
	 */
	boolean receiveToolsData(Socket socket) {
		// receivingAppsInfo stays true while the reply is read; it is reset only on the normal path, not
		// when the read throws and returns early.
		RemoteCommands.receivingAppsInfo = true;
		byte[] tempBytes = new byte[1024 * 4];// 建立接收的缓存
		Socket currentSocket = app.getSocket();
		outputStream.reset();
		int receiveSize = 0;
		try {
			while (true) {
				int readSize = socket.getInputStream().read(tempBytes);// 读取到数据
				if (readSize == -1) {// 读取完毕
					break;
				}
				outputStream.write(tempBytes, 0, readSize);
				receiveSize = receiveSize + readSize;
				// The expected size is read again from the start of everything received after each
				// chunk; with a value of 5000 and 4096-byte reads, the loop stops after the second
				// chunk.
				int length = AppsInfoCache.readInt(outputStream.toByteArray(), 0);

				if (receiveSize >= length) {
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		boolean receiveResult = false;
		final byte[] data = outputStream.toByteArray();
		if(appsInfoCache.isComplete(data)){
			// The adapter shows this list, so it is refilled on the UI thread, before the
			// UPDATE_APPINFO_VIEW that the caller sends next.
			handler.post(new Runnable() {
				@Override
				public void run() {
					appsInfoCache.appInfos.clear();
					appsInfoCache.parseAppsInfo(data);
				}
			});

			appsInfoCache.saveDataFile(data);
			// The host address is cached with the data so loadCachedTools reuses the cache
			// only for the same peer.
			appsInfoCache.saveIpFile(currentSocket.getInetAddress().getHostAddress().getBytes());
			receiveResult = true;
		}
		RemoteCommands.receivingAppsInfo = false;
		return receiveResult;
	}

	/**
	 * Parses the saved reply only when the saved host matches the current socket's peer and
	 * isComplete accepts the data; otherwise it returns false and refreshTools starts a fetch.
	 */
	boolean loadCachedTools(){
		boolean result = false;
		byte[] ipData = appsInfoCache.readIpFile();
		if (ipData != null) {
			String ipString = new String(ipData);
			// A cache written for a different host, or read with no connection, is ignored, which
			// forces a fresh request from the current peer.
			if(app.getSocket() == null || !app.getSocket().getInetAddress().getHostAddress().equalsIgnoreCase(ipString)){
				return false;
			}
			
			byte[] data = appsInfoCache.readDataFile();
			if (data != null) {
				if(appsInfoCache.isComplete(data)){
					appsInfoCache.parseAppsInfo(data);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Stops the scan and releases the lock whenever the activity closes, including the paths that
	 * call finish after sending a command.
	 */
	@Override
	public void finish() {
		super.finish();
		stopFileManager();
		releaseWakeLock();
	}

	/**
	 * Errors from release are swallowed so that finish always completes.
	 */
	private void releaseWakeLock() {
		try {
			if (wakeLock != null)
				wakeLock.release();
		} catch (Exception e) {

		}
	}

	private void stopFileManager() {
		fileManager.stopScan();
	}

	/**
	 * Only the music, document, video, photo folder and tools modes are refreshed; a directory
	 * listing or an open photo folder keeps its list until the user navigates.
	 */
	@Override
	public void onUpdate() {
		switch (currentMode) {
			case UPDATE_MUSIC_VIEW:
				showMusic();
				break;
			case UPDATE_DOCUMENTS_VIEW:
				showDocuments();
				break;
			case UPDATE_VIDEO_VIEW:
				showVideos();
				break;
			case UPDATE_PHOTO_VIEW:
				showPhotos();
				break;
			case UPDATE_TOOLS_VIEW:
				showToolsPage();
				break;
		}
	}
	
	/**
	 * Switches the grid to three columns of the folder's images; Back returns to the folder list.
	 */
	private void openPhotoDirectory(File directory) {
		currentMode = UPDATE_PHOTO_LIST;
		currentFiles.clear();
		currentFiles.addAll(fileManager.getFolderImages(directory));
		handler.sendEmptyMessage(UPDATE_PHOTO_LIST);
	}

	/**
	 * Subfolders use the same mode as the root list, which is what lets Back check for the ".#"
	 * marker.
	 */
	private void openDirectory(File directory) {
		currentMode = UPDATE_ROOT_VIEW;
		currentFiles.clear();
		currentFiles.addAll(fileManager.listFolder(directory));
		handler.sendEmptyMessage(UPDATE_ROOT_VIEW);
	}
}
