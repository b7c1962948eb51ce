/*
 * Confirmation screen that shows a title and body taken from the intent extras, and closes with
 * STATE_OK or STATE_CANCEL depending on which button was pressed.
 */
package com.galsarex.gift;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galsarex.part.IpartActivity;

import galsarex.com.eddate.R;

/**
 * 顯示標題與內容的確認對話頁
 */
public class GiftDialog extends IpartActivity {
	
	/**
	 * Result codes passed to setResult; no result intent is attached to either.
	 */
	public static final int STATE_OK=647234,STATE_CANCEL=647235;
	
	private View.OnClickListener ok = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setResult(STATE_OK);
			
			finish();
		}
	};
	
	private View.OnClickListener close = new View.OnClickListener() {
		@Override
		public void onClick(View v) {			
			setResult(STATE_CANCEL);
			
			finish();
		}
	};
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		setContentView(R.layout.gift_dialog);
		
		TextView 
			title=(TextView)findViewById(lib.image.R.id.title),
			tv_body=(TextView)findViewById(R.id.body);
		((Button)findViewById(R.id.btn_ok)).setOnClickListener(ok);
		findViewById(R.id.btn_close).setOnClickListener(close);
		
		String 
			_title="",
			_body="";
		
		// Missing keys keep the empty defaults; when the intent has no extras, the exception is
		// caught and both texts stay empty.
		try{
			Bundle it=this.getIntent().getExtras();
			
			if(it.containsKey("title")){
				_title=it.getString("title");					
			}
			
			if(it.containsKey("body")){
				_body=it.getString("body");												
			}
				
		} catch(Exception e){
			e.printStackTrace();
		}
		
		title.setText(_title);
		tv_body.setText(_body);
		
	}
}
