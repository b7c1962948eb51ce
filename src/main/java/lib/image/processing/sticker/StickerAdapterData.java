/*
 * Holds one sticker-list item built either from a drawable resource id or from a bitmap, together
 * with its label, type and index. There are no setters, so every field keeps the value it was
 * built with.
 */
package lib.image.processing.sticker;

import android.graphics.Bitmap;

/**
 * One sticker-list item: a drawable id or a decoded bitmap, a label, its type and its index within
 * that type.
 */
public class StickerAdapterData {
    /**
     * Stays 0 for items built from a bitmap, just as bitmap stays null for items built from an id,
     * so a reader checks which of the two is set.
     */
    private int imageResource;
    private Bitmap bitmap;
    private String name;
    private StickerManager.StickerType stickerType;
    private int position;

    public StickerAdapterData(int imageResource, String name, StickerManager.StickerType stickerType, int position) {
        this.imageResource = imageResource;
        this.name = name;
        this.stickerType = stickerType;
        this.position = position;
    }

    public StickerAdapterData(Bitmap bitmap, String name, StickerManager.StickerType stickerType) {
        // Without a position the item gets index 0.
        this(bitmap, name, stickerType, 0);
    }

    public StickerAdapterData(Bitmap bitmap, String name, StickerManager.StickerType stickerType, int position) {
        this.bitmap = bitmap;
        this.name = name;
        this.stickerType = stickerType;
        this.position = position;
    }

    public int getImageResource() {
        return imageResource;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public StickerManager.StickerType getStickerType() {
        return stickerType;
    }

    public int getPosition() {
        return position;
    }
}
