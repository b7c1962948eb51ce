/*
 * Hands out one cached Paint per PaintStyle, keyed by the style's name and built on first request.
 * Each later request sets the stroke width on that shared object again, so an earlier caller's
 * paint changes width too. Both styles build a round, anti-aliased, transparent stroke paint with
 * PorterDuff DST_IN. clear() empties the cache and drops the singleton.
 */
package lib.image.processing.paint;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.util.HashMap;
import java.util.Map;

public class PaintManager {
    private static PaintManager instance;
    private Map<String, Paint> paints;

    private PaintManager() {
        this.init();
    }

    private void init() {
        this.paints = new HashMap<String, Paint>();
    }

    public static PaintManager getPaintManager() {
        if (instance == null)
            instance = new PaintManager();

        return instance;
    }

    /**
     * 1. 從已經產生的畫筆物件中取得指定類型的畫筆。
     * 2. 如果指定類型的畫筆尚未被建立，就交由 createPaint() 方法建立畫筆。
     */
    public Paint getPaint(Context context, PaintStyle paintStyle, PaintSize paintSize) {
        // For a cached style, only the stroke width is updated. For example, MEDIUM at density 3.0
        // gives 16 × 3 = 48 pixels.
        if (this.paints.containsKey(paintStyle.name())) {
            float density = context.getResources().getDisplayMetrics().density;
            Paint paint = this.paints.get(paintStyle.name());

            // A key mapped to null is handled as if it were missing, and a new paint is built.
            if (paint == null)
                return this.createPaint(context, paintStyle, paintSize);
            else
                paint.setStrokeWidth(paintSize.getSize() * density);

            return paint;
        } else {
            return this.createPaint(context, paintStyle, paintSize);
        }
    }

    /**
     * 1. 建立指定類型的畫筆。
     * 2. 將指定類型的畫筆存入 paint map 中。
     */
    private Paint createPaint(Context context, PaintStyle paintStyle, PaintSize paintSize) {
        Paint paint = null;

        switch (paintStyle) {
            case ERASER:
                paint = this.createEraserPaint(context, paintSize);
                break;
            case BLUR:
                paint = this.createBlurPaint(context, paintSize);
                break;
        }

        // Stores the new paint under the style's name, replacing any earlier entry, so later
        // getPaint calls reuse it.
        this.paints.put(paintStyle.name(), paint);

        return paint;
    }

    private Paint createBlurPaint(Context context, PaintSize paintSize) {
        return this.createPaintWithPorterBuffMode(context, paintSize, PorterDuff.Mode.DST_IN);
    }

    private Paint createEraserPaint(Context context, PaintSize paintSize) {
        return this.createPaintWithPorterBuffMode(context, paintSize, PorterDuff.Mode.DST_IN);
    }

    private Paint createPaintWithPorterBuffMode(Context context, PaintSize paintSize, PorterDuff.Mode porterDuffMode) {
        float density = context.getResources().getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the destination scaled by the source alpha. A transparent colour has alpha
        // 0, so the stroke clears the pixels it covers.
        paint.setColor(Color.TRANSPARENT);
        paint.setStrokeWidth(paintSize.getSize() * density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setXfermode(new PorterDuffXfermode(porterDuffMode));

        return paint;
    }

    public void clear() {
        this.paints.clear();

        // Drops the singleton, so the next getPaintManager builds a new manager with an empty map.
        instance = null;
    }

    public enum PaintStyle {
        ERASER,
        BLUR
    }

    /**
     * Sizes are in density-independent units and are multiplied by the screen density when set as
     * a stroke width.
     */
    public enum PaintSize {
        TINY(4),
        SMALL(8),
        MEDIUM(16),
        LARGE(20);

        private int size;

        private PaintSize(int size) {
            this.size = size;
        }

        public int getSize() {
            return this.size;
        }
    }
}
