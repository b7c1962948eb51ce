/*
 * Keeps one shared list of filter entries and runs GPUImage filters over bitmaps. The list is
 * built on first use by any getter and has five entries in order: no filter (NONE), then
 * tone-curve filters for SKIN, LOMO, JAPAN_STYLE and OLD. Preview getters write a filtered
 * thumbnail into every entry, using one shared GPUImage object. A whole-size filtered photo for
 * each filter type is stored in BitmapCache. clear() frees the entries and drops the singleton.
 */
package lib.image.processing.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageNormalBlendFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

import lib.image.R;
import lib.image.util.BitmapCache;
import lib.image.util.BitmapUtils;

public class FilterManager {
    private static final String TAG = FilterManager.class.getSimpleName();
    /**
     * Created by the first getFilterManager call and set back to null by clear(), so the next call
     * builds a fresh manager.
     */
    private static FilterManager instance;
    private final int width = 360; // 疊圖濾鏡所用圖片的解碼大小
    private List<FilterData> baseFilterDataList; // 主要濾鏡資料列表
    private Uri uri;
    private GPUImage gpuImage;

    private FilterManager() {
    }

    public static FilterManager getFilterManager() {
        if (instance == null) {
            instance = new FilterManager();
        }

        return instance;
    }

    public Bitmap createNormalFilteredBitmap(Context context, Bitmap bitmap, FilterType filterType) {
        // The key holds only the filter type, so once a type is cached, later calls return that
        // stored bitmap whatever bitmap is passed in.
        String key = "Filter" + filterType.name() + "Photo";

        if (BitmapCache.getBitmapCache().isBitmapExist(key)) {
            return BitmapCache.getBitmapCache().getBitmap(key);
        } else {
            // Takes the filter from the base list by type, or a new plain GPUImageFilter if the
            // type is not in the list.
            GPUImageFilter filter = getFilter(context, filterType);
            Bitmap cacheBitmap = createFilteredBitmap(context, bitmap, filter);
            BitmapCache.getBitmapCache().addBitmap(key, cacheBitmap);

            return cacheBitmap;
        }
    }

    /**
     * 使用原圖和指定的濾鏡產生新圖
     *
     * @return 套用指定濾鏡後的新圖
     */
    public Bitmap createFilteredBitmap(Context context, Bitmap originalBitmap, GPUImageFilter filter) {
        // Created once and reused. CENTER_INSIDE scales the image to fit inside the output size
        // while keeping its aspect ratio.
        if (gpuImage == null) {
            this.gpuImage = new GPUImage(context);
            this.gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        }

        // Each call replaces the filter on the shared GPUImage object, so calls must not overlap.
        this.gpuImage.setFilter(filter);
        Bitmap newBitmap = this.gpuImage.getBitmapWithFilterApplied(originalBitmap);

        return newBitmap;
    }

    /**
     * 取得主要濾鏡資料列表 (不含實際濾鏡預覽圖)
     */
    public List<FilterData> getBaseFilterDataList(Context context) {
        // Builds the list on first use. Later calls return the same list object, with whatever
        // previews it last received.
        if (this.baseFilterDataList == null)
            this.createBaseFilterDataList(context);

        return this.baseFilterDataList;
    }

    /**
     * 取得主要濾鏡資料列表 (含實際濾鏡預覽圖)
     */
    public List<FilterData> getBaseFilterDataList(Context context, Bitmap originalBitmap) {
        if (this.baseFilterDataList == null)
            this.createBaseFilterDataList(context);

        // A null bitmap leaves the earlier previews in place. Otherwise the previews are rebuilt
        // on every call, and the remembered uri is forgotten.
        if (originalBitmap != null) {
            float density = context.getResources().getDisplayMetrics().density;
            // For example, at density 2.0 the preview is 360 × 0.2 × 2 = 144 pixels wide. The cast
            // to int drops any fraction.
            int previewWidth = (int) (width * 0.2f * density);
            int previewHeight = previewWidth;

            // Scales to a square whatever the source shape, so a non-square source is stretched.
            // With filtering set to false, pixels are sampled without smoothing.
            Bitmap bitmap = Bitmap.createScaledBitmap(originalBitmap, previewWidth, previewHeight, false);

            // Overwrites the preview bitmap of every entry, one filter run per entry.
            for (FilterData filterData : this.baseFilterDataList) {
                filterData.setBitmap(createFilteredBitmap(context, bitmap, filterData.getFilter()));
            }

            this.uri = null;
        }

        return this.baseFilterDataList;
    }

