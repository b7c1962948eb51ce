/*
 * Shows a photo that the user pans and pinch-zooms behind a fixed crop rectangle. The photo can
 * also be turned with an animated rotation, and a paint layer, a sticker layer and a crop-bounds
 * overlay are drawn on top of it. Touches go to the gesture detector, the sticker group or the
 * paint view, depending on editorType. Gesture callbacks come back as onActionMove and
 * onActionScale, which move or scale the photo bounds and then push them back so the photo still
 * covers cropRect. setCropRects runs on a size change or a crop type change; it computes cropRect,
 * fits the photo and rebuilds cropBoundsView, so drawing and the overlay setters need it to have
 * run. The crop methods redraw the photo into a bitmap of cropRect's size that they all share.
 */
package lib.image.crop;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import lib.image.processing.paint.PaintManager;
import lib.image.processing.paint.PaintView;
import lib.image.processing.sticker.StickerViewGroup;

public class CropView extends View implements CropViewGestureDetector.CropViewGestureDetectorListener {

    private static final String TAG = CropView.class.getSimpleName();

    /**
     * Selects which layer receives touches; NONE, CROP and FILTER are routed alike, to the pan and
     * zoom gestures.
     */
    public enum EditorType {
        NONE,

        CROP,

        FILTER,

        STICKER,

        PAINT,
    }

    /**
     * Upper limit for the cumulative scaleFactor; setImageScale trims any pinch step that would
     * pass it.
     */
    private static final int MAX_SCALE_FACTOR = 3;

    private int width;
    private int height;

    /**
     * Product of every accepted pinch step, starting at 1; the crop output sizes divide the
     * photo's shorter side by it.
     */
    private float scaleFactor = 1f;

    /**
     * Always wraps the bitmap given to setImageBitmap, so cropOriginalImage can draw it
     * unfiltered; photoDrawable may wrap a filtered bitmap instead.
     */
    private BitmapDrawable originalPhotoDrawable;
    private BitmapDrawable photoDrawable;

    private Bitmap originalBitmap;
    /**
     * cropBitmap and saveCanvas are a render target shared by the three crop methods, recreated
     * only when cropRect's size changes or the bitmap was recycled.
     */
    private Bitmap cropBitmap;
    private Rect cropRect;

    private CropType cropType = CropType.SQUARE;

    private CropBoundsView cropBoundsView;

    private CropViewGestureDetector cropViewGestureDetector;

    private Canvas saveCanvas;

    /**
     * degrees is the target rotation, set at once by setImageRotate and used for crop output;
     * animatedDegrees follows the animation and is used for drawing and for mapping drags.
     */
    private float degrees;
    private float animatedDegrees;
    private float density;
    private EditorType editorType;

    private StickerViewGroup stickerViewGroup;
    private PaintView paintView;
    /**
     * False until setGestureEnable(true), so pan and zoom stay off by default in NONE, CROP and
     * FILTER modes.
     */
    private boolean gestureEnable;

