/*
 * Turns raw touch events into sticker callbacks. Each event goes to an Android gesture detector
 * whose listener reports the down, single-finger scrolls and single taps. Lifting the finger is
 * reported straight from the event's action. If an event's first pointer is not pointer id 0, it
 * still reaches the detector, but onTouchEvent returns false and sends no up callback.
 */
package lib.image.processing.sticker;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class StickerGestureDetector{

    private final static String TAG = StickerGestureDetector.class.getSimpleName();

    public interface StickerGestureDetectorListener {
        void onStickerActionScroll(MotionEvent e1, MotionEvent e2, int distX, int distY);
        void onStickerActionUp();
        void onStickerActionDown(MotionEvent e);
        void onStickerSingleTapUp(int x, int y);
    }

    private GestureDetectorCompat gestureDetectorCompat;
    private StickerGestureDetectorListener listener;

    public StickerGestureDetector(Context context, StickerGestureDetectorListener listener) {
        gestureDetectorCompat = new GestureDetectorCompat(context, new SimpleGestureListener());
        this.listener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {

        boolean retVal;

        // Fed before any filtering, so the detector sees every event, including ones this method
        // then rejects.
        retVal = gestureDetectorCompat.onTouchEvent(event);

        if (MotionEventCompat.getPointerId(event, 0) != 0) {
            return false;
        }

        int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
            // An up is reported and claimed even when the detector did not handle it, for example
            // at the end of a scroll.
            case MotionEvent.ACTION_UP: {
                if (listener!=null) listener.onStickerActionUp();
                return true;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_UP:
            default: {
                return retVal;
            }
        }
    }

    class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // skip if more than one finger
            int motionEventPointerCount = MotionEventCompat.getPointerCount(e2);
            // With two or more fingers down, a scroll reaches no listener.
            if (motionEventPointerCount > 1) {
                return false;
            }

            // skip if e2 id != 0
            if (MotionEventCompat.getPointerId(e2, 0) != 0) {
                return false;
            }

            if (listener != null) {
                // Distances are truncated toward zero, so a move of 0.9 pixels reports 0 and one
                // of -1.7 reports -1.
                listener.onStickerActionScroll(e1, e2, (int) distanceX, (int) distanceY);
                return true;
            }
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            if (listener != null) listener.onStickerActionDown(e);
            // Returning true makes the detector's onTouchEvent report the down as handled. When
            // the caller passes that value on, the rest of the gesture keeps arriving.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            // Only the first pointer's position is used, truncated to whole pixels.
            int x = (int) MotionEventCompat.getX(e, 0);
            int y = (int) MotionEventCompat.getY(e, 0);

            if (listener != null) {
                listener.onStickerSingleTapUp(x, y);
                return true;
            }
            return false;
        }
    }
}
