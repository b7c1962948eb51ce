/*
 * A confirmation screen with two buttons. OK wipes all IMDB data, returns STATE_OK, closes this
 * screen and the main activity, and opens LandingActivity. Close only returns STATE_CANCEL. Back
 * acts like OK but leaves the database as it is.
 */
package com.galsarex.bill;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.galsarex.db.IMDB;
import com.galsarex.part.IpartActivity;
import com.galsarex.part.LandingActivity;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

public class Google_Over extends IpartActivity {
	/**
	 * Result codes passed to setResult so the caller can tell the two outcomes apart.
	 */
	public static final int STATE_OK = 647234;
	public static final int STATE_CANCEL = 647235;
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
	    super.onCreate( savedInstanceState );
	    requestWindowFeature( Window.FEATURE_NO_TITLE );
	    setContentView(R.layout.google_over);
	    
	    findViewById(R.id.btn_ok).setOnClickListener(ok);
	    findViewById(R.id.btn_close).setOnClickListener(close);
	}
	
	private View.OnClickListener ok = new View.OnClickListener(){ public void onClick(View arg0) {
		IMDB db = new IMDB(Google_Over.this);
		db.clearAllData();
		setResult(STATE_OK);
		Google_Over.this.finish();
	    // Any exception from getMain or finish is printed and ignored, so LandingActivity still
	    // starts.
	    try{MainActivity.getMain().finish();}catch(Exception e){e.printStackTrace();}
		Intent intent = new Intent(self, LandingActivity.class);
		startActivity(intent);
	}};
	
	private View.OnClickListener close = new View.OnClickListener(){ public void onClick(View arg0) {
		setResult(STATE_CANCEL);
		Google_Over.this.finish();
	}};

	/**
	 * Reports STATE_OK and goes to the landing screen like OK, but skips clearAllData.
	 */
	@Override
	public void onBackPressed() {
		setResult(STATE_OK);
		Google_Over.this.finish();
	    try{MainActivity.getMain().finish();}catch(Exception e){e.printStackTrace();}
		Intent intent = new Intent(self, LandingActivity.class);
		startActivity(intent);
	}
}
