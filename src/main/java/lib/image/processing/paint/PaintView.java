/*
 * Keeps a blur-brush layer for a photo. Touches from the parent view reach it through the gesture
 * detector, are mapped into photo pixels and are recorded as PathEntity strokes. Each stroke is
 * drawn onto a sharp copy of the photo, and compose lays that sharp layer over a blurred copy
 * (shrunk and stretched back) into the mixing bitmap, which draw paints in the drawable's bounds.
 * The stroke list is the shared state: each finished stroke and each editor opening push a
 * PathEntitiesAction copy of it into the history, and executing one replaces the list and replays
 * every stroke through render. setPhotoBitmap has to run before any drawing, since render,
 * drawStroke and touch handling all need the layers it builds.
 */
package lib.image.processing.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import lib.image.action.Action;
import lib.image.action.ActionController;
import lib.image.processing.view.EditableView;
import lib.image.processing.view.GestureView;

/**
 * Blur brush over the parent's photo. The mixing bitmap is the photo at its own pixel size: a
 * blurred copy under a sharp layer, where blur strokes clear the sharp layer and eraser strokes
 * paint the photo back. It is drawn in the photo drawable's bounds, turned like the photo.
 */
public class PaintView implements EditableView, GestureView, PaintGestureDetector.PaintGestureDetectorListener {

    /**
     * One stroke in the photo bitmap's pixels.
     */
    public static class PathEntity {
        private final Path path;
        private final PaintManager.PaintStyle paintStyle;
        private final PaintManager.PaintSize paintSize;
        /**
         * Width in photo pixels, fixed when the stroke starts, so a replay on a photo of the same
         * size gives the same width whatever the view's scale is at that time.
         */
        private final float strokeWidth;

        PathEntity(Path path, PaintManager.PaintStyle paintStyle, PaintManager.PaintSize paintSize, float strokeWidth) {
            this.path = path;
            this.paintStyle = paintStyle;
            this.paintSize = paintSize;
            this.strokeWidth = strokeWidth;
        }
    }

    /**
     * Downscale factor for the blur: a 1000x800 photo is shrunk to 125x100 and stretched back to
     * 1000x800, which softens it.
     */
    private static final int BLUR_SAMPLE = 8;

    private Context context;
    private View parentView;
    private PaintGestureDetector paintGestureDetector;
    private ActionController paintActionController;

    private BitmapDrawable photoDrawable;
    private Bitmap blurBitmap;
    private Bitmap sharpBitmap;
    private Canvas sharpCanvas;
    private Bitmap mixingBitmap;
    private Canvas mixingCanvas;
    private Rect cropRect;
    private float degrees;
    private float pivotX;
    private float pivotY;

    private PaintManager.PaintStyle paintStyle = PaintManager.PaintStyle.BLUR;
    private PaintManager.PaintSize paintSize = PaintManager.PaintSize.TINY;
    private List<PathEntity> pathEntities = new ArrayList<>();
    /**
     * The stroke being dragged. It is null after a finger lift and after closeEditor, which makes
     * move and up do nothing.
     */
    private PathEntity currentEntity;
    private boolean gestureEnable;

    public PaintView(Context context, View parentView, ActionController.ActionChangeListener listener) {
        this.context = context;
        this.parentView = parentView;
        paintGestureDetector = new PaintGestureDetector(context, this);
        paintActionController = new ActionController(50, listener);
        // Seeds the history with the starting list, which is empty at this point.
        paintActionController.addAction(new PathEntitiesAction(pathEntities));
    }

    @Override
    public void openEditor() {
        // Drops entries from earlier sessions, so undo cannot step back past this opening.
        paintActionController.clearAllActions();
        // Entry 0 is the state at open; cancelEditor goes back to it.
        paintActionController.addAction(new PathEntitiesAction(pathEntities));
        gestureEnable = true;
    }

    @Override
    public void closeEditor() {
        // The strokes stay, but their history ends here; a stroke still being dragged is dropped,
        // not committed.
        paintActionController.clearAllActions();
        currentEntity = null;
        gestureEnable = false;
    }

    @Override
    public void cancelEditor() {
        // Entry 0 restores the list saved at open and re-renders. After closeEditor the history is
        // empty, so a second cancel only closes again.
        if (paintActionController.getSize() > 0) {
            paintActionController.executeAction(0);
        }
        closeEditor();
    }

    @Override
    public void undo() {
        paintActionController.undo();
    }

