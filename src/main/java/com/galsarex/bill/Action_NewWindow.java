/*
 * Shows a title-less screen whose title text and web page come from the launching intent's "title"
 * and "url" extras, and closes when the home button is tapped. On closing, any bundle the web view
 * has collected is handed back to the caller as the activity result.
 */
package com.galsarex.bill;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.galsarex.moudle.IpartWebView;
import com.galsarex.part.IpartActivity;

import galsarex.com.eddate.R;

public class Action_NewWindow extends IpartActivity {
	public IpartWebView webview;
	private Activity m_activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.action_newwindow);
		m_activity = this;
		String title = getIntent().getStringExtra("title");

		// A missing or empty title extra sets the title view to empty text instead of leaving the
		// layout's own text in place.
		if (title != null && !"".equals(title))
			((TextView) findViewById(R.id.tv_title)).setText(title);
		else
			((TextView) findViewById(R.id.tv_title)).setText("");

		webview = new IpartWebView((WebView) findViewById(R.id.webview),
				m_activity, getIntent().getStringExtra("url"), null, false);

		findViewById(R.id.btn_home).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						finish();
					}

				});
	}
	
	@Override
	public void finish() {
		// Result code 9 carries the web view's bundle as extras. With no bundle, no result is set.
		// A failure while building the result is ignored so the activity still closes.
		if (webview.getBundle() != null) {
			try {
				Intent data = new Intent();
				data.putExtras(webview.getBundle());
				this.setResult(9, data);
			}catch (Exception ex) {}
		}
		super.finish();
	}
}
