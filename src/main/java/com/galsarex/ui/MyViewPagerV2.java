package com.galsarex.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager of the dating pages; a screen is a page of its adapter.
 */
public class MyViewPagerV2 extends ViewPager {

	public MyViewPagerV2(Context context) {
		super(context);
	}

	public MyViewPagerV2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Moves to the given screen, as when the list is refreshed. */
	public void setCurrentScreenNum(int num) {
		if (num != getCurrentItem()) {
			setCurrentItem(num, false);
		}
	}

	public int getCurrentScreenNum() {
		return getCurrentItem();
	}
}
