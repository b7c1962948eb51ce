/*
 * Full-screen activity that loads the app event page into an IpartWebView and closes from the home
 * button. The page URL carries the device SDK level and, on the 360 market build, an extra market
 * flag. The web view passes a Uri back through setUri, which this activity stores.
 */
package com.galsarex.action;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.galsarex.config.AppConfig;
import com.galsarex.function.MarketSwitch;
import com.galsarex.moudle.IpartWebView;
import com.galsarex.obj_class.IF_FragmentWebView;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

public class Action2013_inviteCode extends IpartActivity implements IF_FragmentWebView{
	public IpartWebView webview;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.invitecode2013);
		Error_log.SaveTrack("邀請碼");
		
		// For example, with SDK level 30 on a 360 build the query becomes
		// "app_event.php?ov=30&vf=360"; otherwise it is "app_event.php?ov=30".
		String url=MarketSwitch.is360()?AppConfig.HttpProtocol+ AppConfig.HOST_DOMAIN + "/app_event.php?ov=" + Build.VERSION.SDK_INT+"&vf=360":AppConfig.HttpProtocol+ AppConfig.HOST_DOMAIN + "/app_event.php?ov=" + Build.VERSION.SDK_INT;
		webview=new IpartWebView((WebView)findViewById(R.id.webview), self, url, this);
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	/**
	 * Holds the last Uri handed over by the web view; it stays null until setUri is called.
	 */
	public Uri Uri=null;
	@Override
	public void setUri(Uri Uri){
		this.Uri=Uri;
	}
}
