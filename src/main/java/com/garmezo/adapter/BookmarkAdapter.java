/*
 * Binds a list of BookmarkItem objects to list rows and shows each item's label, address and a
 * relative age computed from its create-date text. The constructor keeps its own reference to the
 * same list the superclass holds, and getView reads rows through that reference. The context must
 * be an Activity, because rows are inflated through its LayoutInflater.
 */
package com.garmezo.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garmezo.app.R;
import com.garmezo.model.BookmarkItem;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class BookmarkAdapter extends ArrayAdapter<BookmarkItem> {
	
	Context context;
	/**
	 * Shares the list given to the superclass, and getView indexes it by position, so it must hold
	 * an entry for every position the adapter reports.
	 */
	public ArrayList<BookmarkItem> bookmarks = null;
	int layoutId = R.layout.list_view_bookmark_item;
	
	public BookmarkAdapter(Context context, ArrayList items) {
		super(context, R.layout.list_view_bookmark_item, items);
		this.context = context;
		this.bookmarks = items;						
	}
	
	/* (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {			
		// A recycled row is reused when the list passes one, and only a missing row is inflated;
		// the cast fails unless the context is an Activity.
		if(convertView==null) {
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			convertView = inflater.inflate(layoutId, parent, false);
		}		
		BookmarkItem item = this.bookmarks.get(position);		
		TextView textView = (TextView) convertView.findViewById(R.id.tvLabel);
		textView.setText(item.label);		
		TextView textViewOriginLink = (TextView)convertView.findViewById(R.id.tvAddress);		
		textViewOriginLink.setText(item.address);	
		textView = (TextView)convertView.findViewById(R.id.tvDate);
		// createDate is parsed from text each time a row is bound, so a value in another format
		// leaves the date field blank.
		textView.setText(timeAgo(item.createDate));
		return convertView;		
	}
	
	/**
	 * Turns a MM/dd/yyyy HH:mm:ss timestamp into text such as "3 days ago". Each later check
	 * overwrites the earlier result when diff is smaller, so the smallest matching unit wins; a
	 * month counts as 4 weeks and a year as 48 weeks. For a diff of 3 days (259,200,000 ms), the
	 * month and week checks give 0, the day check gives 3, and the hour check fails. Returns an
	 * empty string when parsing fails.
	 */
	private static String timeAgo(final String date) {
		long previous = 0;
		String timeAgo = "";
		try {
			Date dt;
			DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.ENGLISH);
			dt = formatter.parse(date);
			previous = dt.getTime();	
			// A date in the future gives a negative diff, which passes every later check and ends
			// as the under-a-minute text.
			long diff = System.currentTimeMillis() - previous;
			//One year
			if (diff >= 60000L * 60 * 24 * 7 * 4 * 12) {
				timeAgo = ((int) (diff / 1000 / 60 / 60 / 24 / 7 / 4 / 12))  + " years ago";
			}
			//months
			if (diff < 60000L * 60 * 24 * 7 * 4 * 12) {
				timeAgo = ((int)(diff / 1000 / 60 / 60 / 24 / 7 / 4)) + " months ago";
			}									
			//weeks
			if (diff < 60000L * 60 * 24 * 7 * 4) {
				timeAgo = ((int) (diff / 1000 / 60 / 60 / 24 / 7)) + " weeks ago";
			}
			//days
			if (diff < 60000 * 60 * 24 * 7) {
				timeAgo = ((int) (diff / 1000 / 60 / 60 / 24)) + " days ago";
			}				
			//hours
			if (diff < 60000 * 60 * 24) {
				timeAgo = ((int) (diff / 1000 / 60 / 60)) + " hours ago";
			}				
			//minutes
			if (diff < 60000 * 60) {
				timeAgo = ((int)(diff / 1000 / 60)) + " minutes ago";
			}				
			if (diff < 60000) {
				timeAgo = "0 minute ago";
			}				
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		return timeAgo;
	}
}
