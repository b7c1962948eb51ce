/*
 * Models one sticker placed on an image: a drawable whose bounds give its unrotated position and
 * size, plus a rotation and a scale factor, both applied about the bounds' center. Drawing and hit
 * areas use the same rotate-and-scale transform. That keeps the outline, the delete button at the
 * top-left corner and the drag button at the bottom-right corner on the sticker as it turns and
 * grows. offset moves only the bounds, while scale is clamped to 0.5–2.5. StickerViewData
 * snapshots resource id, bounds, rotation and scale so a sticker can be recreated or compared.
 */
package lib.image.processing.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.math.BigDecimal;

import lib.image.R;

public class StickerView {

    /**
     * The Rect is stored as given, not copied; copyStickerViewData passes it a fresh copy of the
     * bounds.
     */
    public static class StickerViewData {

        private int stickerResId;
        private Rect stickerViewRect;
        private float rotation;
        private float scaleFactor;

        public StickerViewData(int stickerResId, Rect stickerViewRect, float rotation, float scaleFactor) {
            this.stickerResId = stickerResId;
            this.stickerViewRect = stickerViewRect;
            this.rotation = rotation;
            this.scaleFactor = scaleFactor;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof StickerViewData)) return false;

            StickerViewData instance = (StickerViewData) o;

