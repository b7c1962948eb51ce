/*
 * Full-screen activity that shows the Christmas pop-up layout, with a home button that closes it.
 * It reads the login language and compares it with a set of locale codes, but neither branch of
 * that check does anything.
 */
package com.galsarex.action;

import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.galsarex.function.RareFunction;
import com.galsarex.part.IpartActivity;

import galsarex.com.eddate.R;

public class ActionXmasPOPWIN extends IpartActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.action_xmaspop);
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		String lang=RareFunction.getLoginLang(self);
		if(lang.equals("zh_tw")||lang.equals("zh_cn")||lang.equals("ms_my")||lang.equals("ja_jp")||lang.equals("id_id")||lang.equals("vi_vn")||lang.equals("th_th")){
		}else{
		}
	}
}
