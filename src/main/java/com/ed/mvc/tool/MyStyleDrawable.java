package com.ed.mvc.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

import com.baoyz.widget.PullRefreshLayout;
import com.baoyz.widget.RefreshDrawable;

/**
 * The pull-to-refresh indicator of the app's lists: a circular arrow in the first colour of the
 * layout's colour scheme. It slides down with the content and turns as the pull nears the trigger,
 * then spins while the layout is refreshing.
 */
public class MyStyleDrawable extends RefreshDrawable implements Runnable {

    private static final int FRAME_MS = 16;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path head = new Path();
    private final RectF oval = new RectF();
    private final float radius;
    private int offset;
    private float percent;
    private float angle;
    private boolean running;

    public MyStyleDrawable(Context context, PullRefreshLayout layout) {
        super(context, layout);
        float density = context.getResources().getDisplayMetrics().density;
        radius = 10 * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(0xFF888888);
    }

    @Override
    public void setPercent(float percent) {
        this.percent = percent;
        if (!running)
            angle = 270 * percent;
        invalidateSelf();
    }

    @Override
    public void setColorSchemeColors(int[] colorSchemeColors) {
        if (colorSchemeColors != null && colorSchemeColors.length > 0)
            paint.setColor(colorSchemeColors[0]);
        invalidateSelf();
    }

    @Override
    public void offsetTopAndBottom(int offset) {
        this.offset = offset;
        invalidateSelf();
    }

    @Override
    public void start() {
        if (running)
            return;
        running = true;
        scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
    }

    @Override
    public void stop() {
        running = false;
        unscheduleSelf(this);
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /** One spin step while refreshing. */
    @Override
    public void run() {
        if (!running)
            return;
        angle = (angle + 8) % 360;
        invalidateSelf();
        scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_MS);
    }

    @Override
    public void draw(Canvas canvas) {
        if (offset <= 0)
            return;
        Rect b = getBounds();
        // The arrow's centre is half a strip above the content's top edge.
        float cx = b.exactCenterX();
        float cy = b.top + offset - b.height() / 2f;
        paint.setAlpha(running ? 255 : (int) (80 + 175 * Math.min(1f, percent)));
        canvas.save();
        canvas.rotate(angle, cx, cy);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawArc(oval, 0, 270, false, paint);
        // the arrow head at the arc's end (angle 270, the top of the circle), pointing on clockwise
        float w = paint.getStrokeWidth();
        head.reset();
        head.moveTo(cx - w, cy - radius - 1.5f * w);
        head.lineTo(cx + 1.5f * w, cy - radius);
        head.lineTo(cx - w, cy - radius + 1.5f * w);
        head.close();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(head, paint);
        canvas.restore();
    }
}
