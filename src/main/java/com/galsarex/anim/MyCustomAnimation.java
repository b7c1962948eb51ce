package com.galsarex.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens (mode 0) or closes (mode 1) a view by animating its layout height. Opening grows the
 * view from 0 to the height given by setHeight; closing shrinks it from its current height to 0
 * and then hides it (GONE).
 */
public class MyCustomAnimation extends Animation {
	public static final int OPEN = 0, CLOSE = 1;

	private final View mView;
	private final int mMode;
	private int mHeight;

	public MyCustomAnimation(View view, int duration, int mode) {
		mView = view;
		mMode = mode;
		setDuration(duration);
		mHeight = view.getHeight();
		if (mode == OPEN) {
			// A GONE view is not drawn, so it would never run the animation.
			view.getLayoutParams().height = 0;
			view.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams lp = mView.getLayoutParams();
		if (mMode == OPEN) {
			lp.height = interpolatedTime < 1.0f ? (int) (mHeight * interpolatedTime) : mHeight;
		} else if (interpolatedTime < 1.0f) {
			lp.height = mHeight - (int) (mHeight * interpolatedTime);
		} else {
			mView.setVisibility(View.GONE);
		}
		mView.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}

	/** The open height in pixels. */
	public void setHeight(int height) {
		mHeight = height;
	}

	/** The height the animation works from: for closing, the view's height when it started. */
	public int getHeight() {
		return mHeight;
	}
}