    @Override
    public void redo() {
        paintActionController.redo();
    }

    public void setPaintViewActionChangeListener(ActionController.ActionChangeListener listener) {
        paintActionController.setActionChangeListener(listener);
    }

    public List<PathEntity> getCurrentPathEntities() {
        // A copy, so strokes added later to the live list do not show up in what the caller keeps.
        return new ArrayList<>(pathEntities);
    }

    public void setPathEntities(List<PathEntity> entities) {
        // Copied so the caller's list and this view's list stay apart; render then rebuilds the
        // sharp layer from scratch with these strokes.
        pathEntities = new ArrayList<>(entities);
        render();
    }

    /**
     * Takes the photo the strokes apply to and replays them on it. Strokes are kept in the photo's
     * pixels, so a filtered photo of the same size keeps them in place.
     */
    public void setPhotoBitmap(BitmapDrawable drawable) {
        if (drawable == null || drawable.getBitmap() == null) {
            return;
        }
        photoDrawable = drawable;
        Bitmap photo = drawable.getBitmap();
        int w = photo.getWidth();
        int h = photo.getHeight();
        // photoDrawable already points at the new photo, so render below uses it; the old layers
        // are freed before layers of the new size are made.
        recycle();
        // Math.max keeps each side at least 1: a photo 5 pixels wide gives 5 / 8 = 0, which is
        // raised to 1.
        Bitmap small = Bitmap.createScaledBitmap(photo, Math.max(1, w / BLUR_SAMPLE), Math.max(1, h / BLUR_SAMPLE), true);
        // Stretched back to the full size so the blurred copy lines up pixel for pixel with the
        // sharp and mixing layers.
        blurBitmap = Bitmap.createScaledBitmap(small, w, h, true);
        sharpBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        sharpCanvas = new Canvas(sharpBitmap);
        mixingBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mixingCanvas = new Canvas(mixingBitmap);
        render();
    }

    public Bitmap getMixingBitmap() {
        return mixingBitmap;
    }

    public void setCropRect(Rect cropRect) {
        this.cropRect = cropRect;
    }

    public void rotate(float degrees, float px, float py) {
        // Only stored here; draw and toPhotoPoint apply it, and nothing is redrawn by this call.
        this.degrees = degrees;
        this.pivotX = px;
        this.pivotY = py;
    }

    public void setPaintSize(PaintManager.PaintSize paintSize) {
        this.paintSize = paintSize;
    }

    public PaintManager.PaintSize getPaintSize() {
        return paintSize;
    }

    public void setPaintStyle(PaintManager.PaintStyle paintStyle) {
        this.paintStyle = paintStyle;
    }

    public PaintManager.PaintStyle getPaintStyle() {
        return paintStyle;
    }

    /**
     * Shown only inside the crop rect, when there is one.
     */
    @Override
    public void draw(Canvas canvas) {
        if (mixingBitmap == null || mixingBitmap.isRecycled() || photoDrawable == null) {
            return;
        }
        canvas.save();
        if (cropRect != null) {
            canvas.clipRect(cropRect);
        }
        // The clip is set before the turn, so the crop rect stays in the unturned coordinates of
        // the parent while the bitmap turns about the pivot.
        canvas.rotate(degrees, pivotX, pivotY);
        canvas.drawBitmap(mixingBitmap, null, photoDrawable.getBounds(), null);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // False whenever the editor is closed or no layers exist yet, so no stroke can start then.
        return gestureEnable && mixingBitmap != null && paintGestureDetector.onTouchEvent(event);
    }

    @Override
    public void onPaintActionDown(float x, float y) {
        float[] p = toPhotoPoint(x, y);
        Path path = new Path();
        path.moveTo(p[0], p[1]);
        // A zero-length segment, so the path has a segment even if the finger never moves.
        path.lineTo(p[0], p[1]);
        Rect bounds = photoDrawable.getBounds();
        float screenWidth = PaintManager.getPaintManager().getPaint(context, paintStyle, paintSize).getStrokeWidth();
        // Turns the manager's on-screen width into photo pixels: a 20 px brush over a
        // 2000-pixel-wide photo shown 500 px wide becomes 20 * 2000 / 500 = 80. Zero-width bounds
        // keep the screen width instead of dividing by zero.
        float strokeWidth = bounds.width() > 0 ? screenWidth * mixingBitmap.getWidth() / bounds.width() : screenWidth;
        currentEntity = new PathEntity(path, paintStyle, paintSize, strokeWidth);
        applyCurrentStroke();
    }

