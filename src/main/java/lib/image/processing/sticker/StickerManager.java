/*
 * Holds each sticker type's drawable resource ids and serves them as decoded bitmaps for pickers
 * and for placing on an image. A single instance is created on first request, and its constructor
 * builds only the id lists. Category icons and each type's small previews are decoded the first
 * time a Context is passed in, then kept. Small (48x48) and normal (128x128) decodes also go
 * through the shared BitmapCache, keyed by size, type name and position; clear leaves those cache
 * entries alone. Every per-type list is indexed by StickerType.ordinal(), so the id lists, icons
 * and enum must keep the same order.
 */
package lib.image.processing.sticker;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import lib.image.R;
import lib.image.config.IlbConfig;
import lib.image.util.BitmapCache;
import lib.image.util.BitmapUtils;

public final class StickerManager {

    /**
     * Each constant carries the display name given to its category entry. Declaration order is the
     * index into every per-type list here.
     */
    public enum StickerType {
        NORMAL("一般"), ACCESSORY("飾品"),
        GLASSES("鏡框"), NOSE("鼻子"),
        BEARD("鬍子"), MOUTH("嘴巴");

        private String stickerCategoryName;

        StickerType(String name) {
            this.stickerCategoryName = name;
        }

        public String getStickerCategoryName() {
            return stickerCategoryName;
        }
    }

    private final static String TAG = StickerManager.class.getSimpleName();

    /**
     * The outer index is a StickerType ordinal; the inner lists hold drawable ids in display
     * order.
     */
    private List<List<Integer>> stickerContentIds;
    private List<Integer> stickerCategoryIds;
    /**
     * Same outer indexing; an inner list stays empty until that type's small bitmaps are first
     * asked for.
     */
    private List<List<Bitmap>> stickerContentBitmaps;
    private List<Bitmap> stickerCategoryBitmaps;
    private List<StickerAdapterData> stickerCategoryDataList;
    private List<StickerAdapterData> stickerContentDataList;

    /**
     * Created lazily by getStickerManager and set back to null by clear, so the next request
     * builds a fresh instance.
     */
    private static StickerManager instance;

    private StickerManager() {
        init();
    }

    public static StickerManager getStickerManager() {
        if (instance == null) {
            instance = new StickerManager();
        }
        return instance;
    }

    private void init() {

        createStickerContentIdList();
        createStickerCategoryIdList();

    }

    private void createStickerContentIdList() {

        stickerContentIds = new ArrayList<>();
        // NORMAL: the configured stickers the editor's list shows
        List<Integer> normalIds = new ArrayList<>();
        // Same order StickerAdapter uses for its default list, so a NORMAL position from either
        // refers to the same drawable.
        for (int id : IlbConfig.stickers) {
            normalIds.add(id);
        }
        // Added in StickerType declaration order, so get(type.ordinal()) finds the matching list.
        stickerContentIds.add(normalIds);
        stickerContentIds.add(createAccessoryStickerIdList());
        stickerContentIds.add(createGlassesStickerIdList());
        stickerContentIds.add(createNoseStickerIdList());
        stickerContentIds.add(createBeardStickerIdList());
        stickerContentIds.add(createMouthStickerIdList());
    }

    private void createStickerContentBitmaps() {
        stickerContentBitmaps = new ArrayList<>();
        // One empty list per type, filled lazily by getSmallSizeContentStickers.
        for (int i = 0, len = StickerType.values().length; i < len; i++) {
            stickerContentBitmaps.add(new ArrayList<Bitmap>());
        }
    }

    /**
     * One icon per StickerType, in declaration order.
     */
    private void createStickerCategoryIdList() {
        stickerCategoryIds = new ArrayList<>();
        stickerCategoryIds.add(R.drawable.sticker_category_normal);
        stickerCategoryIds.add(R.drawable.sticker_category_accessory);
        stickerCategoryIds.add(R.drawable.sticker_category_glasses);
        stickerCategoryIds.add(R.drawable.sticker_category_nose);
        stickerCategoryIds.add(R.drawable.sticker_category_beard);
        stickerCategoryIds.add(R.drawable.sticker_category_mouth);
    }

    private void createStickerCategoryBitmaps(Context context) {
        stickerCategoryBitmaps = createCategoryStickers(context);
    }

    private void createStickerCategoryDataList(Context context) {

        stickerCategoryDataList = new ArrayList<>();
        // Icons are decoded once per instance; a rebuilt data list reuses them.
        if (stickerCategoryBitmaps == null) {
            createStickerCategoryBitmaps(context);
        }
        for (StickerType type : StickerType.values()) {

            // The ordinal lookup relies on stickerCategoryIds listing one icon per type in
            // declaration order.
            stickerCategoryDataList.add(new StickerAdapterData(
                    stickerCategoryBitmaps.get(type.ordinal()),
                    type.getStickerCategoryName(),
                    type));
        }
    }

    public List<StickerAdapterData> getCategoryStickersDataList(Context context) {
        // Built on the first call and again whenever the held list is empty; otherwise the same
        // list object is returned each time.
        if(stickerCategoryDataList == null || stickerCategoryDataList.isEmpty()) {
            createStickerCategoryDataList(context);
        }
        return stickerCategoryDataList;
    }

