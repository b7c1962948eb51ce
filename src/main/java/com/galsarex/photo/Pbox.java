package com.galsarex.photo;

/**
 * One picked photo of a new post: its file path and the key of the post it belongs to
 * (the data_id of its murmur_sendPic row).
 */
public class Pbox {
	public String path;
	public int index_key;

	public Pbox(String path) {
		this.path = path;
	}
}
