/*
 * Holds one bookmark's label, address and create date, with the date kept as unparsed text.
 */
package com.garmezo.model;

public final class BookmarkItem {
	
	public String label;			
	public String address;
	public String createDate;
	public BookmarkItem(String label, String address, String createDate) {		
		this.label = label;		
		this.address = address;
		this.createDate = createDate;		
	}
}
