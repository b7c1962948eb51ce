package com.ed.mvc.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.galsarex.function.RareFunction;
import com.galsarex.record.Error_log;

import java.lang.reflect.Method;

/**
 * Takes a photo with the camera. The camera writes to a new image whose Uri RareFunction.openCamera
 * gives, and answers under its own request code; shouldHandle takes that answer and hands the
 * photo on to the caller's onActivityResult under the request code given to openCamera, as
 * RESULT_OK with the image Uri as its data. A cancelled camera hands nothing on.
 */
public class ImagePickerController {

    /** The camera's own request code. */
    private static final int REQUEST_CAMERA = 3110;

    private final Activity activity;
    private final Fragment fragment;
    /** The caller's request code waiting for a photo; -1 when none. */
    private int requestCode = -1;
    private Uri photo;

    public ImagePickerController(Activity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public ImagePickerController(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    /**
     * Opens the camera. The flag is kept as the callers pass it; the photo is handed on the same
     * way either way.
     */
    public void openCamera(int requestCode, boolean flag) {
        Activity host = fragment != null ? fragment.getActivity() : activity;
        if (host == null)
            return;
        this.requestCode = requestCode;
        photo = RareFunction.openCamera(host, REQUEST_CAMERA);
    }

    /**
     * true when the result is the camera's answer, which is then dealt with here; the caller
     * stops there.
     */
    public boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAMERA || this.requestCode == -1)
            return false;
        int code = this.requestCode;
        this.requestCode = -1;
        if (resultCode == Activity.RESULT_OK) {
            Uri uri = data != null && data.getData() != null ? data.getData() : photo;
            deliver(code, new Intent().setData(uri));
        }
        return true;
    }

    private void deliver(int code, Intent data) {
        if (fragment != null) {
            fragment.onActivityResult(code, Activity.RESULT_OK, data);
            return;
        }
        try {
            // onActivityResult is protected in Activity; the caller's override is the one run.
            Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            m.setAccessible(true);
            m.invoke(activity, code, Activity.RESULT_OK, data);
        } catch (Exception e) {
            Error_log.ipart_ErrProcess(e);
        }
    }
}
