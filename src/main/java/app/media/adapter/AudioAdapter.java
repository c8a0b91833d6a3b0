package app.media.adapter;

import android.content.Context;
import android.view.View;

import com.h3c.android.MagicShare.R;

import app.storage.model.LetterItem;

import java.util.List;

/**
 * Songs grouped by index letter; the first song of each letter shows the letter above it.
 */
public class AudioAdapter extends MediaAdapter<LetterItem> {

	public AudioAdapter(Context context, List<LetterItem> items, List<String> letters) {
		super(context, items, R.layout.item_audio);
	}

	@Override
	void bind(ItemHolder holder, LetterItem item, int position) {
		boolean first = position == 0 || !item.getIndexLetter().equals(getItem(position - 1).getIndexLetter());
		holder.letter.setVisibility(first ? View.VISIBLE : View.GONE);
		holder.letter.setText(item.getIndexLetter());
		holder.title.setText(item.getName());
		holder.subtitle.setText(item.getExtraText());
	}
}