    public CropView(Context context) {
        super(context);
        init();
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Starts in CROP mode; the sticker group and the paint view are created and opened once here.
     */
    private void init() {
        editorType = EditorType.CROP;
        density = getResources().getDisplayMetrics().density;
        cropViewGestureDetector = new CropViewGestureDetector(getContext(), this);
        stickerViewGroup = new StickerViewGroup(getContext(), this);
        stickerViewGroup.openEditor();
        paintView = new PaintView(getContext(), this, null);
        paintView.openEditor();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stays false when gestures are disabled, so in those modes the view does not consume the
        // touch.
        boolean handle = false;
        switch (editorType) {
            case NONE:

                if (gestureEnable && cropViewGestureDetector.onTouchEvent(event)) {
                    handle = true;
                }

                break;
            case CROP:
            case FILTER:

                if (gestureEnable && cropViewGestureDetector.onTouchEvent(event)) {
                    handle = true;
                }

                break;
            case STICKER:
                handle = stickerViewGroup.onTouchEvent(event);
                break;
            case PAINT:
                handle = paintView.onTouchEvent(event);
                break;
        }

        return handle;
    }

    /**
     * Each switch away from STICKER calls resetIndex on the sticker group; switching into STICKER
     * does not.
     */
    public void setCropViewEnable() {
        editorType = EditorType.CROP;
        stickerViewGroup.resetIndex();
    }

    public void setStickerViewEnable() {
        editorType = EditorType.STICKER;
    }

    public void setNoneViewEnable() {
        editorType = EditorType.NONE;
        stickerViewGroup.resetIndex();
    }

    public void setPaintViewEnable() {
        editorType = EditorType.PAINT;
        stickerViewGroup.resetIndex();

        // cropRect is null until setCropRects has run, so the paint view only gets the photo once
        // the layout is known.
        if (cropRect != null) {
            paintView.setPhotoBitmap(photoDrawable);
        }
    }

    /**
     * Every size change recomputes cropRect and replaces the photo bounds with the fitted ones,
     * dropping any pan or zoom, while scaleFactor keeps its value.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.width = w;
        this.height = h;

        setCropRects();
    }

    public void setCropTyp(CropType cropType) {
        this.cropType = cropType;
        // Before the first layout, width and height are 0, so the type is only stored and is
        // applied by the next onSizeChanged.
        if (width > 0 && height > 0) {

            setCropRects();

            invalidate();
        }
    }

    /**
     * At density 2 on 1080x1920, padding is 32, the bar height is 172 and cropSize is 1016. A
     * SQUARE rect is (32,452,1048,1468) and is centered vertically. Only NONE and SQUARE
     * assign cropRect here.
     */
    private void setCropRects() {
        // 16 dp side padding and 86 dp bar height in pixels; cropSize becomes the shorter view
        // side minus both paddings.
        int padding = (int) (16 * density);
        int cropViewHeight = (int) (86 * density);


        int cropSize = Math.min(width, height);
        int h = height;


        cropSize -= padding * 2;
        h -= cropViewHeight * 2;

        if (cropType == CropType.SQUARE) {
            cropRect = new Rect(padding, (int) (height - cropSize) / 2,  padding + cropSize, (height + cropSize) / 2);
        } else if (cropType == CropType.NONE) {
            // NONE needs photoDrawable to be set. The photo width is fitted to cropSize: a
            // 2000x3000 bitmap gives radio ≈1.97 and inHeight 1524. That fits under 1576, so the
            // rect is (32,198,1048,1722).
            float radio = ((1.0f * photoDrawable.getBitmap().getWidth()) / (1.0f * cropSize));
            int inHeight = (int) (photoDrawable.getBitmap().getHeight() / radio);

            int t = (height - inHeight) / 2;

            // The photo is refitted when it is taller than h, the height between both bars. A
            // 1000x3000 bitmap gives inHeight 3048, which is refitted to 1576 high and about 525
            // wide, centered at l≈277.
            if (inHeight > h) {
                radio = (1.0f * inHeight) / (h * 1.0f);

                int h_ = (int) (inHeight / radio);
                int t_ = (height - h_) / 2;

                int w_ = (int) (cropSize / radio);

                int l = (width - w_) / 2;

                cropRect = new Rect(l, (height - h_) / 2, l + w_, h_ + t_);
            } else {
                cropRect = new Rect(padding, (height - inHeight) / 2, cropSize + padding, inHeight + t);
            }
        }

        // For crop types that setCropRects does not handle, this passes on the previous cropRect.
        paintView.setCropRect(cropRect);

        // Resets the photo to its natural size centered on the view, then scales it about its
        // center to fit cropRect. A 2000x3000 bitmap on 1080x1920 starts at (-460,-540,1540,2460).
        // Against the square rect the ratios are 508/1000 and 508/1500, so it is scaled by 0.508
        // to 1016x1524, and its left and right edges meet the crop's.
        if (photoDrawable != null) {
            photoDrawable.setBounds(0, 0, photoDrawable.getBitmap().getWidth(), photoDrawable.getBitmap().getHeight());
            Rect rectF = photoDrawable.copyBounds();
            rectF.offset(width / 2 - photoDrawable.getBounds().centerX(),
                    height / 2 - photoDrawable.getBounds().centerY());
            scaleUpToContainRectBounds(rectF, cropRect);
            photoDrawable.setBounds(rectF);
        }

        // Replaced on every call; onDraw and the overlay setters use this instance.
        cropBoundsView = new CropBoundsView(getContext(), this, width, height, cropRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the photo is drawn under the rotation. The paint view gets the same angle and pivot
        // through rotate, while the paint, crop overlay and stickers are then drawn in that order
        // on top.
        canvas.save();
        canvas.rotate(animatedDegrees, getWidth() / 2, getHeight() / 2);
        if (photoDrawable != null) {
            photoDrawable.draw(canvas);
        }
        canvas.restore();
        paintView.rotate(animatedDegrees, getWidth() / 2, getHeight() / 2);
        drawBlurPaint(canvas);

        cropBoundsView.draw(canvas);

        drawStickerViewGroup(canvas);

    }

    /**
     * Draws the paint layer between the photo and the crop overlay; save and restore keep canvas
     * changes made by the paint view from reaching later layers.
     */
    private void drawBlurPaint(Canvas canvas) {
        if (paintView == null) {
            return;
        }

        canvas.save();
        paintView.draw(canvas);
        canvas.restore();
    }

    public void setPaintSize(PaintManager.PaintSize paintSize) {
        if (paintView == null) {
            return;
        }

        paintView.setPaintSize(paintSize);
    }

    public void setPaintStyle(PaintManager.PaintStyle paintStyle) {
        if (paintView == null) {
            return;
        }

        paintView.setPaintStyle(paintStyle);
    }

    public void addStickerBitmap(int resId) {
        stickerViewGroup.addStickerBitmap(resId);
    }

    private void drawStickerViewGroup(Canvas canvas) {
        if (stickerViewGroup == null) {
            return;
        }

        stickerViewGroup.draw(canvas);
    }

    /**
     * Moves the photo by a screen drag, then pushes it back if the move uncovered part of
     * cropRect.
     */
    public void setImageTranslate(final int x, final int y) {
        Rect photoBounds = photoDrawable.copyBounds();

        double radians = Math.toRadians(-animatedDegrees);

        // rotate the move vector into the photo's rotated frame
        int xx = (int) (x * Math.cos(radians) - y * Math.sin(radians));
        // At 90 degrees a drag of (100,0) becomes (0,-100): the photo moves up in its own frame,
        // which shows as rightward on screen.
        int yy = (int) (x * Math.sin(radians) + y * Math.cos(radians));
        photoBounds.offset(xx, yy);

        final Rect cropBounds = cropRect;
        if (!photoBounds.contains(cropBounds)) {
            offsetPhotoBoundsToContainRectBounds(photoBounds, cropBounds);
        }

        photoDrawable.setBounds(photoBounds);

        invalidate();
    }

    /**
     * Applies one pinch step about the focus point and caps the total at MAX_SCALE_FACTOR. With
     * scaleFactor 2.5 and a step of 1.5, the product 3.75 is too large, so the step becomes 3/2.5
     * = 1.2.
     */
    public void setImageScale(final float scaleFactor, final float focusX, final float focusY) {
        final float allowScaleFactor1,allowScaleFactor2;
        if ((allowScaleFactor1 = this.scaleFactor * scaleFactor) > MAX_SCALE_FACTOR) {
            allowScaleFactor2 = MAX_SCALE_FACTOR / this.scaleFactor;
        } else {
            allowScaleFactor2 = scaleFactor;
        }

        RectF rectF = new RectF(photoDrawable.copyBounds());

        Matrix matrix = new Matrix();
        matrix.postScale(allowScaleFactor2, allowScaleFactor2, focusX, focusY);
        matrix.mapRect(rectF);

        final Rect photoBounds = new Rect();
        rectF.round(photoBounds);

        // Holds the bounds to apply in the end; it starts as a copy of the scaled photo bounds.
        Rect cropBounds = new Rect(photoBounds);

        Rect cropRect = this.cropRect;
        // A shrinking step is dropped whole, scaleFactor included, once the scaled photo would
        // reach cropRect on both sides of one axis or on three edges; growing steps always go on.
        if (isReachBounds(photoBounds, cropRect) && allowScaleFactor2 < 1) {
            return;
        }

        // First shift the photo so its edges cover cropRect; if it is still too small, also scale
        // it about its own center.
        if (!photoBounds.contains(cropRect)) {
            offsetPhotoBoundsToContainRectBounds(photoBounds, cropRect);
            cropBounds.set(photoBounds);
        }

        if (!photoBounds.contains(cropRect)) {
            scaleUpToContainRectBounds(photoBounds, cropRect);
            cropBounds.set(photoBounds);
        }

        photoDrawable.setBounds(cropBounds);

        // Recorded only after the bounds are applied; the early return above leaves it unchanged.
        this.scaleFactor *= allowScaleFactor2;

        invalidate();
    }

    /**
     * Scales photoBounds in place about its center by the larger of the left-edge and top-edge
     * ratios, so the photo's left or top edge meets cropRect's. When both rects share a center,
     * this makes every edge reach the crop. A ratio below 1 shrinks the photo, as in the initial
     * fit.
     */
    private Rect scaleUpToContainRectBounds(Rect photoBounds, Rect cropBounds) {
        float maxScale = Math.max(((photoBounds.centerX() - (cropBounds.left * 1.f)) / (photoBounds.centerX() - photoBounds.left)),
                ((photoBounds.centerY() - (cropBounds.top * 1.f)) / (photoBounds.centerY() - photoBounds.top)));

        Matrix matrix = new Matrix();
        matrix.setScale(maxScale, maxScale, photoBounds.centerX(), photoBounds.centerY());
        RectF rectF = new RectF(photoBounds);
        matrix.mapRect(rectF);
        rectF.round(photoBounds);

        return photoBounds;
    }

    /**
     * Snaps the photo edges that lie at or inside cropRect onto the crop edges. Photo
     * (50,0,1066,1524) against (32,452,1048,1468) moves left to 32, giving (32,0,1048,1524). When
     * the photo is narrower than the crop, the right-edge step runs last, so the right edges end
     * up aligned.
     */
    private Rect offsetPhotoBoundsToContainRectBounds(Rect photoBounds, Rect cropBounds) {
        if(photoBounds.left - cropBounds.left >= 0) {
            photoBounds.offsetTo(cropBounds.left, photoBounds.top);
        }
        if(photoBounds.top - cropBounds.top >= 0) {
            photoBounds.offsetTo(photoBounds.left, cropBounds.top);
        }
        if(photoBounds.right - cropBounds.right <= 0) {
            photoBounds.offset(cropBounds.right - photoBounds.right, 0);
        }
        if(photoBounds.bottom - cropBounds.bottom <= 0) {
            photoBounds.offset(0, cropBounds.bottom - photoBounds.bottom);
        }

        return photoBounds;
    }

    private boolean isReachBounds(Rect reachBounds, Rect cropBounds) {
        return isFourReachBounds(reachBounds, cropBounds) || isLeftRightReachBounds(reachBounds, cropBounds)
                || isTopBottomReachBounds(reachBounds, cropBounds);
    }

    /**
     * Counts the photo edges that are at or inside the matching crop edge, from 0 to 4.
     */
    private int getReachBounds(Rect reachBounds, Rect cropBounds) {
        int count = 0;
        if(reachBounds.left - cropBounds.left >= 0) {
            count++;
        }
        if(reachBounds.top - cropBounds.top >= 0) {
            count++;
        }
        if(reachBounds.right - cropBounds.right <= 0) {
            count++;
        }
        if(reachBounds.bottom - cropBounds.bottom <= 0) {
            count++;
        }

        return count;
    }

    private boolean isFourReachBounds(Rect reachBounds, Rect cropBounds) {
        // True at three or more of the four edges.
        return getReachBounds(reachBounds, cropBounds) >= 3;
    }

    private boolean isLeftRightReachBounds(Rect reachBounds, Rect cropBounds) {
        return reachBounds.left - cropBounds.left >= 0 && reachBounds.right - cropBounds.right <= 0;
    }

    private boolean isTopBottomReachBounds(Rect reachBounds, Rect cropBounds) {
        return reachBounds.top - cropBounds.top >= 0 && reachBounds.bottom - cropBounds.bottom <= 0;
    }

    /**
     * Animates animatedDegrees from the previous target to the new one and redraws each frame,
     * while degrees jumps to the target at once. A call made mid-animation therefore starts from
     * the old target, not from the angle on screen.
     */
    public void setImageRotate(float targetDegrees) {
        ValueAnimator animator = ValueAnimator.ofFloat(degrees, targetDegrees);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                CropView.this.animatedDegrees = (float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });

        animator.start();

        degrees = targetDegrees;
    }

    /**
     * cropBitmap is made at cropRect's size and reused until recycled or resized. With scaled false the
     * caller gets this shared bitmap, and the next crop overwrites it.
     */
    public Bitmap cropImage(boolean scaled) {
        int size = Math.min(photoDrawable.getBitmap().getWidth(), photoDrawable.getBitmap().getHeight());

        if (cropBitmap == null || cropBitmap.isRecycled()
                || cropBitmap.getWidth() != cropRect.width() || cropBitmap.getHeight() != cropRect.height()) {
            cropBitmap = Bitmap.createBitmap(cropRect.width(), cropRect.height(), Bitmap.Config.ARGB_8888);
            saveCanvas = new Canvas(cropBitmap);
        }

        // Clears the reused bitmap, which still holds the previous crop.
        saveCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        saveCanvas.save();
        // Moves cropRect's top-left to the bitmap origin and rotates about the view center by the
        // target angle, so the output matches the screen once the rotation animation has finished.
        saveCanvas.translate(-cropRect.left, -cropRect.top);
        saveCanvas.rotate(degrees, getWidth() / 2, getHeight() / 2);
        photoDrawable.draw(saveCanvas);

        saveCanvas.restore();

        if (scaled) {
            return Bitmap.createScaledBitmap(cropBitmap, cropRect.width(), cropRect.height(), false);
        } else {
            return cropBitmap;
        }
    }

    /**
     * The crop as on screen, photo (or paint result) and stickers, scaled so that its longer side
     * is size pixels; a square crop gives size x size.
     */
    public Bitmap cropFixedSizeSquareImage(int size) {
        if (cropBitmap == null || cropBitmap.isRecycled()
                || cropBitmap.getWidth() != cropRect.width() || cropBitmap.getHeight() != cropRect.height()) {
            cropBitmap = Bitmap.createBitmap(cropRect.width(), cropRect.height(), Bitmap.Config.ARGB_8888);
            saveCanvas = new Canvas(cropBitmap);
        }
        Log.d("crop", "cropFixedSizeSquareImage cropRect = " + cropRect);
        saveCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        saveCanvas.save();
        saveCanvas.translate(-cropRect.left, -cropRect.top);
        saveCanvas.rotate(degrees, getWidth() / 2, getHeight() / 2);


        // When the paint view holds a mixing bitmap, it is drawn in the photo's place, stretched
        // to the photo's current bounds.
        if (paintView.getMixingBitmap() != null && !paintView.getMixingBitmap().isRecycled()) {
            BitmapDrawable drawable = new BitmapDrawable(paintView.getMixingBitmap());
            drawable.setBounds(photoDrawable.getBounds());
            drawable.draw(saveCanvas);
        } else {

            photoDrawable.draw(saveCanvas);
        }

        // 绘制贴纸: unrotated, as onDraw shows them
        saveCanvas.rotate(-degrees, getWidth() / 2, getHeight() / 2);
        stickerViewGroup.resetIndex();
        drawStickerViewGroup(saveCanvas);
        saveCanvas.restore();

        // With size 600 and a 1016x1524 crop, scale is 600/1524 ≈ 0.394, giving a 400x600 result.
        float scale = (float) size / Math.max(cropRect.width(), cropRect.height());
        return Bitmap.createScaledBitmap(cropBitmap, Math.round(cropRect.width() * scale), Math.round(cropRect.height() * scale), false);
    }

    /**
     * Like cropImage, but draws originalPhotoDrawable, the unfiltered photo, at the current photo
     * bounds, or the paint mixing bitmap when present, with no stickers. With scaled true the
     * result is squared to size, whatever cropRect's shape: a 2000x3000 photo at scaleFactor 2
     * gives 1000x1000.
     */
    public Bitmap cropOriginalImage(boolean scaled) {
        int size = (int) (Math.min(photoDrawable.getBitmap().getWidth(), photoDrawable.getBitmap().getHeight())
                / scaleFactor);

        if (cropBitmap == null || cropBitmap.isRecycled()
                || cropBitmap.getWidth() != cropRect.width() || cropBitmap.getHeight() != cropRect.height()) {
            cropBitmap = Bitmap.createBitmap(cropRect.width(), cropRect.height(), Bitmap.Config.ARGB_8888);
            saveCanvas = new Canvas(cropBitmap);
        }

        saveCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        saveCanvas.save();
        saveCanvas.translate(-cropRect.left, -cropRect.top);
        saveCanvas.rotate(degrees, getWidth() / 2, getHeight() / 2);


        if (paintView.getMixingBitmap() != null && !paintView.getMixingBitmap().isRecycled()) {
            BitmapDrawable drawable = new BitmapDrawable(paintView.getMixingBitmap());
            drawable.setBounds(photoDrawable.getBounds());
            drawable.draw(saveCanvas);
        } else {
            // Bounds are copied each time because pan and zoom only ever move photoDrawable.
            originalPhotoDrawable.setBounds(photoDrawable.getBounds());

            originalPhotoDrawable.draw(saveCanvas);
        }

        saveCanvas.restore();

        if (scaled) {
            return Bitmap.createScaledBitmap(cropBitmap, size, size, false);
        } else {
            return cropBitmap;
        }
    }

    /**
     * Both getters return the same value, the shorter bitmap side divided by scaleFactor: 2000/2 =
     * 1000 for a 2000x3000 photo zoomed twice.
     */
    public int getCropPhotoRealWidth() {
        int originalSize = Math.min(photoDrawable.getBitmap().getWidth(), photoDrawable.getBitmap().getHeight());

        return (int) (originalSize / scaleFactor);
    }

    public int getCropPhotoRealHeight() {
        int originalSize = Math.min(photoDrawable.getBitmap().getWidth(), photoDrawable.getBitmap().getHeight());

        return (int) (originalSize / scaleFactor);
    }

    /**
     * Replaces the photo while keeping its on-screen bounds; on the first call the drawable keeps
     * empty default bounds until setCropRects fits it. The bitmap also becomes originalBitmap,
     * which setFilterOriginalImageBitmap and cropOriginalImage go back to.
     */
    public void setImageBitmap(Bitmap bitmap) {
        boolean firstInit = photoDrawable == null;
        Rect rect = null;
        if (!firstInit) {
            rect = photoDrawable.copyBounds();
        }

        originalBitmap = bitmap;
        originalPhotoDrawable = new BitmapDrawable(getResources(), originalBitmap);


        photoDrawable = new BitmapDrawable(getResources(), originalBitmap);
        photoDrawable.setAntiAlias(true);

        if (!firstInit) {
            photoDrawable.setBounds(rect);
        }

        // The paint view only gets the new drawable when it already has a mixing bitmap;
        // setFilterImageBitmap passes it on every time.
        if (paintView.getMixingBitmap() != null) {
            paintView.setPhotoBitmap(photoDrawable);
        }

        invalidate();
    }

    /**
     * Drops any filter by wrapping originalBitmap again at the same bounds.
     */
    public void setFilterOriginalImageBitmap() {
        boolean firstInit = photoDrawable == null;
        Rect rect = null;
        if (!firstInit) {
            rect = photoDrawable.copyBounds();
        }

        photoDrawable = new BitmapDrawable(getResources(), originalBitmap);
        photoDrawable.setAntiAlias(true);

        if (!firstInit) {
            photoDrawable.setBounds(rect);
        }

        if (paintView.getMixingBitmap() != null) {
            paintView.setPhotoBitmap(photoDrawable);
        }

        invalidate();
    }

    /**
     * Shows a filtered bitmap without touching originalBitmap, so the unfiltered photo can still
     * be restored.
     */
    public void setFilterImageBitmap(Bitmap bitmap) {
        boolean firstInit = photoDrawable == null;
        Rect rect = null;
        if (!firstInit) {
            rect = photoDrawable.copyBounds();
        }

        photoDrawable = new BitmapDrawable(getResources(), bitmap);
        photoDrawable.setAntiAlias(true);

        if (!firstInit) {
            photoDrawable.setBounds(rect);
        }

        paintView.setPhotoBitmap(photoDrawable);

        invalidate();
    }

    @Override
    public void onActionMove(float distanceX, float distanceY) {

        // GestureDetector reports distance as previous minus current position, so it is negated to
        // move the photo with the finger.
        setImageTranslate((int) (-distanceX), (int) (-distanceY));

    }

    @Override
    public void onActionScale(float scaleFactor, float focusX, float focusY) {
        setImageScale(scaleFactor, focusX, focusY);
    }

    @Override
    public void onActionScaleEnd() {

    }

    /**
     * The overlay setters need setCropRects to have run, because cropBoundsView is created there.
     */
    public void setLineVisible(boolean visible) {
        cropBoundsView.setIsShowLines(visible);
    }

    public void setDarkFilterEnable(boolean enable) {
        cropBoundsView.setShowDarkFilter(enable);
    }

    public void setGestureEnable(boolean enable) {
        gestureEnable = enable;
    }

    public static enum CropType {
        NONE,

        SQUARE,

        HORIZONTAL_RECTANGLE,

        VERTICAL_RECTANGLE,
    }
}
