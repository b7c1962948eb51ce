/*
 * Callbacks from UploadToPhotoCloud, at most one per queued photo, keyed by local path.
 */
package com.galsarex.murmur;

public interface UploadEvent {
	void onPhotoUploadSuccess(String path, String image_id, String image_suffix);

	void onPhotoUploadFail(String path);
}
