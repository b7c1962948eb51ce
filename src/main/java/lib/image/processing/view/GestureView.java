package lib.image.processing.view;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * A layer drawn by its parent view onto the parent's canvas and fed the parent's touches.
 */
public interface GestureView {
    void draw(Canvas canvas);

    boolean onTouchEvent(MotionEvent event);
}
