package app.media.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.h3c.android.MagicShare.R;

import app.listener.OnItemClickListener;

import java.util.List;

/**
 * The part the Files tab adapters share: the items, one row layout and the click listener.
 * A row holds any of media_image, media_title, media_subtitle and media_letter.
 */
public abstract class MediaAdapter<T> extends RecyclerView.Adapter<MediaAdapter.ItemHolder> {

	protected final Context context;
	private final List<T> items;
	private final int layout;
	private OnItemClickListener listener;

	MediaAdapter(Context context, List<T> items, int layout) {
		this.context = context;
		this.items = items;
		this.layout = layout;
	}

	abstract void bind(ItemHolder holder, T item, int position);

	@Override
	public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final ItemHolder holder = new ItemHolder(LayoutInflater.from(context).inflate(layout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Read at click time: the main screen sets the listener after setAdapter.
				if (listener != null) {
					listener.onAdapterItemClick(MediaAdapter.this, holder.getAdapterPosition());
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ItemHolder holder, int position) {
		bind(holder, items.get(position), position);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	public T getItem(int position) {
		return items.get(position);
	}

	public List<T> getItems() {
		return items;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public static class ItemHolder extends RecyclerView.ViewHolder {
		final ImageView image;
		final TextView title;
		final TextView subtitle;
		final TextView letter;

		ItemHolder(View itemView) {
			super(itemView);
			image = (ImageView) itemView.findViewById(R.id.media_image);
			title = (TextView) itemView.findViewById(R.id.media_title);
			subtitle = (TextView) itemView.findViewById(R.id.media_subtitle);
			letter = (TextView) itemView.findViewById(R.id.media_letter);
		}
	}
}
