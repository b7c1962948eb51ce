// Stand-in for GPUImage 1.3.0's GPUImageTwoInputFilter: keeps the second input's bitmap; the
// GPUImage stand-in renders nothing.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageTwoInputFilter extends GPUImageFilter {
    private Bitmap bitmap;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
