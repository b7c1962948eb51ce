/*
 * A two-choice overlay menu that reports the choice as the result code. btn1 returns 1 and btn2
 * returns 2, each with the launching intent, and the screen slides down as it closes. A tap on the
 * background finishes without setting a result. Back sets -1, the value of Activity.RESULT_OK.
 */
package com.galsarex.bill;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.galsarex.part.IpartActivity;

import galsarex.com.eddate.R;

public class Page1Menu extends IpartActivity {
	@Override
	public void onCreate( Bundle savedInstanceState ) {
	    super.onCreate( savedInstanceState );
	    requestWindowFeature( Window.FEATURE_NO_TITLE );
	    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View v = inflater.inflate(R.layout.valueadd_page1_menu1, null);
	    setContentView(v);
	    Button b1 = (Button)findViewById(R.id.btn1);
	    Button b2 = (Button)findViewById(R.id.btn2);
	    
	    b1.setOnClickListener(new View.OnClickListener(){public void onClick(View v) {
	    	// Returns the launching intent unchanged, so the caller gets back any extras it sent.
	    	setResult(1, getIntent());
	    	finish();
	    	overridePendingTransition(R.anim.not_move, R.anim.slid_down_out);
	    }});
	    
	    b2.setOnClickListener(new View.OnClickListener(){public void onClick(View v) {
	    	setResult(2, getIntent());
	    	finish();
	    	overridePendingTransition(R.anim.not_move, R.anim.slid_down_out);
	    }});
	    
	    // Sets no result and plays no slide-down animation, unlike the buttons and back.
	    v.setOnClickListener(new View.OnClickListener(){public void onClick(View v) {
	    	finish();
	    }});

	}
	@Override
	public void onBackPressed() {
		setResult(-1);
    	finish();
    	overridePendingTransition(R.anim.not_move, R.anim.slid_down_out);
	}

}
