/*
 * Turns raw touch events into callbacks for its listener: one-finger drags become onActionMove,
 * and pinches become onActionScale, followed by onActionScaleEnd when the pinch stops.
 * onTouchEvent feeds the scroll detector first and passes an event to the scale detector only when
 * the scroll path did not claim it.
 */
package lib.image.crop;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.MotionEventCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class CropViewGestureDetector {

    public interface CropViewGestureDetectorListener {
        void onActionMove(float dx, float dy);

        void onActionScale(float scaleFactor, float focusX, float focusY);

        void onActionScaleEnd();
    }

    private Context context;

    private CropViewGestureDetectorListener listener;

    private GestureDetectorCompat gestureDetectorCompat;
    private ScaleGestureDetector scaleGestureDetector;

    public CropViewGestureDetector(Context context, CropViewGestureDetectorListener listener) {
        this.context = context;
        this.listener = listener;

        init();
    }

    private void init() {
        SimpleGestureListener simpleGestureListener = new SimpleGestureListener();
        gestureDetectorCompat = new GestureDetectorCompat(context, simpleGestureListener);

        SimpleScaleGestureListener simpleScaleGestureListener = new SimpleScaleGestureListener();
        scaleGestureDetector = new ScaleGestureDetector(context, simpleScaleGestureListener);
    }

    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Short-circuits: an event taken by a one-finger scroll never reaches the scale detector,
        // while multi-finger moves are refused by onScroll and fall through to it.
        return gestureDetectorCompat.onTouchEvent(motionEvent)
                || scaleGestureDetector.onTouchEvent(motionEvent);
    }

    class SimpleScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            if (listener != null) {
                listener.onActionScale(scaleGestureDetector.getScaleFactor(),
                        scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY());
            }

            // Returning true makes the detector measure the next factor from this event, so each
            // callback carries only the change since the last one, which CropView multiplies into
            // its total.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if(listener != null) {
                listener.onActionScaleEnd();
            }
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets every pinch start; false would make the detector ignore the
            // gesture.
            return true;
        }
    }

    class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Only a single pointer with id 0 counts as a drag; returning false otherwise lets the
            // scale detector take the event.
            if (MotionEventCompat.getPointerId(e2, 0) == 0 && MotionEventCompat.getPointerCount(e2) <=1) {
                if (listener != null) {
                    listener.onActionMove(distanceX, distanceY);
                }
                return true;
            }

            return false;
        }
    }
}
