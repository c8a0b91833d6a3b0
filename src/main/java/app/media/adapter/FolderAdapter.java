package app.media.adapter;

import android.content.Context;

import com.h3c.android.MagicShare.R;

import app.storage.model.DocumentFolder;

import java.util.List;

/**
 * One row per document type: the extension and how many documents of that type were found.
 */
public class FolderAdapter extends MediaAdapter<DocumentFolder> {

	public FolderAdapter(Context context, List<DocumentFolder> items) {
		super(context, items, R.layout.item_media_row);
	}

	@Override
	void bind(ItemHolder holder, DocumentFolder item, int position) {
		holder.title.setText(item.getExtension().toUpperCase());
		holder.subtitle.setText(context.getString(R.string.media_count, item.getCount()));
	}
}
