// Stand-in for Google Mobile Ads' banner view (com.google.android.gms.ads.AdView), which no registry
// serves. Ad services are not rebuilt: it is a view that layouts can hold, and it stays empty, as a
// banner does when no ad is served.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void loadAd(AdRequest request) {
		Log.d("AdView", "no ad served on this host (test devices " + request.testDevices + ")");
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		removeAllViews();
	}
}