    public List<StickerAdapterData> getSmallSizeContentStickerDataList(Context context, StickerType stickerType) {

        List<StickerAdapterData> retDataList = new ArrayList<>();

        // With three configured NORMAL stickers, size is 3 and the entries carry indexes 0 to 2,
        // each paired with the bitmap at that position.
        int size = stickerContentIds.get(stickerType.ordinal()).size();
        List<Bitmap> bitmaps = getSmallSizeContentStickers(context, stickerType);

        for (int i = 0; i < size; i++) {
            retDataList.add(new StickerAdapterData(bitmaps.get(i), "", stickerType, i));
        }
        return retDataList;
    }

    private List<Bitmap> getSmallSizeContentStickers(Context context, StickerType stickerType) {

        if (stickerContentBitmaps == null) {
            createStickerContentBitmaps();
        }

        List<Bitmap> bitmaps = stickerContentBitmaps.get(stickerType.ordinal());

        // An empty inner list means this type has not been decoded yet. The bitmaps are appended
        // once, and later calls return this same list object.
        if (bitmaps.size() == 0) {
            bitmaps.addAll(createContentStickers(context, stickerType));
        }
        return bitmaps;
    }

    /** The drawable of the sticker at this position of its type's list. */
    public int getContentStickerId(StickerType stickerType, int position) {
        return stickerContentIds.get(stickerType.ordinal()).get(position);
    }

    public Bitmap getNormalSizeContentSticker(Context context, StickerType stickerType, int id) {
        // id is a position in the type's list, not a resource id. For example, NORMAL with id 2
        // uses the key "NormalNORMAL2" and decodes the third configured drawable at a requested
        // 128x128.
        String index = "Normal" + stickerType.name() + id;

        if (BitmapCache.getBitmapCache().isBitmapExist(index)) {
            return BitmapCache.getBitmapCache().getBitmap(index);
        }

        Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromResourceId(context,
                stickerContentIds.get(stickerType.ordinal()).get(id), 128, 128);

        // Later calls with the same type and position return the cached bitmap without decoding
        // again.
        BitmapCache.getBitmapCache().addBitmap(index, bitmap);
        return bitmap;
    }

    private List<Bitmap> createCategoryStickers(Context context) {

        List<Bitmap> bitmaps = new ArrayList<>();
        for (Integer resid : stickerCategoryIds) {
            // Icons come out in stickerCategoryIds order, which is the StickerType order.
            bitmaps.add(BitmapUtils.decodeSampledBitmapFromResourceId(context, resid, 48, 48));
        }
        return bitmaps;
    }

    private List<Bitmap> createContentStickers(Context context, StickerType stickerType) {
        List<Bitmap> bitmaps = new ArrayList<>();

        int size = stickerContentIds.get(stickerType.ordinal()).size();
        for (int i = 0; i < size; i++) {
            bitmaps.add(createSmallSizeContentSticker(context, stickerType, i));
        }
        return bitmaps;
    }

    private Bitmap createSmallSizeContentSticker(Context context, StickerType stickerType, int id) {

        // The "Small" prefix, as in "SmallNORMAL0", keeps 48x48 decodes apart from the 128x128
        // ones stored under "Normal" keys.
        String index = "Small" + stickerType.name() + id;

        if (BitmapCache.getBitmapCache().isBitmapExist(index)) {
            return BitmapCache.getBitmapCache().getBitmap(index);
        }
        Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromResourceId(context,
                stickerContentIds.get(stickerType.ordinal()).get(id), 48, 48);
        BitmapCache.getBitmapCache().addBitmap(index, bitmap);
        return bitmap;
    }

    private List<Integer> createAccessoryStickerIdList() {

        List<Integer> stickerIds = new ArrayList<>();
        return stickerIds;
    }

    private List<Integer> createGlassesStickerIdList() {

        List<Integer> stickerIds = new ArrayList<>();
        return stickerIds;
    }

    private List<Integer> createNoseStickerIdList() {

        List<Integer> stickerIds = new ArrayList<>();
        return stickerIds;
    }

    private List<Integer> createBeardStickerIdList() {

        List<Integer> stickerIds = new ArrayList<>();
        return stickerIds;
    }

    private List<Integer> createMouthStickerIdList() {

        List<Integer> stickerIds = new ArrayList<>();
        return stickerIds;
    }

    public void clear() {
        // Only this instance's lists are emptied and the instance is dropped; bitmaps held in
        // BitmapCache stay there.
        recycleStickerContentBitmaps();
        recycleStickerCategoryBitmaps();
        instance = null;
    }

    private void recycleStickerCategoryBitmaps() {
        // the list is only created lazily
        if (stickerCategoryBitmaps != null) {
            stickerCategoryBitmaps.clear();
        }
    }

    private void recycleStickerContentBitmaps() {
        // the list is only created lazily
        if (stickerContentBitmaps != null) {
            stickerContentBitmaps.clear();
        }
    }
}
