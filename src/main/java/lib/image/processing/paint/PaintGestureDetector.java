/*
 * Turns raw touch events into paint callbacks for one finger: down, move and up. Only events with
 * a single pointer whose id is 0 are handled, and any other event returns false. A move is
 * reported only once the finger has gone further than the system touch slop from the last reported
 * point, which is stored between calls.
 */
package lib.image.processing.paint;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class PaintGestureDetector {
    private static final String TAG = PaintGestureDetector.class.getSimpleName();
    private float oldMoveX;
    private float oldMoveY;
    private int frictionSquare;
    private PaintGestureDetectorListener listener;

    public PaintGestureDetector(Context context, PaintGestureDetectorListener listener) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        final int friction = configuration.getScaledTouchSlop();
        // The squared slop is compared with the squared distance, so no square root is needed.
        // With a slop of 16, the limit is 256: a move of (10, 10) gives 200 and is dropped, while
        // (12, 12) gives 288 and is reported.
        this.frictionSquare = friction * friction;

        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean isEventConsumed = false;
        int pointerCount = MotionEventCompat.getPointerCount(event);

        // Multi-touch events, and any pointer other than id 0, are not consumed.
        if (pointerCount <= 1 && MotionEventCompat.getPointerId(event, 0) == 0) {
            final float ex = MotionEventCompat.getX(event, 0);
            final float ey = MotionEventCompat.getY(event, 0);

            switch (MotionEventCompat.getActionMasked(event)) {
                case MotionEvent.ACTION_DOWN: {
                    oldMoveX = ex;
                    oldMoveY = ey;
                    if (listener != null)
                        listener.onPaintActionDown(ex, ey);
                    isEventConsumed = true;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    final float deltaX = ex - oldMoveX;
                    final float deltaY = ey - oldMoveY;
                    final float distanceSquare = deltaX * deltaX + deltaY * deltaY;

                    // 移動距離超過觸控容許範圍才視為繪製移動
                    if (distanceSquare > frictionSquare) {
                        // The reference point moves only when a move is reported, so small drags
                        // add up until they pass the slop.
                        oldMoveX = ex;
                        oldMoveY = ey;
                        listener.onPaintMove(ex, ey);
                        isEventConsumed = true;
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    // Resets the reference point, so the next stroke starts from its own
                    // ACTION_DOWN point.
                    oldMoveX = 0f;
                    oldMoveY = 0f;
                    listener.onPaintActionUp();
                    isEventConsumed = true;
                    break;
                }
            }
        }

        return isEventConsumed;
    }

    public interface PaintGestureDetectorListener {
        void onPaintActionDown(float x, float y);

        void onPaintMove(float x, float y);

        void onPaintActionUp();
    }
}
