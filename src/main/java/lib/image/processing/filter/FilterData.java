package lib.image.processing.filter;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * One entry of the filter strip: its name, its filter, its type and the preview made with it.
 */
public class FilterData {
    private String filterName;
    private GPUImageFilter filter;
    private FilterManager.FilterType filterType;
    private Bitmap bitmap;

    public FilterData(String filterName, GPUImageFilter filter, FilterManager.FilterType filterType) {
        this.filterName = filterName;
        this.filter = filter;
        this.filterType = filterType;
    }

    public String getFilterName() {
        return filterName;
    }

    public GPUImageFilter getFilter() {
        return filter;
    }

    public FilterManager.FilterType getFilterType() {
        return filterType;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The previous preview is not recycled here: the strip may still be showing it.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void recycle() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = null;
    }
}
