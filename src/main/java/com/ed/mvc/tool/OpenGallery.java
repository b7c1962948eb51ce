package com.ed.mvc.tool;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.galsarex.function.RareFunction;
import com.galsarex.record.Error_log;
import com.kbeanie.multipicker.api.ImagePicker;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Picks one image from the gallery through ImagePicker. The chooser answers request 3111, which the
 * caller hands to ImagePicker.submit; the chosen image then comes back to the caller's
 * onActivityResult under the request code given to openGalleryIntent, as RESULT_OK with the
 * image's file Uri as its data.
 */
public class OpenGallery {

    private final Activity activity;
    private final Fragment fragment;
    /** The request code waiting for an image; -1 when none. */
    private int requestCode = -1;

    public OpenGallery(Activity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public OpenGallery(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    /**
     * Opens the chooser. The flag is kept as the callers pass it; the chosen image is handed on
     * the same way either way.
     */
    public void openGalleryIntent(int requestCode, ImagePicker imagePicker, boolean flag) {
        this.requestCode = requestCode;
        imagePicker.setCallback(new ImagePicker.Callback() {
            @Override
            public void onImageChosen(String path) {
                deliver(Uri.fromFile(new File(path)));
            }

            @Override
            public void onError(String message) {
                RareFunction.debug("OpenGallery", "pick error " + message);
                OpenGallery.this.requestCode = -1;
            }
        });
        imagePicker.pickImage();
    }

    /** The chooser was left without a choice: nothing waits for an image any more. */
    public void chooseCencel() {
        requestCode = -1;
    }

    private void deliver(Uri uri) {
        int code = requestCode;
        if (code == -1)
            return;
        requestCode = -1;
        Intent data = new Intent().setData(uri);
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
