// Stand-in for GPUImage 1.3.0's GPUImage (jp.co.cyberagent.android.gpuimage), whose OpenGL ES
// renderer can't run under Robolectric (no GLES 2.0, no EGL). A renderer is not rebuilt: a filtered
// bitmap is a plain copy of the input, at the input's size.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {

    public enum ScaleType {
        CENTER_INSIDE
    }

    private GPUImageFilter filter = new GPUImageFilter();

    public GPUImage(Context context) {
    }

    public void setScaleType(ScaleType scaleType) {
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
