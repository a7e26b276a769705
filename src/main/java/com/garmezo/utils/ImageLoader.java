/*
 * Each call tags the ImageView with the file path and shows a cached bitmap at once, or else a
 * loading image while a mini video thumbnail is made on the shared AsyncTask pool. The result is
 * cached under the path and posted to the main looper, where it is shown only if the view's tag
 * still holds that path.
 */
package com.garmezo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.garmezo.app.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads video thumbnails off the UI thread and keeps them, so the downloads list scrolls freely.
 */
public final class ImageLoader {

	/**
	 * Synchronized because pool threads put while the UI thread gets; entries are never removed.
	 */
	private final Map<String, Bitmap> thumbnails = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private final Handler handler;

	public ImageLoader(Context ctx) {
		handler = new Handler(ctx.getMainLooper());
	}

	public final void loadThumbnail(final String path, final ImageView imageView) {
		// The tag marks which file the (possibly recycled) row shows now.
		imageView.setTag(path);
		Bitmap bitmap = thumbnails.get(path);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.image_loading);
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
				// When no frame can be made, the loading image stays and nothing is cached, so the
				// next call for that path tries again.
				if (thumb == null) {
					return;
				}
				thumbnails.put(path, thumb);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (path.equals(imageView.getTag())) {
							imageView.setImageBitmap(thumb);
						}
					}
				});
			}
		});
	}
}