            if (this.stickerResId != instance.stickerResId) return false;
            // A BigDecimal built from a float holds its exact binary value, so this is exact
            // equality: values that differ in the last bit do not match. A NaN or infinite value
            // makes the constructor throw.
            if (!(new BigDecimal(this.rotation).equals(new BigDecimal(instance.rotation))))
                return false;
            if (!(new BigDecimal(this.scaleFactor).equals(new BigDecimal(instance.scaleFactor))))
                return false;
            if (!this.stickerViewRect.equals(instance.stickerViewRect)) return false;
            return true;
        }
    }

    private final static String TAG = StickerView.class.getSimpleName();

    /**
     * Limits applied by setScaleFactor.
     */
    private static final float SCALE_FACTOR_MAX = 2.5f;
    private static final float SCALE_FACTOR_MIN = 0.5f;

    private Context context;
    private BitmapDrawable stickerBitmapDrawable;
    private int stickerResId;
    private float rotation;
    /**
     * At 1.0 the sticker is drawn at its bounds' size.
     */
    private float scaleFactor = 1.0f;
    private float density;

    private Paint stickerRectBoundPaint;
    private BitmapDrawable deleteDrawable;
    private BitmapDrawable dragDrawable;
    /**
     * Gives the size of the delete and drag buttons, 24dp square. Only its width and height
     * matter, since every use moves a copy to a new position.
     */
    private Rect actionRect;

    public StickerView(Context context, int stickerResId) {
        this.context = context;
        this.stickerResId = stickerResId;
        init();
    }

    public StickerView(Context context, StickerViewData data) {
        this.context = context;
        // Runs before init so init can load the drawable for the stored resource id. Bounds are
        // skipped inside because the drawable does not exist yet.
        setStickerViewData(data);
        init();
        // Replaces the origin-based bounds set by init with the saved ones.
        stickerBitmapDrawable.setBounds(data.stickerViewRect);
    }

    private void init() {

        final float density = context.getResources().getDisplayMetrics().density;
        this.density = density;

        BitmapDrawable d = (BitmapDrawable) ContextCompat.getDrawable(context, stickerResId);
        Bitmap bitmap = d.getBitmap();
        // The sticker is 128dp wide, and its height keeps the bitmap's aspect ratio. At density 2,
        // a 200x100 bitmap gets bounds (0, 0, 256, 128).
        float scale = 128f * density;
        int pw = (int) scale, ph = (int) (scale * bitmap.getHeight() / bitmap.getWidth());
        Rect newBound = new Rect(0, 0, pw, ph);
        d.setBounds(newBound);

        // assign bitmapDrawable
        stickerBitmapDrawable = d;

        // set style for outer rect
        stickerRectBoundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        stickerRectBoundPaint.setColor(Color.WHITE);
        stickerRectBoundPaint.setStyle(Paint.Style.STROKE);
        stickerRectBoundPaint.setStrokeWidth(1.0f * density);

        // create delete button
        deleteDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.camera_stickers_close_btn);
        deleteDrawable.getPaint().setAntiAlias(true);
        // create drag button
        dragDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.camera_stickers_rotatingzoom_btn);
        dragDrawable.getPaint().setAntiAlias(true);
        // create action button pointer dimension
        actionRect = new Rect(0, 0, (int) (24 * density), (int) (24 * density));
    }

    public Rect getOriginalStickerRect() {
        return stickerBitmapDrawable.getBounds();
    }

    public Rect copyOriginalStickerRect() {
        // copyBounds gives a new Rect, so the result does not follow later offset calls.
        return stickerBitmapDrawable.copyBounds();
    }

    /**
     * Button areas in unrotated, unscaled coordinates, centered on a corner of the bounds.
     */
    public Rect getOriginalDragAreaRect() {
        // get sticker drawable bound
        Rect originalStickerRect = stickerBitmapDrawable.copyBounds();
        return getOriginalAreaRect(originalStickerRect.right, originalStickerRect.bottom);
    }

    public Rect getOriginalDeleteAreaRect() {
        // get sticker drawable bound
        Rect originalStickerRect = stickerBitmapDrawable.copyBounds();
        return getOriginalAreaRect(originalStickerRect.left, originalStickerRect.top);
    }

    public Path getRotateScaleStickerAreaPath() {

        // get sticker region
        RectF stickerRegion = new RectF(stickerBitmapDrawable.getBounds());
        float cx = stickerRegion.centerX();
        float cy = stickerRegion.centerY();

        Matrix m = new Matrix();
        // Scaling is uniform and shares the rotation's pivot, so the order of the two makes no
        // difference. drawStickerView's canvas transform therefore matches this matrix.
        m.setRotate(rotation, cx, cy);
        m.postScale(scaleFactor, scaleFactor, cx, cy);

        // Both branches produce the same rotated quadrilateral. On API 17 and above the rectangle
        // path is transformed directly; otherwise the four corners are mapped and joined
        // clockwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Path p = new Path();
            p.addRect(stickerRegion, Path.Direction.CW);
            p.transform(m);
            return p;
        } else {
            float[] boundPoints = new float[]{
                    stickerRegion.left, stickerRegion.top, // left top
                    stickerRegion.right, stickerRegion.top, // right top
                    stickerRegion.right, stickerRegion.bottom, // right bottom
                    stickerRegion.left, stickerRegion.bottom  // left bottom
            };
            m.mapPoints(boundPoints);

            Path p = new Path();
            p.moveTo(boundPoints[0], boundPoints[1]);
            for (int i = 1; i < 4; i++) {
                p.lineTo(boundPoints[2*i], boundPoints[2*i+1]);
            }
            p.close();
            return p;
        }
    }

    public Rect getRotateScaleStickerAreaRect() {
        // mapRect yields the axis-aligned box around the rotated, scaled rectangle. For example,
        // bounds (0, 0, 256, 128) at 90 degrees and scale 1 give (64, -64, 192, 192).
        RectF originalRect = new RectF(stickerBitmapDrawable.copyBounds());
        Matrix m = new Matrix();
        float cx = originalRect.centerX();
        float cy = originalRect.centerY();
        m.setRotate(rotation, cx, cy);
        m.postScale(scaleFactor, scaleFactor, cx, cy);
        m.mapRect(originalRect); // returns a boolean
        Rect calRect = new Rect();
        // round() moves each edge to the nearest integer.
        originalRect.round(calRect);
        return calRect;
    }

    public Rect getRotateScaleDragAreaRect() {
        // get sticker drawable bound
        Rect originalStickerRect = stickerBitmapDrawable.copyBounds();
        return getRotateScaleAreaRect(originalStickerRect.right, originalStickerRect.bottom);
    }

    public Rect getRotateScaleDeleteAreaRect() {
        // get sticker drawable bound
        Rect originalStickerRect = stickerBitmapDrawable.copyBounds();
        return getRotateScaleAreaRect(originalStickerRect.left, originalStickerRect.top);
    }

    public Rect getRotateScaleDeleteTouchAreaRect() {
        // get sticker drawable bound
        Rect originalStickerRect = stickerBitmapDrawable.copyBounds();
        Rect retRect = getRotateScaleAreaRect(originalStickerRect.left, originalStickerRect.top);
        // A negative inset grows the rect by 8dp on each side, so at density 2 a 48-pixel button
        // becomes an 80-pixel touch target.
        int s = (int)(-8*density);
        retRect.inset(s, s);
        return retRect;
    }
    public Rect getRotateScaleDragTouchAreaRect() {
        // get sticker drawable bound
        Rect originalStickerRect = stickerBitmapDrawable.copyBounds();
        Rect retRect = getRotateScaleAreaRect(originalStickerRect.right, originalStickerRect.bottom);
        int s = (int)(-8*density);
        retRect.inset(s, s);
        return retRect;
    }

    private Rect getOriginalAreaRect(int x, int y) {
        // calculate action area centered on (x, y)
        Rect areaRect = new Rect(actionRect);
        // offsetTo puts the top-left at (x, y); subtracting half the size then centers the area on
        // (x, y). A 48x48 area at (256, 128) becomes (232, 104, 280, 152).
        areaRect.offsetTo(x, y);
        areaRect.offset(-actionRect.width() / 2, -actionRect.height() / 2);
        return areaRect;
    }

    private Rect getRotateScaleAreaRect(int x, int y) {

        Rect stickerDrawableRect = stickerBitmapDrawable.copyBounds();

        // calculate action area centered on (x, y)
        Rect areaRect = new Rect(actionRect);
        areaRect.offsetTo(x, y);
        areaRect.offset(-actionRect.width() / 2, -actionRect.height() / 2);

        // convert areaRect to float
        RectF areaRectF = new RectF(areaRect);

        // calculate matrix
        Matrix rotateMatrix = new Matrix();
        // The pivot is the sticker's exact center, as in drawStickerView, so the button sits on
        // the drawn corner.
        float cx = stickerDrawableRect.exactCenterX();
        float cy = stickerDrawableRect.exactCenterY();

        rotateMatrix.setRotate(rotation, cx, cy);
        rotateMatrix.postScale(scaleFactor, scaleFactor, cx, cy);
        float[] actionPointsAfterRotate = new float[2];
        // Only the button's center is transformed, so the button stays upright and keeps its size
        // whatever the rotation and scale. With bounds (0, 0, 256, 128) at 90 degrees, the
        // bottom-right corner (256, 128) moves to (64, 192).
        rotateMatrix.mapPoints(actionPointsAfterRotate, new float[] {
                areaRectF.centerX(), areaRectF.centerY()
        });

        // The mapped point is truncated toward zero, then the rect extends half the button size
        // each way from it.
        int l = (int) actionPointsAfterRotate[0];
        int t = (int) actionPointsAfterRotate[1];
        int r = l+actionRect.width()/2;
        int b = t+actionRect.height()/2;
        l -= actionRect.width()/2;
        t -= actionRect.height()/2;
        return new Rect(l, t, r, b);
    }

    public void setRotation(float rotation) {
        // Java's % keeps the sign, so 370 becomes 10 and -370 becomes -10. Results lie strictly
        // between -360 and 360.
        this.rotation = rotation % 360f;
    }

    public float getRotation() {
        return rotation;
    }

    public float getScaleFactor() {
        return this.scaleFactor;
    }

    public void offset(int x, int y) {
        // get sticker drawable bound
        Rect originalStickerRect = stickerBitmapDrawable.copyBounds();
        // Rotation and scale pivot on the bounds' center, so moving the bounds moves the whole
        // transformed sticker without changing its angle or size.
        originalStickerRect.offset(x, y);
        stickerBitmapDrawable.setBounds(originalStickerRect);
    }

    public void draw(Canvas canvas) {
        drawStickerView(canvas);
    }

    public void drawDecorations(Canvas canvas) {
        // The outline is drawn first, so the two buttons are painted over it.
        drawStickerAreaBounds(canvas);
        drawDeleteView(canvas);
        drawDragView(canvas);
    }

    private void drawStickerView(Canvas canvas) {

        // get sticker drawable bound
        Rect stickerDrawableRect = stickerBitmapDrawable.copyBounds();

        // get sticker drawable rect center
        float cx = stickerDrawableRect.exactCenterX();
        float cy = stickerDrawableRect.exactCenterY();

        // save and restore keep this rotation and scale away from anything drawn on the canvas
        // afterwards, such as the decorations, which compute their own transform.
        canvas.save();

        // rotate and scale canvas
        canvas.rotate(rotation, cx, cy);
        canvas.scale(scaleFactor, scaleFactor, cx, cy);

        // draw sticker drawable
        stickerBitmapDrawable.draw(canvas);

        canvas.restore();
    }

    private void drawStickerAreaBounds(Canvas canvas) {

        Path p = getRotateScaleStickerAreaPath();
        canvas.drawPath(p, stickerRectBoundPaint);
    }

    private void drawDeleteView(Canvas canvas) {

        // Button bounds are recomputed on every draw, so the buttons follow the latest rotation,
        // scale and offset.
        deleteDrawable.setBounds(getRotateScaleDeleteAreaRect());
        deleteDrawable.draw(canvas);
    }

    private void drawDragView(Canvas canvas) {

        dragDrawable.setBounds(getRotateScaleDragAreaRect());
        dragDrawable.draw(canvas);
    }

    public void setScaleFactor(float svScaleFactor) {
        // Out-of-range values are clamped: 3.0 becomes 2.5 and 0.2 becomes 0.5.
        if (svScaleFactor > SCALE_FACTOR_MAX) {
            svScaleFactor = SCALE_FACTOR_MAX;
        } else if (svScaleFactor < SCALE_FACTOR_MIN) {
            svScaleFactor = SCALE_FACTOR_MIN;
        }
        scaleFactor = svScaleFactor;
    }

    public void setStickerViewData(StickerViewData data) {

        this.stickerResId = data.stickerResId;

        // Null only while the second constructor runs, before init has made the drawable.
        if (stickerBitmapDrawable != null) {
            stickerBitmapDrawable.setBounds(data.stickerViewRect);
        }

        this.rotation = data.rotation;
        this.scaleFactor = data.scaleFactor;
    }

    public StickerViewData copyStickerViewData() {
        // The copied bounds keep the snapshot unchanged when the sticker is later offset.
        return new StickerViewData(this.stickerResId, this.copyOriginalStickerRect(), this.rotation, this.scaleFactor);
    }

    public BitmapDrawable getStickerBitmapDrawable() {
        return this.stickerBitmapDrawable;
    }

    @Override
    public boolean equals(Object o) {

        if (!(o instanceof StickerView)) return false;

        StickerView sv = (StickerView) o;

        // Drawables are compared first with their own equals, then the same fields that
        // StickerViewData compares.
        if (!this.stickerBitmapDrawable.equals(sv.getStickerBitmapDrawable())) return false;

        if (this.stickerResId != sv.stickerResId) return false;
        if (!(new BigDecimal(this.rotation).equals(new BigDecimal(sv.rotation)))) return false;
        if (!(new BigDecimal(this.scaleFactor).equals(new BigDecimal(sv.scaleFactor)))) return false;
        if (!this.getOriginalStickerRect().equals(sv.getOriginalStickerRect())) return false;

        return true;
    }
}
