package com.galsarex.moudle;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.galsarex.function.CacheBuilder;
import com.galsarex.function.RareFunction;

import java.util.Map;
import java.util.Queue;
import java.util.Stack;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Image download queue served by WORKERS ImageLoadProcess threads. LoadBmp only queues a job;
 * Continue() wakes the workers (worker 0 also looks every 2 s). The newest job is served first.
 * Decoded images stay in bitmapCache under the MD5 of their URL, downloaded bytes go through
 * offline_quene into the disk cache.
 */
public class IpartImageCenter {
	static final int WORKERS = 3;
	/** Connection and read timeout of the downloads, in ms. */
	public static int Timeout_Ms = 15 * 1000;
	/** The job queue; also the lock the workers wait on. */
	public static final Stack<ImageBox> stack = new Stack<ImageBox>();
	/** Disk cache writes, done when no download waits. */
	public static final Queue<ImageBox> offline_quene = new ConcurrentLinkedQueue<ImageBox>();
	public static final LruCache<String, Bitmap> bitmapCache = CacheBuilder.getImgCacheSpaceStrkey();
	static int ok_count = 0, fail_count = 0;
	/** The number of the last job given to each view, so a recycled view shows only its newest image. */
	private static final Map<ImageView, Integer> latest = new WeakHashMap<ImageView, Integer>();
	private static int seq = 0;

	static {
		for (byte i = 0; i < WORKERS; i++) {
			ImageLoadProcess worker = new ImageLoadProcess();
			worker.TAG = i;
			worker.setDaemon(true);
			worker.start();
		}
	}

	public static void LoadBmp(Handler handler, ImageView iv, String url, String tag) {
		LoadBmp(handler, iv, url, 0, 0, tag);
	}

	public static void LoadBmp(Handler handler, ImageView iv, String url, int index, String tag) {
		LoadBmp(handler, iv, url, index, 0, tag);
	}

	/**
	 * Queues url for iv. index comes back as the box's index_key. mode bit 1 takes the image
	 * from the caches only, bit 2 skips the caches (noCache).
	 */
	public static void LoadBmp(Handler handler, ImageView iv, String url, int index, int mode, String tag) {
		ImageBox box = new ImageBox();
		box.action_code = 1;
		box.handler = handler;
		box.iv = iv;
		box.uri = url;
		box.TAG = tag;
		box.index_key = index;
		box.OnlyCache = (mode & 1) != 0;
		box.noCache = (mode & 2) != 0;
		box.needWidth = box.needHeight = (short) Resources.getSystem().getDisplayMetrics().widthPixels;
		if (iv != null && iv.getContext() instanceof Activity) {
			box.m_activity = (Activity) iv.getContext();
		}
		synchronized (latest) {
			box.seq = ++seq;
			if (iv != null) {
				latest.put(iv, box.seq);
			}
		}
		if (url == null || url.length() == 0) {
			return;
		}
		synchronized (stack) {
			stack.push(box);
		}
	}

	static boolean isLatest(ImageView iv, ImageBox box) {
		synchronized (latest) {
			Integer last = latest.get(iv);
			return last == null || last == box.seq;
		}
	}

	/**
	 * Wakes the workers to serve the queued jobs.
	 */
	public static void Continue() {
		synchronized (stack) {
			stack.notifyAll();
		}
	}

	/**
	 * Drops the jobs not yet started, as when the screen changes.
	 */
	public static void clearOnlineQuene() {
		synchronized (stack) {
			stack.clear();
		}
	}

	/**
	 * Queues downloaded bytes to be written to the disk cache under url.
	 */
	public static void add_toCache(byte[] data, String url) {
		ImageBox box = new ImageBox();
		box.action_code = 2;
		box.byteArr = data;
		box.uri = url;
		offline_quene.add(box);
	}

	public static void Download_ok_event() {
		ok_count++;
	}

	public static void Download_fail_event() {
		fail_count++;
		RareFunction.debug("image download failed " + fail_count + " of " + (ok_count + fail_count));
	}
}
