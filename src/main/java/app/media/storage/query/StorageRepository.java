package app.media.storage.query;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import com.zalletia.escreen.util.MediaFileScanner;

import app.storage.model.AlbumItem;
import app.storage.model.DocumentFolder;
import app.storage.model.DocumentItem;
import app.storage.model.LetterItem;
import app.storage.model.PhotoItem;
import app.storage.model.VideoItem;
import app.storage.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Builds the Files tab lists from MediaFileScanner's results. Each load starts a new scan, builds
 * the items (which hash every file) on a worker thread and hands them to the callback on the main
 * thread; the callback set last is the one called.
 */
public class StorageRepository {

	public interface AlbumCallback {
		public void onLoaded(List<AlbumItem> results);
	}

	public interface FolderCallback {
		public void onLoaded(List<DocumentFolder> results);
	}

	public interface VideoCallback {
		public void onLoaded(List<VideoItem> results);
	}

	public interface AudioCallback {
		public void onLoaded(List<LetterItem> results, List<String> letters);
	}

	private static StorageRepository instance;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private MediaFileScanner scanner;
	private AlbumCallback albumCallback;
	private FolderCallback folderCallback;
	private VideoCallback videoCallback;
	private AudioCallback audioCallback;

	public static synchronized StorageRepository getInstance() {
		if (instance == null) {
			instance = new StorageRepository();
		}
		return instance;
	}

	public void setAlbumCallback(AlbumCallback callback) {
		albumCallback = callback;
	}

	public void setFolderCallback(FolderCallback callback) {
		folderCallback = callback;
	}

	public void setVideoCallback(VideoCallback callback) {
		videoCallback = callback;
	}

	public void setAudioCallback(AudioCallback callback) {
		audioCallback = callback;
	}

	/**
	 * The photos of an album found by the last scan, newest first; runs on the caller's thread.
	 */
	public List<PhotoItem> queryPhotos(AlbumItem album) {
		List<PhotoItem> photos = new ArrayList<PhotoItem>();
		List<File> files = scanner == null ? null : scanner.getFolderImages(album.getFile());
		if (files != null) {
			for (File file : files) {
				photos.add(new PhotoItem(file));
			}
		}
		return photos;
	}

	public void loadAlbums(Context context) {
		scan(context, new Runnable() {
			@Override
			public void run() {
				final List<AlbumItem> albums = new ArrayList<AlbumItem>();
				for (File folder : scanner.getImageFolders()) {
					albums.add(new AlbumItem(folder));
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (albumCallback != null) albumCallback.onLoaded(albums);
					}
				});
			}
		});
	}

	/**
	 * One folder per file extension, in alphabetical order of the extensions.
	 */
	public void loadDocuments(final Context context) {
		scan(context, new Runnable() {
			@Override
			public void run() {
				Map<String, DocumentFolder> folders = new TreeMap<String, DocumentFolder>();
				for (File file : scanner.getDocumentFiles()) {
					String extension = FileUtils.getExtension(file);
					if (!folders.containsKey(extension)) {
						folders.put(extension, new DocumentFolder(extension));
					}
					DocumentItem item = new DocumentItem(file);
					item.updateDateText(context);
					folders.get(extension).addDocument(item);
				}
				final List<DocumentFolder> results = new ArrayList<DocumentFolder>(folders.values());
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (folderCallback != null) folderCallback.onLoaded(results);
					}
				});
			}
		});
	}

	public void loadVideos(final Context context) {
		scan(context, new Runnable() {
			@Override
			public void run() {
				final List<VideoItem> videos = new ArrayList<VideoItem>();
				for (File file : scanner.getVideoFiles()) {
					VideoItem item = new VideoItem(file);
					String duration = metadata(file, MediaMetadataRetriever.METADATA_KEY_DURATION);
					item.setDuration(duration == null ? 0 : Long.parseLong(duration));
					item.updateDateText(context);
					videos.add(item);
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (videoCallback != null) videoCallback.onLoaded(videos);
					}
				});
			}
		});
	}

	/**
	 * Songs grouped by index letter ("#" last), keeping the scanner's name order within a letter;
	 * letters lists each index letter once, in that order.
	 */
	public void loadAudio(Context context) {
		scan(context, new Runnable() {
			@Override
			public void run() {
				final List<LetterItem> songs = new ArrayList<LetterItem>();
				for (File file : scanner.getAudioFiles()) {
					LetterItem item = new LetterItem(file.getAbsolutePath());
					String name = file.getName();
					item.setName(name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
					item.setExtraText(metadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST));
					songs.add(item);
				}
				Collections.sort(songs, new Comparator<LetterItem>() {
					@Override
					public int compare(LetterItem a, LetterItem b) {
						String x = a.getIndexLetter(), y = b.getIndexLetter();
						return x.equals(y) ? 0 : x.equals("#") ? 1 : y.equals("#") ? -1 : x.compareTo(y);
					}
				});
				final List<String> letters = new ArrayList<String>();
				for (LetterItem item : songs) {
					if (!letters.contains(item.getIndexLetter())) letters.add(item.getIndexLetter());
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (audioCallback != null) audioCallback.onLoaded(songs, letters);
					}
				});
			}
		});
	}

	/**
	 * Starts a scan and runs the query on the worker thread once it has ended; the scanner is built
	 * here, on the main thread, since it reports through a Handler of the thread that builds it.
	 */
	private void scan(Context context, final Runnable query) {
		scanner = MediaFileScanner.getInstance(context.getApplicationContext());
		scanner.startScan(new MediaFileScanner.ScanListener() {
			@Override
			public void onUpdate() {
				if (!scanner.isScanning()) {
					executor.execute(query);
				}
			}
		});
	}

	private static String metadata(File file, int key) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getAbsolutePath());
			return retriever.extractMetadata(key);
		} catch (Exception e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
