// Stand-in for kbeanie's MultiPicker image picker (com.kbeanie.multipicker.api.ImagePicker), which no
// registry serves. pickImage() opens the system's image chooser for request PICK_IMAGE (3111, the code
// the callers' onActivityResult waits for); submit() takes that result, copies the chosen image into
// the app's cache folder and hands the copy's path to the Callback.
package com.kbeanie.multipicker.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImagePicker {
	public static final int PICK_IMAGE = 3111;

	public interface Callback {
		void onImageChosen(String path);

		void onError(String message);
	}

	private final Activity activity;
	private Callback callback;

	public ImagePicker(Activity activity) {
		this.activity = activity;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void pickImage() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		activity.startActivityForResult(intent, PICK_IMAGE);
	}

	/** Takes the data of a RESULT_OK answer to PICK_IMAGE. */
	public void submit(Intent data) {
		Uri uri = data == null ? null : data.getData();
		if (uri == null && data != null && data.getClipData() != null && data.getClipData().getItemCount() > 0)
			uri = data.getClipData().getItemAt(0).getUri();
		if (uri == null) {
			if (callback != null) callback.onError("No image was chosen");
			return;
		}
		try {
			String path = copy(uri);
			if (callback != null) callback.onImageChosen(path);
		} catch (IOException | SecurityException e) {
			if (callback != null) callback.onError(e.getMessage());
		}
	}

	private String copy(Uri uri) throws IOException {
		String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(activity.getContentResolver().getType(uri));
		File dir = new File(activity.getCacheDir(), "picked");
		if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
		File out = new File(dir, "image_" + System.currentTimeMillis() + "." + (ext == null ? "jpg" : ext));
		InputStream in = activity.getContentResolver().openInputStream(uri);
		if (in == null) throw new IOException("Cannot read " + uri);
		OutputStream os = new FileOutputStream(out);
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;)
				os.write(buf, 0, n);
		} finally {
			in.close();
			os.close();
		}
		return out.getAbsolutePath();
	}
}
