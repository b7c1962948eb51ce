/*
 * Photo viewer fed from the static Tarr list: each item's image string goes into the intent's
 * "photos" extra before PhotoShow's onCreate runs.
 */
package com.galsarex.murmur;

import android.os.Bundle;

import com.galsarex.photo.PhotoShow;

import java.util.ArrayList;

public class PhotoShowMeMurMur extends PhotoShow {
	public static ArrayList<onlyPicItem> Tarr = new ArrayList<onlyPicItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		String[] photos = new String[Tarr.size()];
		for (int i = 0; i < photos.length; i++)
			photos[i] = Tarr.get(i).image;
		getIntent().putExtra("photos", photos);
		super.onCreate(savedInstanceState);
	}
}
