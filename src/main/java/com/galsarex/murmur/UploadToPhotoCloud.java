/*
 * Uploads photos one at a time on its own daemon thread. add queues a Pbox, and run waits on the
 * queue and takes the oldest box. upload posts the file as base64 JSON and reports to the
 * UploadEvent: success with the returned image_id and image_suffix, or failure. The queue object
 * is the lock that add, CallEnd and run share.
 */
package com.galsarex.murmur;

import android.os.Bundle;

import com.ed.mvc.tool.DeviceTool;
import com.galsarex.config.AppConfig;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.photo.Pbox;
import com.galsarex.record.Error_log;

import java.io.File;
import java.util.LinkedList;

import org.json.JSONObject;

public class UploadToPhotoCloud extends Thread {
	private final LinkedList<Pbox> queue = new LinkedList<Pbox>();
	private final UploadEvent event;
	/**
	 * volatile because upload reads it outside the lock, to hold back callbacks after CallEnd.
	 */
	private volatile boolean isEnd = false;

	public UploadToPhotoCloud(UploadEvent event) {
		this.event = event;
		setDaemon(true);
	}

	// Queues a photo; it is uploaded once the thread runs, in the order added.
	public void add(Pbox box) {
		synchronized (queue) {
			queue.add(box);
			queue.notifyAll();
		}
	}

	// Stops the thread: photos still queued are dropped and a reply still on its way is not reported.
	public void CallEnd() {
		synchronized (queue) {
			isEnd = true;
			queue.notifyAll();
		}
	}

	@Override
	public void run() {
		while (true) {
			Pbox box;
			synchronized (queue) {
				while (queue.isEmpty() && !isEnd) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				// Checked after the wait, so an ended thread returns even when photos are still
				// queued.
				if (isEnd)
					return;
				box = queue.poll();
			}
			upload(box);
		}
	}

	void upload(Pbox box) {
		try {
			File file = new File(box.path);
			if (file.exists()) {
				Bundle result = new HttpLoader(AppConfig.HOST_UPLOAD_IMAGE_DOMAIN, null, 1, -1)
						.set_paraData("imageData", DeviceTool.EncodePhotoToBASE64(file))
						.set_paraData("imageType", "murmur")
						.setPostJson().RunINMainThread();
				if (result != null) {
					JSONObject json = new JSONObject(result.getString(HttpLoader.EXECUTE_RESULT));
					String image_id = json.getString("image_id");
					String image_suffix = json.getString("image_suffix");
					if (!isEnd)
						event.onPhotoUploadSuccess(box.path, image_id, image_suffix);
					return;
				}
			}
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e);
		}
		// Reached on a missing file, a null reply or any exception, such as a reply without
		// image_id.
		if (!isEnd)
			event.onPhotoUploadFail(box.path);
	}
}
