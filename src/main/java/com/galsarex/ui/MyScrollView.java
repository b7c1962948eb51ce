package com.galsarex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.ed.mvc.listener.MyScrollListener;

/**
 * A ScrollView that reports its scrolling: each change of position to a MyScrollListener, and
 * to a ScrollListener whether it reached the top or the bottom or moved up or down.
 */
public class MyScrollView extends ScrollView {

	public interface ScrollListener {
		void onScrollUp();

		void onScrollTop();

		void onScrollDown();

		void onScrollBottom();
	}

	private ScrollListener scrollListener;
	private MyScrollListener scrollChangeListener;

	public MyScrollView(Context context) {
		super(context);
	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(ScrollListener listener) {
		scrollListener = listener;
	}

	public void setOnScrollChangeListener(MyScrollListener listener) {
		scrollChangeListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (scrollChangeListener != null) {
			scrollChangeListener.onScrollChanged(l, t, oldl, oldt);
		}
		if (scrollListener != null) {
			View child = getChildAt(0);
			if (t <= 0) {
				scrollListener.onScrollTop();
			} else if (child != null && t + getHeight() >= child.getHeight() + getPaddingTop() + getPaddingBottom()) {
				scrollListener.onScrollBottom();
			} else if (t > oldt) {
				scrollListener.onScrollDown();
			} else if (t < oldt) {
				scrollListener.onScrollUp();
			}
		}
	}
}
