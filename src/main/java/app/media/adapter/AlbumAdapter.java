package app.media.adapter;

import android.content.Context;

import com.h3c.android.MagicShare.R;
import com.zalletia.escreen.util.MediaFileScanner;

import app.storage.model.AlbumItem;
import app.storage.util.FileUtils;

import java.io.File;
import java.util.List;

/**
 * One row per photo folder: its newest photo as the cover, its name and how many photos it holds.
 */
public class AlbumAdapter extends MediaAdapter<AlbumItem> {

	public AlbumAdapter(Context context, List<AlbumItem> items) {
		super(context, items, R.layout.item_media_row);
	}

	@Override
	void bind(ItemHolder holder, AlbumItem item, int position) {
		List<File> photos = MediaFileScanner.getInstance(context).getFolderImages(item.getFile());
		int count = photos == null ? 0 : photos.size();
		holder.title.setText(item.getName());
		holder.subtitle.setText(context.getString(R.string.media_count, count));
		holder.image.setImageBitmap(count == 0 ? null : FileUtils.decodeBitmap(photos.get(0).getPath(), 120, 120));
	}
}
