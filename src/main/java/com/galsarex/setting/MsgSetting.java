/*
 * Lets the user choose who may message them and an optional sender age range. It loads the current
 * values from the server and posts them back on leaving. onCreate hides the content and starts a
 * GET, and handler parses the reply, stores the message mode, VIP level and lock flag, and calls
 * InitView to set the age checkbox, range bar and check mark. The row listener and
 * SeekBarValueChanged then edit usm, age_s and age_e in place. The back key and the home button
 * both post these values and finish, but only once a successful reply has set loaded.
 */
package com.galsarex.setting;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.function.StringParser;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.obj_class.SeekBarChangeListener;
import com.galsarex.part.IpartActivity;
import com.galsarex.ui.SeekBarWithTwoThumb;

import galsarex.com.eddate.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgSetting extends IpartActivity implements SeekBarChangeListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_msg);
	   
	    // Content stays hidden until the GET reply is handled, and stays hidden if that reply
	    // fails to parse.
	    findViewById(R.id.ll).setVisibility(View.INVISIBLE);
	    AgeOnOff = (CheckBox)findViewById(R.id.cbox_age_setting);
	    AgeVaule = (TextView)findViewById(R.id.tv_age_value);
	    MsgSettingGet();
	    RangeSeekBar = (SeekBarWithTwoThumb) findViewById(R.id.rl_setting_age_range);
	    // Bar positions 0 to 81 map to ages 18 to 99 through the fixed offset of 18 used wherever
	    // the bar is read or set.
	    RangeSeekBar.setValueMax(81);
	    RangeSeekBar.setSeekBarChangeListener(this);
	    
	   
	    AgeOnOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				RefreshView();
			}
		});
	    
	    findViewById(R.id.btn_home).setOnClickListener(Lisenter);
        findViewById(R.id.rl_all).setOnClickListener(Lisenter);
        // lockck is static, so here it holds the value from an earlier load, or 0 on first use;
        // the handler rebinds these two rows once the real lock flag arrives.
        if(lockck != 1){
        	findViewById(R.id.rl_friend).setOnClickListener(Lisenter);
            findViewById(R.id.rl_cannot_msg).setOnClickListener(Lisenter);
        }
	   
	    
	}
	
	@Override
	public void onBackPressed() {
		// Same save rule as the home button: an unchecked box sends 0,0, which InitView reads back
		// as no age filter.
		if(!loaded){
			// Nothing was loaded, so there is nothing to save.
		}else if(AgeOnOff.isChecked()){
			MsgSettingPost(usm,age_s,age_e);
		}else{
			MsgSettingPost(usm,0,0);
		}
		finish();
	};
	
	
	public void MsgSettingGet(){
		// One dialog is created lazily and reused; the handler dismisses it for either GET reply
		// code and for the POST reply.
		if(m_progress == null)
			m_progress = new ProgressDialog(self);
		m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
		m_progress.show();
		
		String URL = AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN + "/user/app_user_mod_status.php?t=get";
		new HttpLoader(URL, handler, 1992, -1992).setGet().start();
	}
	
	public void MsgSettingPost(int user_show_msg,int age_f,int age_t){
		String URL = AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/api/apps/user/app_user_mod_status.php?t=set";
		new HttpLoader(URL, handler, 8686, -8686)
				.set_paraData("user_show_msg", user_show_msg)
				.set_paraData("agef", age_f)
				.set_paraData("aget", age_t)
				.setPost()
				.start();
	
	}
	
	void RefreshView(){
		// Checking resets the filter to the full 18~99 range (bar 0..81), while unchecking marks
		// the range as off with -1 and hides the age controls.
		if(AgeOnOff.isChecked()){
			age_s = 18;
			age_e = 99;
			RangeSeekBar.setDefaultMin(0);
			RangeSeekBar.setDefaultMax(81);
			RangeSeekBar.init();
			AgeVaule.setText(String.valueOf(18)+"~"+String.valueOf(99));
			findViewById(R.id.div_age).setVisibility(View.VISIBLE);
			findViewById(R.id.textView10).setVisibility(View.VISIBLE);
		}else{
			age_s = -1;
			age_e = -1;
			findViewById(R.id.div_age).setVisibility(View.GONE);
			findViewById(R.id.textView10).setVisibility(View.GONE);
		}
	}
	void InitView(int age_s,int age_e,int vip_level,int user_show_msg,int lock){
		// Before the loaded range is set, as RefreshView resets it.
		RefreshView();
		// A server pair of 0 means no filter. For example, agef 25 and aget 40 check the box and
		// set the bar to 7..22; if either value is 0, the full-range default is shown instead.
		if (age_s!=0&&age_e!=0) {
			// Checking fires the listener set in onCreate, whose reset to 18~99 is then
			// overwritten by the assignments below.
			AgeOnOff.setChecked(true);
			this.age_s=age_s;
			this.age_e=age_e;
			RangeSeekBar.setDefaultMin(age_s - 18);
			RangeSeekBar.setDefaultMax(age_e - 18);
			RangeSeekBar.init();
			AgeVaule.setText(String.valueOf(age_s)+"~"+String.valueOf(age_e));
		}else{
			RangeSeekBar.setDefaultMin(0);
			RangeSeekBar.setDefaultMax(81);
			AgeVaule.setText(String.valueOf(18)+"~"+String.valueOf(99));
			RangeSeekBar.init();
		}
		
		// Maps the server mode to a check-mark index: 1 is all (0), 2 is friends (1), 0 is no
		// messages (2); the row listener applies the inverse mapping when a row is tapped.
		switch (user_show_msg) {
			case 0:
				ck_msg_view(2);
				break;
			case 1:
				ck_msg_view(0);
				break;
			case 2:
				ck_msg_view(1);
				break;
			default:
				break;
		}
	}
 	/**
 	 * 8686 is the POST reply, which is only parsed, with parse errors printed; 1992 and -1992 are
 	 * both handled as the GET reply.
 	 */
 	public Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
	
			
			case 8686:
				if(m_progress != null)
					m_progress.dismiss();
				try {
					JSONObject fetch_result = new JSONObject(msg.getData().getString("result"));
					fetch_result.getInt("s");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				break;
			case 1992:
			case -1992:
				if(m_progress != null)
					m_progress.dismiss();
				try {
					JSONObject fetch_result = new JSONObject(msg.getData().getString("result"));
					JSONObject re_data = new JSONObject(fetch_result.getString("data"));
					// Only a reply with s equal to 1 updates state and sets loaded; otherwise the
					// content is still shown, but leaving the screen posts nothing.
					if(fetch_result.getInt("s") == 1){
						usm=re_data.getInt("user_show_msg");
						
						vipck=re_data.getInt("vip_level");
						lockck=re_data.getInt("lock");
						// A locked account (lock 1) gets a null listener on the two restricted
						// rows, which replaces any listener bound in onCreate.
						View.OnClickListener rowLisenter = lockck != 1 ? Lisenter : null;
						findViewById(R.id.rl_friend).setOnClickListener(rowLisenter);
						findViewById(R.id.rl_cannot_msg).setOnClickListener(rowLisenter);
						
						
						  InitView(re_data.getInt("agef"),re_data.getInt("aget"),re_data.getInt("vip_level"),re_data.getInt("user_show_msg"),
								re_data.getInt("lock"));
						loaded = true;
						if(re_data.getInt("lock") == 1){
							findViewById(R.id.tv_lock).setVisibility(View.VISIBLE);
							((TextView)findViewById(R.id.tv_lock)).setText(StringParser.iPairStrFormat(
							"galsarex_error00001913", String.valueOf(re_data.getString("lock_dt"))));
						}
						
						vipck=re_data.getInt("vip_level");
					}
					findViewById(R.id.ll).setVisibility(View.VISIBLE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
				break;
			}
		}
	};
	
	/**
	 * Shows exactly one check mark: 0 for all, 1 for friends, 2 for no messages; any other value
	 * leaves the marks as they are.
	 */
	void ck_msg_view(int lock_ck){
		switch (lock_ck) {
		case 0:
			findViewById(R.id.ck_all).setVisibility(View.VISIBLE);
			findViewById(R.id.ck_friend).setVisibility(View.GONE);
			findViewById(R.id.ck_cannot_msg).setVisibility(View.GONE);
			break;
		case 1:
			findViewById(R.id.ck_all).setVisibility(View.GONE);
			findViewById(R.id.ck_friend).setVisibility(View.VISIBLE);
			findViewById(R.id.ck_cannot_msg).setVisibility(View.GONE);
			break;
		case 2:
			findViewById(R.id.ck_all).setVisibility(View.GONE);
			findViewById(R.id.ck_friend).setVisibility(View.GONE);
			findViewById(R.id.ck_cannot_msg).setVisibility(View.VISIBLE);
			break;
		}
	}

	private View.OnClickListener Lisenter = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.btn_home:
			
				if(!loaded){
					// Nothing was loaded, so there is nothing to save.
				}else if(AgeOnOff.isChecked()){
					
					MsgSettingPost(usm, age_s, age_e);
				}else{
					MsgSettingPost(usm, 0, 0);
				}
				finish();
				break;
			case R.id.rl_all:
				ck_msg_view(0);
				usm=1;
				break;
			case R.id.rl_friend:
				// Restricted modes need vip_level above 0; without it, a toast appears and the
				// mark and usm stay unchanged.
				if (vipck>0) {
					ck_msg_view(1);
					usm=2;
				}else{
					RareFunction.ToastMsg(self,"galsarex_error00001912");
				}
				
				
				break;
			case R.id.rl_cannot_msg:
				
				if (vipck>0) {
					ck_msg_view(2);
					usm=0;
				}else{
					RareFunction.ToastMsg(self,"galsarex_error00001912");
				}
				break;
				
			}
		}
	};
	
	ProgressDialog m_progress = null;
	
	
	SeekBarWithTwoThumb RangeSeekBar;
	CheckBox AgeOnOff;
	TextView AgeVaule;
	/**
	 * -1 marks the filter as off; saving then sends 0,0, as decided by the checkbox.
	 */
	int age_s=-1,age_e=-1;
	boolean loaded = false;
    /**
     * Static, so these values persist across instances of this activity.
     */
    static int usm,
    vipck,
    lockck;

	/**
	 * Keeps age_s and age_e in step with the bar; for example, positions 7 and 22 give 25~40,
	 * which is what a later save posts.
	 */
	@Override
	public void SeekBarValueChanged(int currentValue, int secendvalue) {
		// seek bar positions are offsets from the minimum age of 18
		age_s=currentValue+18;
		age_e=secendvalue+18;
		AgeVaule.setText(String.valueOf(age_s)+"~"+String.valueOf(age_e));
		
	}

}
