/*
 * Shows the about screen and, when one of the three terms entries is tapped, opens TermsWebView
 * with that entry's view id in the "terms" extra.
 */
package com.galsarex.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.galsarex.part.IpartActivity;

import galsarex.com.eddate.R;

public class AboutIpart extends IpartActivity {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content, so
        // this order must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.aboutipart);

        findViewById(R.id.btn_home).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        findViewById(R.id.service_terms).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SwitchTerms(R.id.service_terms);
			}
		});
        findViewById(R.id.user_terms).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SwitchTerms(R.id.user_terms);
			}
		});
        findViewById(R.id.personal_data_terms).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SwitchTerms(R.id.personal_data_terms);
			}
		});
    }
    /**
     * An id other than the three listed would start TermsWebView with no "terms" extra; every
     * caller in this class passes one of the three.
     */
    private void SwitchTerms(int resid){
		Intent intent = new Intent(this,TermsWebView.class);
		switch (resid) {
		case R.id.service_terms:
			intent.putExtra("terms",R.id.service_terms);
			break;
		case R.id.user_terms:
			intent.putExtra("terms",R.id.user_terms);
			break;
		case R.id.personal_data_terms:
			intent.putExtra("terms",R.id.personal_data_terms);
			break;
		}
		AboutIpart.this.startActivity(intent);
	}
}
