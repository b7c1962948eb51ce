/*
 * Shows progress through a list of missions loaded from app_pursuit_love.php. `onCreate` wires the
 * home and rules buttons and starts a GET whose reply reaches `handler` as message 1. That branch
 * uses the top-level "status" to set up the `div_more6` panel, then adds one row per entry of the
 * "d" array to `ll_main`. When "status" is 1, tapping `div_more6` POSTs mission=finish; that reply
 * arrives as message 8881 and only shows a toast.
 */
package com.galsarex.profile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsarex.action.TrueLove100_rules;
import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrueLove100 extends IpartActivity{
	
	/**
	 * Rows are appended to this container and never removed.
	 */
	LinearLayout ll_main;
	/**
	 * Top-level status from the reply: 2 shows `div_more6` without a click action, 1 shows it with
	 * the finish action, and any other value hides it.
	 */
	int status = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.action_100love_list);
		
		ll_main = ((LinearLayout)findViewById(R.id.ll_main));
		findViewById(R.id.btn_home).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {finish();}
		});
		findViewById(R.id.tv_rule).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Opens the rules screen with request code 117.
				self.startActivityForResult(new Intent(self,TrueLove100_rules.class), 117);
			}
		});
		
		String url = AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/user/app_pursuit_love.php?";
		new HttpLoader(url,this.handler,1)
		.setGet().start();
	}
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 1:
					try {
						JSONObject result = new JSONObject(msg.getData().getString("result"));
						// When "s" is not 1, nothing on the screen changes.
						if(result.getInt("s")==1){
							status = result.getInt("status");
							if(status==2){			
								findViewById(R.id.div_more6).setVisibility(View.VISIBLE);
							}else if(status==1){
								findViewById(R.id.div_more6).setVisibility(View.VISIBLE);									
								// The listener is attached only in this branch, so at status 2 the
								// panel is visible but tapping it does nothing here.
								findViewById(R.id.div_more6).setOnClickListener(new OnClickListener(){
									@Override
									public void onClick(View v) {
										RareFunction.ToastMsg(self, "waiting api");
										String url = AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/user/app_pursuit_love.php";
										// Uses message id 8881 so its reply takes the separate
										// toast-only branch of this same handler.
										new HttpLoader(url,handler,8881)
										.set_paraData("mission", "finish")
										.setPost()
										.start();
									}
								});
							}else{
								findViewById(R.id.div_more6).setVisibility(View.GONE);
							}		
							
							JSONArray d = result.getJSONArray("d");
							for(byte i=0;i<d.length();i++){
								JSONObject c = d.getJSONObject(i);
								// This local `status` is per item and hides the field of the same
								// name. Each value arrives as a string, so a non-integer makes
								// `parseInt` throw: rows added so far stay, and the remaining
								// items are skipped.
								int status = Integer.parseInt(c.getString("status"));
								int m1 = Integer.parseInt(c.getString("m1"));
								int m2 = Integer.parseInt(c.getString("m2"));
								int m3 = Integer.parseInt(c.getString("m3"));
								int m4 = Integer.parseInt(c.getString("m4"));
								int m5 = Integer.parseInt(c.getString("m5"));
								
								// Each item gets a fresh view inflated without a parent; it is
								// attached by `addView` at the end of the loop.
								View v = self.getLayoutInflater().inflate(R.layout.action_100love_item, null);
								v.setVisibility(View.VISIBLE);
								
								((TextView)v.findViewById(R.id.big_title)).setText(c.getString("title"));
								
								// An icon shows only when its count is above zero; for example, m1
								// "3" shows icon 1 and "0" hides it.
								v.findViewById(R.id.value_icon1).setVisibility(Integer.parseInt(c.getString("m1"))>0?View.VISIBLE:View.GONE);								
								((TextView)v.findViewById(R.id.value1)).setText(c.getString("m1_value"));								
								
								v.findViewById(R.id.value_icon2).setVisibility(Integer.parseInt(c.getString("m2"))>0?View.VISIBLE:View.GONE);								
								((TextView)v.findViewById(R.id.value2)).setText(c.getString("m2_value"));
								
								v.findViewById(R.id.value_icon3).setVisibility(Integer.parseInt(c.getString("m3"))>0?View.VISIBLE:View.GONE);								
								((TextView)v.findViewById(R.id.value3)).setText(c.getString("m3_value"));
								
								v.findViewById(R.id.value_icon4).setVisibility(Integer.parseInt(c.getString("m4"))>0?View.VISIBLE:View.GONE);								
								((TextView)v.findViewById(R.id.value4)).setText(c.getString("m4_value"));
								
								v.findViewById(R.id.value_icon5).setVisibility(Integer.parseInt(c.getString("m5"))>0?View.VISIBLE:View.GONE);								
								((TextView)v.findViewById(R.id.value5)).setText(c.getString("m5_value"));
																
								((TextView)v.findViewById(R.id.title_1)).setTextColor(m1>0?getResources().getColor(R.color.font_gray_1):getResources().getColor(R.color.font_drakblue_1));								
								((TextView)v.findViewById(R.id.title_2)).setTextColor(m2>0?getResources().getColor(R.color.font_gray_1):getResources().getColor(R.color.font_drakblue_1));								
								((TextView)v.findViewById(R.id.title_3)).setTextColor(m3>0?getResources().getColor(R.color.font_gray_1):getResources().getColor(R.color.font_drakblue_1));								
								((TextView)v.findViewById(R.id.title_4)).setTextColor(m4>0?getResources().getColor(R.color.font_gray_1):getResources().getColor(R.color.font_drakblue_1));								
								((TextView)v.findViewById(R.id.title_5)).setTextColor(m5>0?getResources().getColor(R.color.font_gray_1):getResources().getColor(R.color.font_drakblue_1));
								
								((TextView)v.findViewById(R.id.value1)).setTextColor(m1>0?getResources().getColor(R.color.font_gray_1):getResources().getColor(R.color.font_drakblue_1));
								((TextView)v.findViewById(R.id.value2)).setTextColor(m2>0?getResources().getColor(R.color.font_gray_1):getResources().getColor(R.color.font_drakblue_1));
								((TextView)v.findViewById(R.id.value3)).setTextColor(m3>0?getResources().getColor(R.color.font_gray_1):getResources().getColor(R.color.font_drakblue_1));
								((TextView)v.findViewById(R.id.value4)).setTextColor(m4>0?getResources().getColor(R.color.font_gray_1):getResources().getColor(R.color.font_drakblue_1));
								((TextView)v.findViewById(R.id.value5)).setTextColor(m5>0?getResources().getColor(R.color.font_gray_1):getResources().getColor(R.color.font_drakblue_1));
								
								// Item status -1 and 1 each cover the row with their own image and
								// text; any other status leaves the row uncovered.
								if(status==-1){
									v.findViewById(R.id.rl_mask).setVisibility(View.VISIBLE);
									((ImageView)v.findViewById(R.id.iv_mask)).setImageResource(R.drawable.event_1409_8);
									((TextView)v.findViewById(R.id.tv_mask)).setText("galsarex_error00001870");
								}else if(status==1){
									v.findViewById(R.id.rl_mask).setVisibility(View.VISIBLE);
									((ImageView)v.findViewById(R.id.iv_mask)).setImageResource(R.drawable.event_1409_7);
									((TextView)v.findViewById(R.id.tv_mask)).setText("galsarex_error00001869");
								}else{
									v.findViewById(R.id.rl_mask).setVisibility(View.GONE);								
								}							
								
								
								
								ll_main.addView(v);
							}	
						}
					} catch (Exception e) {
						// Any parse failure lands here and stops the loop, leaving the rows built
						// so far on screen.
						Error_log.ipart_ErrProcess(e);
					}
					break;
				case 8881:
					try {
						JSONObject result = new JSONObject(msg.getData().getString("result"));
						// "s" 1 shows a string resource, 2 shows a second message, and any other
						// value shows a third.
						if(result.getInt("s")==1){
							RareFunction.ToastMsg(self, getString(R.string.ezdating_string00000250));
						}else if(result.getInt("s")==2){
							RareFunction.ToastMsg(self, "galsarex_error00001888");
						}else{
							RareFunction.ToastMsg(self, "galsarex_error00001585");
						}
					} catch (Exception e) {
						Error_log.ipart_ErrProcess(e);
					}
					break;
			}
		}
	};
}