    /**
     * 取得主要濾鏡資料列表 (含實際濾鏡預覽圖)
     */
    public List<FilterData> getBaseFilterDataList(Context context, Uri uri) {
        if (this.baseFilterDataList == null)
            this.createBaseFilterDataList(context);

        // Previews are rebuilt only when the uri differs from the last one used. The same uri
        // again returns the list unchanged.
        if (this.uri == null || !this.uri.equals(uri)) {
            float density = context.getResources().getDisplayMetrics().density;
            // For example, at density 3.0 the decode target is 48 × 3 = 144 pixels square.
            int previewWidth = (int) (48.0f * density);
            int previewHeight = previewWidth;

            Bitmap originalBitmap = BitmapUtils.decodeSampledBitmapFromUri(context, uri, previewWidth, previewHeight);

            for (FilterData filterData : this.baseFilterDataList) {
                filterData.setBitmap(createFilteredBitmap(context, originalBitmap, filterData.getFilter()));
            }

            this.uri = uri;
        }

        return this.baseFilterDataList;
    }

    /**
     * 取得主要濾鏡資料列表中指定索引的濾鏡類型
     */
    public FilterType getFilterType(Context context, int position) {
        if (this.baseFilterDataList == null)
            this.createBaseFilterDataList(context);

        // A position at or past the end returns NONE instead of throwing.
        if (position < this.baseFilterDataList.size()) {
            return this.baseFilterDataList.get(position).getFilterType();
        } else {
            return FilterType.NONE;
        }
    }

    /**
     * 取得主要濾鏡資料列表中指定索引的濾鏡
     */
    public GPUImageFilter getFilter(Context context, int position) {
        if (this.baseFilterDataList == null)
            this.createBaseFilterDataList(context);

        // Has no bounds check, so a position outside the list throws from List.get.
        return this.baseFilterDataList.get(position).getFilter();
    }

    /**
     * 取得主要濾鏡資料列表中指定類型的濾鏡
     */
    public GPUImageFilter getFilter(Context context, FilterType filterType) {
        if (this.baseFilterDataList == null)
            this.createBaseFilterDataList(context);

        for (FilterData data : this.baseFilterDataList) {
            if (data.getFilterType().equals(filterType))
                return data.getFilter();
        }

        // Returns a new filter object each time, not the one held by the NONE entry.
        return new GPUImageFilter();
    }

    public int getFilterTypeIndex(Context context, FilterType filterType) {
        if (this.baseFilterDataList == null)
            this.createBaseFilterDataList(context);

        for (int i = 0; i < this.baseFilterDataList.size(); i++) {
            if (this.baseFilterDataList.get(i).getFilterType().equals(filterType))
                return i;
        }

        // An unknown type falls back to 0, which is the NONE entry built first in
        // createBaseFilterDataList.
        return 0;
    }

    /**
     * 建立預設的濾鏡資料列表
     */
    public void createBaseFilterDataList(Context context) {
        // Replaces any earlier list. Index 0 must stay the NONE entry, because getFilterTypeIndex
        // falls back to 0.
        this.baseFilterDataList = new ArrayList<>();
        this.baseFilterDataList.add(new FilterData(context.getString(R.string.filter_original), new GPUImageFilter(), FilterType.NONE));
        this.baseFilterDataList.add(this.createToneCurveFilterData(context, R.string.sw_filter_skin, R.raw.skin, FilterType.SKIN));
        this.baseFilterDataList.add(this.createToneCurveFilterData(context, R.string.sw_filter_lomo, R.raw.lomo, FilterType.LOMO));
        this.baseFilterDataList.add(this.createToneCurveFilterData(context, R.string.sw_filter_japan_style, R.raw.jp, FilterType.JAPAN_STYLE));
        this.baseFilterDataList.add(this.createToneCurveFilterData(context, R.string.sw_filter_old, R.raw.old, FilterType.OLD));
    }

