// Stand-in for PullRefreshLayout's indicator base (com.baoyz.widget.RefreshDrawable), which no registry
// serves. PullRefreshLayout draws it in the strip above its content: its bounds are that strip (full
// width, the refreshing height), offsetTopAndBottom gives how far the content is pulled down now,
// setPercent how far towards the trigger (1 = refresh on release), and start/stop run it while the
// layout is refreshing. A subclass draws it.
package com.baoyz.widget;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

public abstract class RefreshDrawable extends Drawable implements Animatable {
	private final Context context;
	private final PullRefreshLayout refreshLayout;

	public RefreshDrawable(Context context, PullRefreshLayout layout) {
		this.context = context;
		this.refreshLayout = layout;
	}

	public Context getContext() {
		return context;
	}

	public PullRefreshLayout getRefreshLayout() {
		return refreshLayout;
	}

	public abstract void setPercent(float percent);

	public abstract void setColorSchemeColors(int[] colorSchemeColors);

	public abstract void offsetTopAndBottom(int offset);

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
