package lib.image.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide memory cache of decoded and filtered bitmaps, keyed by name and bounded to an eighth
 * of the heap; the least recently used entries go first.
 */
public class BitmapCache {
    private static BitmapCache instance;
    private LruCache<String, Bitmap> cache;

    private BitmapCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static BitmapCache getBitmapCache() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    public boolean isBitmapExist(String key) {
        Bitmap bitmap = cache.get(key);
        return bitmap != null && !bitmap.isRecycled();
    }

    public Bitmap getBitmap(String key) {
        return cache.get(key);
    }

    public void addBitmap(String key, Bitmap bitmap) {
        if (bitmap != null) {
            cache.put(key, bitmap);
        }
    }

    /**
     * Drops the entries without recycling them; views may still show them.
     */
    public void clearCache() {
        cache.evictAll();
    }
}
