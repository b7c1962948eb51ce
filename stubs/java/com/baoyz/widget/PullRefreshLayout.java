// Stand-in for baoyz's PullRefreshLayout (com.baoyz.widget.PullRefreshLayout), which no registry serves.
// It holds one scrolling view: pulled down while that view is at its top, the view follows the finger
// (at half speed) and the RefreshDrawable shows in the gap; released past the refreshing height, the
// layout stays refreshing and calls OnRefreshListener, until setRefreshing(false).
package com.baoyz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PullRefreshLayout extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private final int touchSlop;
	private final int refreshHeight;
	private RefreshDrawable refreshDrawable;
	private int[] colorSchemeColors;
	private OnRefreshListener onRefreshListener;
	private boolean refreshing;
	private boolean dragging;
	private float downY;
	private int offset;

	public PullRefreshLayout(Context context) {
		this(context, null);
	}

	/**
	 * Unlike the library, which reads its refresh style and colours from these attributes and sets
	 * up a built-in drawable, this stub passes attrs only to FrameLayout and draws no indicator
	 * until setRefreshDrawable is called.
	 */
	public PullRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		refreshHeight = (int) (64 * context.getResources().getDisplayMetrics().density);
	}

	public void setRefreshDrawable(RefreshDrawable drawable) {
		if (refreshDrawable != null) {
			refreshDrawable.stop();
			refreshDrawable.setCallback(null);
		}
		refreshDrawable = drawable;
		drawable.setCallback(this);
		if (colorSchemeColors != null) drawable.setColorSchemeColors(colorSchemeColors);
		drawable.setBounds(0, 0, getWidth(), refreshHeight);
		moveTo(offset);
	}

	public void setColorSchemeColors(int... colors) {
		colorSchemeColors = colors;
		if (refreshDrawable != null) refreshDrawable.setColorSchemeColors(colors);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/** true shows the refreshing state without calling the listener; false ends it. */
	public void setRefreshing(boolean refreshing) {
		if (this.refreshing == refreshing) return;
		this.refreshing = refreshing;
		moveTo(refreshing ? refreshHeight : 0);
		if (refreshDrawable == null) return;
		if (refreshing) refreshDrawable.start();
		else refreshDrawable.stop();
	}

	private View getTarget() {
		return getChildCount() > 0 ? getChildAt(0) : null;
	}

	private void moveTo(int newOffset) {
		offset = newOffset;
		View target = getTarget();
		if (target != null) target.setTranslationY(offset);
		if (refreshDrawable != null) {
			refreshDrawable.setPercent(Math.min(1f, offset / (float) refreshHeight));
			refreshDrawable.offsetTopAndBottom(offset);
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (refreshDrawable != null) refreshDrawable.setBounds(0, 0, w, refreshHeight);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (refreshDrawable != null && offset > 0) {
			canvas.save();
			canvas.clipRect(0, 0, getWidth(), offset);
			refreshDrawable.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == refreshDrawable || super.verifyDrawable(who);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		View target = getTarget();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!refreshing && target != null && ev.getY() - downY > touchSlop && !target.canScrollVertically(-1))
				dragging = true;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) return false;
		int pulled = Math.max(0, (int) ((ev.getY() - downY) / 2));
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			moveTo(Math.min(pulled, 2 * refreshHeight));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			if (pulled >= refreshHeight && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				setRefreshing(true);
				if (onRefreshListener != null) onRefreshListener.onRefresh();
			} else {
				// The content snaps back here at once, as it does in setRefreshing; the library
				// animates it back.
				moveTo(0);
			}
			return true;
		}
		return true;
	}
}
