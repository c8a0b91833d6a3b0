package app.media.adapter;

import android.content.Context;

import com.h3c.android.MagicShare.R;

import app.storage.model.PhotoItem;
import app.storage.util.FileUtils;

import java.util.List;

public class PhotoAdapter extends MediaAdapter<PhotoItem> {

	public PhotoAdapter(Context context, List<PhotoItem> items) {
		super(context, items, R.layout.item_media_grid);
	}

	@Override
	void bind(ItemHolder holder, PhotoItem item, int position) {
		holder.title.setText(item.getName());
		holder.image.setImageBitmap(FileUtils.decodeBitmap(item.getPath(), 200, 200));
	}
}
