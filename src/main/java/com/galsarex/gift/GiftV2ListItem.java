/*
 * Groups a named gift list with its image and can_type; its detail entries in data are assigned
 * separately from the constructor.
 */
package com.galsarex.gift;

public class GiftV2ListItem{
	GiftV2DetailItem[] data;
	String name;
	String index_name;
	String img;
	String can_type;
	public GiftV2ListItem(String index_name, String name, String img,
			String can_type) {
		super();
		this.name = name;
		this.index_name = index_name;
		this.img = img;
		this.can_type = can_type;
	}
}
