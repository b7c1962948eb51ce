/*
 * Shows one conversation's older messages in a web view. The intent extras supply the other user's
 * number and nickname. The nickname becomes the window title, and the number is appended to the
 * history page URL. That URL is handed to IpartWebView with this activity as its
 * IF_FragmentWebView callback.
 */
package com.galsarex.im;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.moudle.IpartWebView;
import com.galsarex.obj_class.IF_FragmentWebView;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

public class ChatHistory extends IpartActivity implements IF_FragmentWebView{
	public Uri Uri=null;
	@Override
	public void setUri(Uri u) {
		Uri = u;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_history);
		TextView tv_window_title=(TextView)findViewById(R.id.tv_window_title);
		Bundle data=getIntent().getExtras();
		// The intent must carry extras, because a null result from getExtras() would throw here
		// before the page loads.
		String uno=data.getString("uno");
		tv_window_title.setText(data.getString("nickname"));
		((View) findViewById(R.id.btn_home)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		new IpartWebView((WebView) findViewById(R.id.wv_chat), self, AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/chat/app_old_record.php?uno="+uno, this);
		Error_log.SaveTrack("聊天歷史");
	}
}
