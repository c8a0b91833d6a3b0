/*
 * File item for a document that adds a page count and a display date label. The label stays null
 * until updateDateText is called with a Context.
 */
package app.storage.model;

import android.content.Context;

import com.h3c.android.MagicShare.R;

import app.storage.util.DateUtils;
import app.storage.util.FileUtils;

import java.io.File;

public class DocumentItem extends FileItem {

	private int pageCount;
	private String dateText;

	public DocumentItem(String path) {
		this(new File(path));
	}
	
	public DocumentItem(File file) {
		super(file);

		long size = file.length();
		String md5Value = FileUtils.getFileMd5(file);
	}
	

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
	
	/**
	 * Uses the today or yesterday string when lastModified falls on that day. Otherwise it formats
	 * lastModified with the date pattern held in the media_date string resource.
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
	public int getPageCount() {
		return pageCount;
	}

	@Override
	public String toString() {
		return "DocumentItem <" + path + " - " + dateText + ">";
	}
}
