/*
 * Shows one of three terms pages in a zoomable WebView with JavaScript on, chosen by the "terms"
 * int extra, which carries one of three view ids. Each case sets the title text and loads its
 * page, and the home button finishes the activity.
 */
package com.galsarex.setting;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.galsarex.function.RareFunction;
import com.galsarex.part.IpartActivity;

import galsarex.com.eddate.R;

public class TermsWebView extends IpartActivity {

	TextView tv_title;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.termswebview);
        tv_title = (TextView)findViewById(R.id.tv_title);
       
       
        
         findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TermsWebView.this.finish();
			}
		});
         
         
         WebView wv_terms = (WebView) findViewById(R.id.wv_terms);
        
        // Enable view zoom controls. 
        WebSettings webSettings = wv_terms.getSettings();
        webSettings.setSupportZoom(true); 
        
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        wv_terms.setWebViewClient(new WebViewClient());
		// The default of -1 matches none of the ids, so nothing loads and the title keeps its
		// layout text.
		int terms = getIntent().getIntExtra("terms", -1);
		switch (terms) {
		case R.id.user_terms:
			 tv_title.setText("galsarex_error00002084");
			// The page is requested in the language returned by RareFunction.getLoginLang.
			wv_terms.loadUrl("https://m.datingsite.example/rules_all.php?LANG="+RareFunction.getLoginLang(self));
			break;
		case R.id.service_terms:
			 tv_title.setText("galsarex_error00000266");
			wv_terms.loadUrl("https://m.datingsite.example/rules_clause.php?LANG="+RareFunction.getLoginLang(self));
			break;
		case R.id.personal_data_terms:
			 tv_title.setText("galsarex_error00000585");
		wv_terms.loadUrl("https://m.datingsite.example/rules_protect.php?LANG="+RareFunction.getLoginLang(self));
			
			break;

		default:
			break;
		}

    }
}
