/*
 * Serializable photo record holding thumb and ori pictures with uno and a photo id; the empty
 * constructor leaves every field null.
 */
package com.galsarex.obj_class;

import java.io.Serializable;

public class Thumb implements Serializable {
	public String t;
	public String thumb;
	public String ori;
	public String uno;
	public String image_photo_id;

	public Thumb() {
	}

	public Thumb(String uno, String thumb, String ori, String image_photo_id) {
		this.uno = uno;
		this.thumb = thumb;
		this.ori = ori;
		this.image_photo_id = image_photo_id;
	}
}