    @Override
    public void onPaintMove(float x, float y) {
        if (currentEntity == null) {
            return;
        }
        float[] p = toPhotoPoint(x, y);
        // The whole path so far is drawn again on each move, not just the new segment.
        currentEntity.path.lineTo(p[0], p[1]);
        applyCurrentStroke();
    }

    @Override
    public void onPaintActionUp() {
        if (currentEntity == null) {
            return;
        }
        // Commit first, then take the history entry, so the entry holds the list with this stroke
        // in it and undo returns to the entry before it.
        pathEntities.add(currentEntity);
        currentEntity = null;
        paintActionController.addAction(new PathEntitiesAction(pathEntities));
    }

    public void recycle() {
        for (Bitmap bitmap : new Bitmap[]{blurBitmap, sharpBitmap, mixingBitmap}) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        blurBitmap = sharpBitmap = mixingBitmap = null;
    }

    private void applyCurrentStroke() {
        drawStroke(currentEntity);
        compose();
        if (parentView != null) {
            parentView.invalidate();
        }
    }

    /**
     * Maps a point of the parent view to the photo's pixels: undoes the turn about the pivot, then
     * the photo's placement in its bounds.
     */
    private float[] toPhotoPoint(float x, float y) {
        Matrix matrix = new Matrix();
        // Builds the forward mapping that draw uses (photo pixels scaled into the bounds, then
        // turned about the pivot) and inverts it. Example: a 2000x1000 photo in bounds 0,0 to
        // 500,250 with no turn maps the touch 100,50 to 400,200.
        matrix.setRectToRect(new RectF(0, 0, mixingBitmap.getWidth(), mixingBitmap.getHeight()),
                new RectF(photoDrawable.getBounds()), Matrix.ScaleToFit.FILL);
        matrix.postRotate(degrees, pivotX, pivotY);
        Matrix inverse = new Matrix();
        // If the mapping cannot be inverted, invert returns false and leaves inverse as the
        // identity, so the point passes through unchanged.
        matrix.invert(inverse);
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point;
    }

    private void render() {
        if (sharpCanvas == null) {
            return;
        }
        // Restarts from the bare photo and replays every stroke in order, so where strokes overlap
        // a later one wins, such as an eraser after a blur.
        sharpCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        sharpCanvas.drawBitmap(photoDrawable.getBitmap(), 0, 0, null);
        for (PathEntity entity : pathEntities) {
            drawStroke(entity);
        }
        compose();
        if (parentView != null) {
            parentView.invalidate();
        }
    }

    /**
     * A blur stroke clears the sharp layer with the manager's paint; an eraser stroke paints the
     * photo back into it.
     */
    private void drawStroke(PathEntity entity) {
        if (sharpCanvas == null) {
            return;
        }
        // A copy, so setting width, shader and transfer mode does not change the paint the manager
        // returned.
        Paint paint = new Paint(PaintManager.getPaintManager().getPaint(context, entity.paintStyle, entity.paintSize));
        paint.setStrokeWidth(entity.strokeWidth);
        if (entity.paintStyle == PaintManager.PaintStyle.ERASER) {
            // The eraser drops any transfer mode and paints the photo's own pixels through the
            // shader; the opaque black color only supplies full alpha.
            paint.setXfermode(null);
            paint.setColor(Color.BLACK);
            paint.setShader(new BitmapShader(photoDrawable.getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        sharpCanvas.drawPath(entity.path, paint);
    }

    private void compose() {
        // Blur first, sharp layer on top, so the blur shows only where strokes cleared the sharp
        // layer.
        mixingCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mixingCanvas.drawBitmap(blurBitmap, 0, 0, null);
        mixingCanvas.drawBitmap(sharpBitmap, 0, 0, null);
    }

    /**
     * History entry holding a copy of the stroke list.
     */
    class PathEntitiesAction implements Action {
        private List<PathEntity> entities;

        PathEntitiesAction(List<PathEntity> entities) {
            // Copied at creation, so strokes added later to the live list do not leak into this
            // entry.
            this.entities = new ArrayList<>(entities);
        }

        @Override
        public void execute() {
            // setPathEntities copies the list again, so the live list never becomes this entry's
            // own list and this entry can be replayed again.
            setPathEntities(entities);
        }
    }
}
