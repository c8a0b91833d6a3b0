package app.media.adapter;

import android.content.Context;

import com.h3c.android.MagicShare.R;

import app.storage.model.DocumentItem;

import java.util.List;

public class DocumentAdapter extends MediaAdapter<DocumentItem> {

	public DocumentAdapter(Context context, List<DocumentItem> items) {
		super(context, items, R.layout.item_media_row);
	}

	@Override
	void bind(ItemHolder holder, DocumentItem item, int position) {
		holder.title.setText(item.getName());
		holder.subtitle.setText(item.getDateText());
	}
}
