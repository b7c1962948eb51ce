/*
 * Photo item data; PhotoShowMeMurMur reads only its image field, as a photo.
 */
package com.galsarex.murmur;

public class onlyPicItem {
	public String t;
	public String user_nickname;
	public int uno;
	public String image_id;
	public String image;
	public String thumb;
	public int reply_cnt;
	public int good_cnt;
	public String msg;
}