    /**
     * 建立一個只套用 Tone Curve 濾鏡的濾鏡資料
     */
    private FilterData createToneCurveFilterData(Context context, int nameResId, int rawResId, FilterType filterType) {
        // Each tone-curve entry is a group holding a single tone-curve filter, so more filters can
        // be added to the group later.
        GPUImageFilterGroup filter = new GPUImageFilterGroup();
        filter.addFilter(this.createToneCurveFilter(context, rawResId));

        return new FilterData(context.getString(nameResId), filter, filterType);
    }

    /**
     * 建立一個只套用 Image Blend 濾鏡的濾鏡資料
     */
    private FilterData createImageFilterData(Context context, int nameResId, int drawableResId, FilterType filterType) {
        GPUImageFilterGroup filter = new GPUImageFilterGroup();
        filter.addFilter(this.createTwoInputFilter(context, drawableResId));

        return new FilterData(context.getString(nameResId), filter, filterType);
    }

    /**
     * 建立另一個同時套用 Tone Curve 和 Image Blend 濾鏡的濾鏡資料
     */
    private FilterData createToneCurveWithImageFilterData(Context context, int nameResId, int rawResId, int drawableResId, FilterType filterType) {
        GPUImageFilterGroup filter = new GPUImageFilterGroup();

        // A filter group applies its filters in the order they are added, so the curve is applied
        // before the image is blended over the result.
        filter.addFilter(this.createToneCurveFilter(context, rawResId));
        filter.addFilter(this.createTwoInputFilter(context, drawableResId));

        return new FilterData(context.getString(nameResId), filter, filterType);
    }

    /**
     * 建立自定義的濾鏡資料，可以是以下三種濾鏡組合
     * 1. Tone Curve
     * 2. Image Blend
     * 3. Custom Filter
     */
    private FilterData createFilterData(Context context, int nameResId, Integer rawResId, Integer drawableResId, GPUImageFilter originalFilter, FilterType filterType) {
        GPUImageFilterGroup filter = new GPUImageFilterGroup();

        // Each filter is added only when its argument is non-null, in the fixed order curve, blend
        // image, custom filter. If all three are null, the group is empty.
        if (rawResId != null)
            filter.addFilter(this.createToneCurveFilter(context, rawResId));

        if (drawableResId != null)
            filter.addFilter(this.createTwoInputFilter(context, drawableResId));

        if (originalFilter != null)
            filter.addFilter(originalFilter);

        return new FilterData(context.getString(nameResId), filter, filterType);
    }

    /**
     * 建立 Tone Curve 濾鏡 (資料從 raw 資料夾讀取)
     */
    private GPUImageFilter createToneCurveFilter(Context context, int resourceId) {
        GPUImageToneCurveFilter filter = new GPUImageToneCurveFilter();
        // Loads the curve points from a curve file stored as a raw resource.
        filter.setFromCurveFileInputStream(context.getResources().openRawResource(resourceId));

        return filter;
    }


    /**
     * 建立 Image Blend 濾鏡
     */
    private GPUImageFilter createTwoInputFilter(Context context, int resourceId) {
        GPUImageFilter filter = new GPUImageNormalBlendFilter();
        // The blend image is decoded with sampling bounded by width × width, 360 × 360, and set as
        // the filter's second input.
        Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromResourceId(context, resourceId, width, width);
        ((GPUImageTwoInputFilter) filter).setBitmap(bitmap);

        return filter;
    }

    public void clear() {
        // Calls recycle on each entry and then empties the list. The list is emptied rather than
        // set to null, so this instance will not rebuild it.
        if (this.baseFilterDataList != null) {
            for (FilterData filterData : this.baseFilterDataList) {
                filterData.recycle();
            }

            this.baseFilterDataList.clear();
        }

        this.gpuImage = null;

        // Drops the singleton, so getFilterManager next returns a new manager with its own list.
        instance = null;
    }

    /**
     * Only NONE, SKIN, LOMO, JAPAN_STYLE and OLD appear in the base list. The other values get the
     * fallbacks in getFilter and getFilterTypeIndex.
     */
    public enum FilterType {
        NONE,
        SKIN,
        LOMO,
        LIGHT,
        SUNLIGHT,
        PENCIL,
        CRAYON,
        JAPAN_STYLE,
        OLD
    }
}
