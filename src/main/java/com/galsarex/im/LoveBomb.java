/*
 * Hosts the love-message sending page in a full-screen web view. The activity closes with the same
 * slide-down animation whether the user presses back or the home button.
 */
package com.galsarex.im;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.galsarex.config.AppConfig;
import com.galsarex.moudle.IpartWebView;
import com.galsarex.obj_class.IF_FragmentWebView;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

public class LoveBomb extends IpartActivity implements IF_FragmentWebView{
	
	private static final String TAG =  LoveBomb.class.getSimpleName();
	private Activity m_context=null;
	public Uri Uri=null;
	@Override
	public void setUri(Uri u) {
		Uri = u;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_context=this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lovebomb);
		
		Error_log.SaveTrack("舊傳情彈");
		final WebView webview = (WebView) findViewById(R.id.webview);
		// This activity is passed both as the context and as the IF_FragmentWebView callback,
		// whose setUri stores a URI in the public field.
		new IpartWebView(webview, m_context, AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/chat/app_send_love.php?", this);
		ImageButton btn_finish=((ImageButton) findViewById(R.id.btn_home));
		btn_finish.setOnClickListener(homeClickListener);
	}
	
	/**
	 * Calling overridePendingTransition right after finish makes the exit use the slide-down
	 * animations instead of the default one. The home button listener repeats these same two
	 * steps.
	 */
	@Override
	public void onBackPressed(){
		finish();
		overridePendingTransition(R.anim.slid_down, R.anim.slid_down_out);
	}
	private View.OnClickListener homeClickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			finish();
			overridePendingTransition(R.anim.slid_down, R.anim.slid_down_out);
		}
	};
}
