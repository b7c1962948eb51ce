package com.galsarex.moudle;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class URLDrawable extends BitmapDrawable {
	// set by URLImageParser once the image has been fetched
	protected Drawable drawable;

	@Override
	public void draw(Canvas canvas) {
		if (drawable != null)
			drawable.draw(canvas);
	}
}
