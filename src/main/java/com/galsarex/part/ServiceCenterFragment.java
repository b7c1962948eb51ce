/*
 * Shows the service center web page inside this fragment. onCreateView builds a query of device
 * model, OS release and app version, each URL-encoded as UTF-8, and passes the callcenterV2.php
 * URL to IpartWebView with this fragment as the callback. setUri, from IF_FragmentWebView, only
 * stores the given Uri in the public field.
 */
package com.galsarex.part;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galsarex.config.AppConfig;
import com.galsarex.moudle.IpartWebView;
import com.galsarex.obj_class.IF_FragmentWebView;

import galsarex.com.eddate.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ServiceCenterFragment extends IpartFragment implements IF_FragmentWebView {
	private Activity m_activity;
	public Uri Uri = null;
	View mViewContainer;

	public static ServiceCenterFragment newInstance() {
		ServiceCenterFragment fragment = new ServiceCenterFragment();
		fragment.setArguments(new Bundle());
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no parent container, no view is inflated and nothing is loaded.
		if (container == null) {
			return null;
		}

		m_activity = getActivity();
		View mView = inflater.inflate(R.layout.service_center, container, false);
		PackageInfo pckInfo = null;
		try {
			pckInfo = m_activity.getPackageManager()
					.getPackageInfo(
							m_activity.getPackageName(),
							0);
		} catch (PackageManager.NameNotFoundException e1) {
		}
		StringBuffer param = new StringBuffer();
		try {
			param.append(
					"phoneType="+ URLEncoder.encode(Build.MODEL,"UTF-8")+
					"&os="+URLEncoder.encode(Build.VERSION.RELEASE,"UTF-8")+
					"&appVer=");
			// If the package lookup failed, appVer is sent empty, giving for example
			// "phoneType=X&os=Y&appVer=".
			if(pckInfo!=null)
				param.append( URLEncoder.encode(AppConfig.VerName,"UTF-8"));
			new IpartWebView((WebView) mView.findViewById(R.id.webview),m_activity,AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN
				 + "/callcenterV2.php?"+
				 param,this );
		} catch (UnsupportedEncodingException e) {
			// If encoding fails, the page loads with no query parameters.
			new IpartWebView((WebView) mView.findViewById(R.id.webview), m_activity, AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN
					+ "/callcenterV2.php?",this  );
		}

		mView.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The home button calls ClosedisplayALLFragment on self.
				self.ClosedisplayALLFragment();
			}
		});
		mViewContainer = mView;
		return mView;
	}

	@Override
	public void setUri(Uri Uri) {
		this.Uri = Uri;
	}

}
