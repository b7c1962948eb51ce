/*
 * Paging follows one touch stream. onInterceptTouchEvent claims it once it turns horizontal, and
 * onTouchEvent scrolls with the finger. On release, snapToScreen picks a page and starts the
 * Scroller, and computeScroll applies its steps. currentScreen changes only in snapToScreen, and
 * onLayout realigns to it.
 */
package com.galsarex.part;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children side by side, one screen wide each, and pages between them with a
 * horizontal swipe (a fling or a drag past half a screen). Vertical moves are left to the
 * children. OnScreenSwitchListener hears of each change of screen.
 */
public class HorizontalPager extends ViewGroup {

	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	private final Scroller scroller;
	private final int touchSlop, minFlingVelocity;
	private VelocityTracker velocityTracker;
	private OnScreenSwitchListener screenSwitchListener;
	private int currentScreen = 0;
	private float downX, downY, lastX;
	private boolean dragging = false;

	public HorizontalPager(Context context) {
		this(context, null);
	}

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		// Four times the system fling threshold, so only a clear flick turns the page without a
		// drag past half a screen.
		minFlingVelocity = config.getScaledMinimumFlingVelocity() * 4;
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener listener) {
		screenSwitchListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, heightMeasureSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// Height is the tallest child, resolved against the parent's spec; width is the given size
		// whatever the mode.
		setMeasuredDimension(width, resolveSize(maxHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.layout(left, 0, left + width, child.getMeasuredHeight());
				left += width;
			}
		}
		// Only when idle, so a layout pass cannot cut a snap short; after a resize this realigns
		// the current page to the new width.
		if (scroller.isFinished()) {
			scrollTo(currentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			// A down during a running snap is intercepted at once, so the finger catches the
			// moving page.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && isHorizontalDrag(ev)) {
				dragging = true;
				lastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	private boolean isHorizontalDrag(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - downX), dy = Math.abs(ev.getY() - downY);
		// Counts only past the touch slop and when more sideways than vertical; for example, dx 20
		// and dy 12 with slop 16 starts a drag.
		return dx > touchSlop && dx > dy;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(ev);
		int width = getWidth();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			downX = lastX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && isHorizontalDrag(ev)) {
				dragging = true;
			}
			if (dragging) {
				int maxScroll = Math.max(0, (getChildCount() - 1) * width);
				// A finger moving left raises scrollX: lastX 300 to x 260 adds 40 px, clamped to
				// 0..(children-1)*width.
				int x = getScrollX() + (int) (lastX - ev.getX());
				scrollTo(Math.max(0, Math.min(maxScroll, x)), 0);
			}
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Units of 1000 give pixels per second; a positive velocity means the finger moved
			// right, which goes back a page.
			velocityTracker.computeCurrentVelocity(1000);
			float velocity = velocityTracker.getXVelocity();
			if (velocity > minFlingVelocity && currentScreen > 0) {
				snapToScreen(currentScreen - 1);
			} else if (velocity < -minFlingVelocity && currentScreen < getChildCount() - 1) {
				snapToScreen(currentScreen + 1);
			} else if (width > 0) {
				// Otherwise the nearest page: with width 720 and scrollX 1100, (1100+360)/720 = 2.
				snapToScreen((getScrollX() + width / 2) / width);
			}
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			break;
		}
		return true;
	}

	private void snapToScreen(int screen) {
		screen = Math.max(0, Math.min(getChildCount() - 1, screen));
		int dx = screen * getWidth() - getScrollX();
		// The duration equals the distance in pixels, capped at 500 ms, so short snaps end
		// quickly.
		scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(500, Math.abs(dx)));
		invalidate();
		// The listener fires as the animation starts, and not when the snap returns to the same
		// page.
		if (screen != currentScreen) {
			currentScreen = screen;
			if (screenSwitchListener != null) {
				screenSwitchListener.onScreenSwitched(screen);
			}
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}
}
