/*
 * Fragment that shows one web page under a title bar. newInstance stores the URL, title and title
 * flag on a new instance. onCreateView uses them once it inflates the view: it logs a track entry
 * and an analytics event, wires the home button to close the fragment, and loads the URL into an
 * IpartWebView. The Uri passed back by the web view is kept in a public field.
 */
package com.galsarex.action;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.galsarex.moudle.IpartWebView;
import com.galsarex.obj_class.IF_FragmentWebView;
import com.galsarex.part.IpartFragment;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

public class Action20140708 extends IpartFragment implements IF_FragmentWebView{
	public IpartWebView webview;
	/**
	 * Values are set straight on fields rather than through a Bundle, so they exist only on the
	 * instance built here.
	 */
	public static Action20140708 newInstance(String url,String title,boolean isNeedTitle) {
		Action20140708 f = new Action20140708();
		f.url=url;
		f.title=title;
		f.isNeedTitle=isNeedTitle;
		return f;
	}
	public String url;
	public String title;
	boolean isNeedTitle=true;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		html = inflater.inflate(R.layout.action_newwindow, null);
		self.CloseTag();
		Error_log.SaveTrack("活動內頁:"+title);
		sendGA("點擊事件", "子畫面", "活動內頁"+title, 0);
		html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				self.ClosedisplayFragmentForce();
			}
		});
		// If setting the title or building the web view throws, the error is logged and the
		// inflated view is still returned without a page.
		try {
			((TextView)html.findViewById(R.id.tv_title)).setText(title);
			webview=new IpartWebView((WebView)html.findViewById(R.id.webview), self, url, this);
		}catch (Exception e) {Error_log.ipart_ErrProcess(e);}
		
		return html;
	}
	public Uri Uri=null;
	@Override
	public void setUri(Uri Uri){
		this.Uri=Uri;
	}
}
