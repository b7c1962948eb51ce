/*
 * Shows a full-screen web page whose address comes from the "uri" string extra, with a home button
 * that closes the screen. The activity hands its WebView, itself and that address to IpartWebView,
 * and passes itself as the IF_FragmentWebView through which setUri can store a Uri in the public
 * field.
 */
package com.galsarex.action;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.galsarex.moudle.IpartWebView;
import com.galsarex.obj_class.IF_FragmentWebView;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

public class GameWebView  extends IpartActivity  implements IF_FragmentWebView {

	
	public Uri Uri = null ;
	public IpartWebView webview ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.invitecode2013);
		Error_log.SaveTrack("GameWebView");

		// getExtras() is null when the starting intent carries no extras, so this line needs the
		// "uri" extra to be supplied.
		webview = new IpartWebView((WebView) findViewById(R.id.webview), self, getIntent().getExtras().getString("uri"), this);

		 findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
		 @Override
		 public void onClick(View v) {
			 GameWebView.this.finish();
		 }
		 });
	
	
	}

	@Override
	public void setUri(Uri uri) {
		this.Uri = uri;
	}
}
