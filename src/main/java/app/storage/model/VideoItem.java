/*
 * File item for a video that adds a duration, a playback progress, a display date label and the
 * path of a cached PNG thumbnail in the cache directory. The cache path is fixed in the
 * constructor from the video path. isCached checks the disk again on every call.
 */
package app.storage.model;

import android.content.Context;
import android.text.TextUtils;

import com.h3c.android.MagicShare.R;

import app.storage.StoragePaths;
import app.storage.util.DateUtils;

import java.io.File;
import java.util.regex.Matcher;

public class VideoItem extends FileItem {

	private String dateText;
	private long duration;
	private int progress;
	private final String cachePath;
	private static final String CACHE_PATTERN = StoragePaths.cachePicPattern;

	public VideoItem(String path) {
		this(new File(path));
	}
	
	public VideoItem(File file) {
		super(file);
		// the cache file name is the path below external storage with every '/' turned into '$'
		String pattern = Matcher.quoteReplacement("$");
		cachePath = String.format(CACHE_PATTERN, super.path.replace(StoragePaths.externalStorageDir, "")
				.replaceAll("/", pattern));

	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * Follows the same rule as DocumentItem: today, yesterday, or lastModified formatted with the
	 * media_date pattern. dateText stays null until this is called.
	 */
	public void updateDateText(Context context) {
		if (DateUtils.isToday(lastModified)) {
			dateText = context.getString(R.string.media_today);
		} else if (DateUtils.isYesterday(lastModified)) {
			dateText = context.getString(R.string.media_yesterday);
		} else {
			dateText = DateUtils.formatDate(context.getString(R.string.media_date), lastModified);
		}
	}

	public void setSelected(boolean selected) {

	}

	public void setChecked(boolean checked) {

	}
	public String getDateText() {
		return dateText;
	}

	/**
	 * The duration is 0 until setDuration is called.
	 */
	public String getDurationText() {
		return DateUtils.formatDuration(duration);
	}

	public int getProgress() {
		return progress;
	}
	
	public String getCachePath() {
		return cachePath;
	}
	
	public boolean isCached() {
		return !TextUtils.isEmpty(cachePath) && new File(cachePath).exists(); 
	}
	
	@Override
	public String toString() {
		return "VideoItem <" + path + " - " + name + " - " + duration + ">";
	}
}
