package com.galsarex.function;

import android.graphics.Bitmap;

import com.galsarex.record.Error_log;

/**
 * Blocking image helpers for background work such as notifications.
 */
public class MediaFunction {

	/**
	 * Downloads and decodes the image at url on the calling thread. Null when it can't be had.
	 */
	public static Bitmap getBmp(String url) {
		if (url == null || url.length() == 0) return null;
		try {
			byte[] data = RareFunction.getByteArrayFromUrl(url);
			if (data == null) return null;
			return RareFunction.decodeToBmp(data);
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e);
		}
		return null;
	}

	/**
	 * A blurred copy of bmp: shrunk to an eighth and scaled back up with filtering.
	 */
	public static Bitmap fastblur(Bitmap bmp) {
		if (bmp == null) return null;
		int w = bmp.getWidth(), h = bmp.getHeight();
		Bitmap small = Bitmap.createScaledBitmap(bmp, Math.max(1, w / 8), Math.max(1, h / 8), true);
		return Bitmap.createScaledBitmap(small, w, h, true);
	}
}
