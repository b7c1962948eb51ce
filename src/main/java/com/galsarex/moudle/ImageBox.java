package com.galsarex.moudle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import java.io.File;

/**
 * One job of the image queue and its result. action_code 1 loads uri into iv, 2 writes byteArr
 * to the disk cache, 3 loads a local file (thumb_id, when above 0, is its MediaStore
 * thumbnail). The loaded box reaches handler as message 987, or runs on m_activity's UI thread.
 */
public class ImageBox implements Runnable {
	static final int MAX_TRY = 3;

	public String uri = null;
	public Bitmap bmp = null;
	public ImageView iv = null;
	public String TAG = null;
	public File file = null;
	public Activity m_activity = null;
	public Handler handler = null;
	public byte[] byteArr = null;
	public long thumb_id = 0;
	public boolean OnlyCache = false;
	public boolean noCache = false;
	public short needWidth = 0, needHeight = 0;
	public byte action_code = 1;
	public int priority = 0;
	public int index_key = 0;
	private int try_count = 0;
	int seq = 0;

	/**
	 * Whether a failed load may be tried again; each call counts one try.
	 */
	public boolean isContinue() {
		return ++try_count < MAX_TRY;
	}

	/**
	 * Shows bmp in iv, unless iv has since been given another image, then lets go of both.
	 */
	public void setBitmapToViewAndDestory() {
		if (iv != null && bmp != null && IpartImageCenter.isLatest(iv, this)) {
			iv.setImageBitmap(bmp);
		}
		destory();
	}

	public void destory() {
		iv = null;
		bmp = null;
		handler = null;
		m_activity = null;
		byteArr = null;
	}

	@Override
	public void run() {
		setBitmapToViewAndDestory();
	}
}
