package app.media.adapter;

import android.content.Context;
import android.graphics.Bitmap;

import com.h3c.android.MagicShare.R;

import app.storage.model.VideoItem;
import app.storage.thumbnail.ThumbnailLoader;

import java.util.List;

public class VideoAdapter extends MediaAdapter<VideoItem> {

	private ThumbnailLoader thumbnailLoader;

	public VideoAdapter(Context context, List<VideoItem> items) {
		super(context, items, R.layout.item_media_grid);
	}

	public void setThumbnailLoader(ThumbnailLoader thumbnailLoader) {
		this.thumbnailLoader = thumbnailLoader;
	}

	@Override
	void bind(final ItemHolder holder, VideoItem item, int position) {
		holder.title.setText(item.getName());
		holder.subtitle.setText(item.getDurationText());
		holder.image.setImageBitmap(null);
		holder.image.setTag(item.getPath());
		if (thumbnailLoader == null) {
			return;
		}
		thumbnailLoader.loadThumbnail(item, new ThumbnailLoader.ThumbnailCallback() {
			@Override
			public void onThumbnailLoaded(Bitmap bitmap, String path) {
				// A recycled row may show another video by the time the frame arrives.
				if (path.equals(holder.image.getTag())) {
					holder.image.setImageBitmap(bitmap);
				}
			}

			@Override
			public void onThumbnailFailed(String path) {
			}
		});
	}
}
