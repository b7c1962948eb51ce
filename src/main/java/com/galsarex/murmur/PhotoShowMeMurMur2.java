/*
 * Photo viewer for one MurMur_ListRes passed as "m_item": the ori of each image goes into the
 * "photos" extra before PhotoShow's onCreate runs.
 */
package com.galsarex.murmur;

import android.os.Bundle;

import com.galsarex.photo.PhotoShow;

public class PhotoShowMeMurMur2 extends PhotoShow {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MurMur_ListRes item = (MurMur_ListRes) getIntent().getSerializableExtra("m_item");
		String[] photos = new String[item.image.length];
		for (int i = 0; i < photos.length; i++)
			photos[i] = item.image[i].ori;
		getIntent().putExtra("photos", photos);
		super.onCreate(savedInstanceState);
	}
}
