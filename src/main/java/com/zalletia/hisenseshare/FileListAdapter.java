/*
 * Supplies rows for a file list view, each showing an icon and a display name for one File.
 * setFiles replaces the backing list and notifies the view, and getView recycles row views through
 * a ViewHolder stored as the view's tag. The icon is a folder image, a type image picked by
 * getIconRes, or, for files the scanner classes as images, a thumbnail from the shared loader. A
 * first entry whose name ends in ".#" is drawn as a back row.
 */
package com.zalletia.hisenseshare;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletia.escreen.util.FileInfoUtil;
import com.zalletia.escreen.util.MediaFileScanner;
import com.zalletia.escreen.util.ThumbnailLoader;
import com.h3c.android.MagicShare.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter {
	/**
	 * Backing list for getCount, getItem and getView; setFiles copies the given entries into it
	 * rather than keeping the caller's list.
	 */
	protected ArrayList<File> files;
	private Context context;
	private LayoutInflater inflater;
	private MediaFileScanner scanner;
	private ThumbnailLoader imageLoader;
	
	public FileListAdapter(Context context) {
		files = new ArrayList<File>();
		this.context = context;
		inflater = LayoutInflater.from(context);
		scanner = MediaFileScanner.getInstance(context);
		imageLoader = ThumbnailLoader.getInstance();
	}
	
	class ViewHolder {
		ImageView icon;
		TextView name;
	}
	
	/**
	 * Audio and video are recognised by MIME type first, then extensions are tried in order; the
	 * extension checks are case-sensitive, so a name ending in ".PDF" gets the unknown-file icon.
	 */
	private int getIconRes(String filepath) {
		int iconRes = R.drawable.unknownfile;

		if (MimeUtil.getMimeType(filepath).contains("audio")) {
			iconRes = R.drawable.audio_x_generic;
		} else if (MimeUtil.getMimeType(filepath).contains("video")) {
			iconRes = R.drawable.video_x_generic;
		} else if (filepath.endsWith(".apk")) {
			iconRes = R.drawable.apk;
		} else if (filepath.endsWith(".c")) {
			iconRes = R.drawable.c;
		} else if (filepath.endsWith(".cpp")) {
			iconRes = R.drawable.cpp;
		} else if (filepath.endsWith(".cs")) {
			iconRes = R.drawable.cs;
		} else if (filepath.endsWith(".htm") || filepath.endsWith(".html")) {
			iconRes = R.drawable.html;
		} else if (filepath.endsWith(".txt")) {
			iconRes = R.drawable.txt;
		} else if (filepath.endsWith(".pdf")) {
			iconRes = R.drawable.pdf;
		} else if (filepath.endsWith(".zip") || filepath.endsWith(".rar")) {
			iconRes = R.drawable.zip;
		} else if (filepath.endsWith(".doc") || filepath.endsWith(".docx")) {
			iconRes = R.drawable.doc;
		} else if (filepath.endsWith(".ppt") || filepath.endsWith(".pptx")) {
			iconRes = R.drawable.ppt;
		} else if (filepath.endsWith(".xls") || filepath.endsWith(".xlsx")) {
			iconRes = R.drawable.xls;
		}
		
		return iconRes;
	}
	
	/**
	 * Storage roots that FileInfoUtil treats as internal storage show a localized label instead of
	 * their folder name.
	 */
	public String getDisplayName(File file) {
		if (FileInfoUtil.isInternalStorage(file)) {
			return context.getString(R.string.str_internalstorage);
		} else {
			return file.getName();
		}
	}
	
	public void setFiles(List<File> files) {
		this.files.clear();
		this.files.addAll(files);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.file_item, null);
			viewHolder = new ViewHolder();
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.name.setTextColor(0xff000000);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.icon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.name.setVisibility(View.VISIBLE);
		viewHolder.name.setTextColor(0xff000000);
		File file = files.get(position);
		// The back row returns early, so it gets neither a type icon nor a thumbnail.
		if (position == 0 && file.getName().endsWith(".#")) {
			viewHolder.name.setText(context.getResources().getString(R.string.back));
			viewHolder.icon.setTag(null);
			viewHolder.icon.setImageResource(R.drawable.icon_button_back_normal);
			return convertView;
		} 
		
		String displayName = getDisplayName(file);
		// Resetting the icon first keeps a recycled row from showing the previous file's image
		// until a thumbnail is drawn.
		viewHolder.icon.setTag(null);
		// Directories always get the folder icon; other files are matched on their display name.
		viewHolder.icon.setImageResource(file.isDirectory() ? R.drawable.folder : getIconRes(displayName));
		viewHolder.name.setText(displayName);
		if (scanner.isImage(file)) {
			imageLoader.displayImage(viewHolder.icon, Uri.parse(file.getAbsolutePath()));
		}
		
		return convertView;
	}

}
