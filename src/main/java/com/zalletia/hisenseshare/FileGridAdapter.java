/*
 * Binds the photo grid's cells: a folder cell shows its name and the first image MediaFileScanner
 * lists for it, and an image cell shows only the image. Thumbnails arrive later through
 * ThumbnailLoader, so each cell is reset before a new load starts.
 */
package com.zalletia.hisenseshare;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalletia.escreen.util.MediaFileScanner;
import com.zalletia.escreen.util.ThumbnailLoader;
import com.h3c.android.MagicShare.R;

import java.io.File;
import java.util.List;

/**
 * The photo grid: albums (folders, shown by their newest image and their name) or the images of one album.
 */
public class FileGridAdapter extends FileListAdapter {

	public FileGridAdapter(Context context) {
		super(context);
	}

	/**
	 * Returns the adapter's own list, not a copy.
	 */
	public List<File> getFiles() {
		return files;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.file_grid_item, null);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.iv_grid_image);
		TextView name = (TextView) convertView.findViewById(R.id.tv_grid_name);
		File file = files.get(position);
		File shown = file;
		if (file.isDirectory()) {
			List<File> images = MediaFileScanner.getInstance(parent.getContext()).getFolderImages(file);
			shown = images == null || images.isEmpty() ? null : images.get(0);
			name.setText(file.getName());
			name.setVisibility(View.VISIBLE);
		} else {
			name.setVisibility(View.GONE);
		}
		// Without this, a recycled cell keeps the previous row's picture. Clearing the tag also
		// stops a pending load for that row from landing here, and a folder with no images keeps
		// the folder icon.
		image.setImageResource(R.drawable.folder);
		image.setTag(null);
		if (shown != null) {
			ThumbnailLoader.getInstance().displayImage(image, Uri.parse(shown.getAbsolutePath()));
		}
		return convertView;
	}
}
