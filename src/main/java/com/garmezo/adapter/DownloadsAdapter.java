/*
 * Binds DownloadItem rows that show the file name, the size or a summary, the playback duration
 * and a thumbnail. For finished items, the duration comes from a static per-URL cache shared by
 * all instances, which Utils.getDuration fills on the first miss, and the thumbnail comes from the
 * activity's image loader. Items still loading show red size text, no duration and a placeholder
 * image. The context must be an Activity so rows can be inflated.
 */
package com.garmezo.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmezo.MainActivity;
import com.garmezo.app.R;
import com.garmezo.model.DownloadItem;
import com.garmezo.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class DownloadsAdapter extends ArrayAdapter {
	
	public ArrayList items = null;
	MainActivity main;

	Context context;	
	int layoutId = R.layout.list_view_downloads_item;	
	/**
	 * Keyed by item URL and static, so entries outlive any one adapter; nothing here removes them,
	 * and insertion order is kept.
	 */
	public static LinkedHashMap<String, String> durationCache = new LinkedHashMap<String, String>();
	public DownloadsAdapter(MainActivity main, Context ctx, ArrayList items) {
		super(ctx, R.layout.list_view_downloads_item, items);
		this.main = main;
		this.context = ctx;
		this.items = items;						
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public final View getView(final int position, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(layoutId, parent, false);
		}
		// The list is raw, so each entry is cast, and an element that is not a DownloadItem throws
		// ClassCastException.
		DownloadItem item = (DownloadItem) this.items.get(position);		
		TextView textView = (TextView) convertView
				.findViewById(R.id.tvFileName);
		textView.setText(item.fileName);
		// The item's URL is attached to the name label as its view tag.
		textView.setTag(item.url);				
		TextView textViewDuration = (TextView) convertView
				.findViewById(R.id.tvDuration);
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.ivThumb);
		TextView tvSize = (TextView) convertView.findViewById(R.id.tvSize);
		if (!item.loading) {						
			String duration = "";
			tvSize.setTextColor(Color.WHITE);				
			if (durationCache.containsKey(item.url)) {
				duration = durationCache.get(item.url);
			} else {				
				// Runs on the thread that calls getView. Whatever it returns is cached, so each
				// URL is computed once while its entry stays.
				duration = Utils.getDuration(item.url);
				durationCache.put(item.url, duration);	
			}	
			textViewDuration.setText(duration);	
			main.imageLoader.loadThumbnail(item.url, imageView);
		} else {
			tvSize.setTextColor(Color.RED);
			textViewDuration.setText("");
			imageView.setImageResource(R.drawable.image_loading);
		}				
		// An empty summary falls back to the formatted byte count. summary must not be null; the
		// model starts it as "".
		if(item.summary.equals("")) {
			tvSize.setText(Utils.formatFileSize(item.fileSize));
		} else {
			tvSize.setText(item.summary);
		}			
		return convertView;		
	}
	
	
}
