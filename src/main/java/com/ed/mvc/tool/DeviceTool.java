/*
 * Turns files into single-line Base64 text, returning "" when a file cannot be read; photos are
 * decoded, scaled, rotated and recompressed first, while other files are sent as read.
 */
package com.ed.mvc.tool;

import android.graphics.Bitmap;
import android.util.Base64;

import com.galsarex.function.RareFunction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/** Files as Base64 text for JSON uploads. */
public class DeviceTool {
	/** The photo as a JPEG at most 1024 px on its longer side, turned upright. */
	public static String EncodePhotoToBASE64(File file) {
		Bitmap bmp;
		try {
			// An IOException from the read gives "", as does a null bitmap below.
			bmp = RareFunction.decodeToBmp(RareFunction.getFile(file), 1024, 1024);
		} catch (IOException e) {
			return "";
		}
		if (bmp == null)
			return "";
		bmp = RareFunction.convertBitmapToCorrectOrientation(RareFunction.reSize(bmp, 1024),
				RareFunction.getBitmapDegrees(file.getAbsolutePath()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		// NO_WRAP leaves out line breaks, so the text fits in one JSON string.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	public static String EncodeOtherFileToBASE64(File file) {
		try {
			byte[] data = RareFunction.getFile(file);
			return data == null ? "" : Base64.encodeToString(data, Base64.NO_WRAP);
		} catch (IOException e) {
			return "";
		}
	}
}
