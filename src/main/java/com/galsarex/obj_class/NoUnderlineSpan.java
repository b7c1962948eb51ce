package com.galsarex.obj_class;

import android.text.TextPaint;
import android.text.style.UnderlineSpan;

/**
 * Keeps the text under it, links included, free of underline.
 */
public class NoUnderlineSpan extends UnderlineSpan {
	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setUnderlineText(false);
	}
}
