/*
 * Asks for runtime permissions one feature at a time; each public method names its permissions and
 * request code and leaves the work to check.
 */
package com.ed.mvc.tool;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Each check returns true when the permissions are granted; otherwise it asks for them (the
 * answer comes to the activity's onRequestPermissionsResult under the code below) and returns
 * false.
 */
public class PermissionTool {
	/**
	 * Distinct codes let onRequestPermissionsResult tell which feature asked.
	 */
	public static final int REQUEST_PHOTO = 95;
	public static final int REQUEST_CAMERA = 96;
	public static final int REQUEST_RECORD = 97;
	public static final int REQUEST_LOCATION = 98;
	public static final int REQUEST_ACCOUNT = 99;

	/**
	 * True only when every permission given is granted; otherwise it requests the whole set,
	 * granted ones included, and returns false at once, because the answer arrives later.
	 */
	private static boolean check(Activity activity, int requestCode, String... permissions) {
		boolean granted = true;
		for (String p : permissions)
			granted &= ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED;
		if (!granted)
			ActivityCompat.requestPermissions(activity, permissions, requestCode);
		return granted;
	}

	public static boolean isPhotoGrantedPermission(Activity activity) {
		return check(activity, REQUEST_PHOTO, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static boolean isCameraGrantedPermission(Activity activity) {
		return check(activity, REQUEST_CAMERA, Manifest.permission.CAMERA);
	}

	public static boolean isRecordGrantedPermission(Activity activity) {
		return check(activity, REQUEST_RECORD, Manifest.permission.RECORD_AUDIO);
	}

	/**
	 * Both location permissions must be granted for true.
	 */
	public static boolean isLocationGrantedPermission(Activity activity) {
		return check(activity, REQUEST_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	public static boolean isAccountGrantedPermission(Activity activity) {
		return check(activity, REQUEST_ACCOUNT, Manifest.permission.GET_ACCOUNTS);
	}
}
