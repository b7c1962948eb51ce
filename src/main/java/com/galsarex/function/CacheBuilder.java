package com.galsarex.function;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Builds memory caches for bitmaps.
 */
public class CacheBuilder {

	/**
	 * A new bitmap cache keyed by string (URL), holding up to an eighth of the VM's memory,
	 * measured in KB.
	 */
	public static LruCache<String, Bitmap> getImgCacheSpaceStrkey() {
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		return new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
	}
}
