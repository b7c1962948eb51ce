/*
 * Clickable text span that opens its Uri with an ACTION_VIEW intent from the held Activity, using
 * request code 117 and the smooth_in/smooth_out transition. Any exception, such as no activity
 * handling the Uri, is printed and ignored.
 */
package com.galsarex.obj_class;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import galsarex.com.eddate.R;

public class HyperLinkClickSpan extends ClickableSpan {

	Activity m_activity;
	Uri uri;

	public HyperLinkClickSpan(Activity activity, Uri url) {
		m_activity = activity;
		uri=url;

	}

	@Override
	public void onClick(View widget) {
		try {

			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			m_activity.startActivityForResult(i, 117);
			m_activity.overridePendingTransition(R.anim.smooth_in, R.anim.smooth_out);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
