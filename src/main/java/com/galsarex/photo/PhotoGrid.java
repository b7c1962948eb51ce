package com.galsarex.photo;

import android.os.Bundle;

import com.galsarex.murmur.PhotoGridOnlyPic;

/**
 * The photo grid of the user "tno": PhotoGridOnlyPic's screen, which takes the user as "uno".
 */
public class PhotoGrid extends PhotoGridOnlyPic {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		getIntent().putExtra("uno", getIntent().getIntExtra("tno", 0));
		super.onCreate(savedInstanceState);
	}
}
