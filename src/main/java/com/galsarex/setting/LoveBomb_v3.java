/*
 * Sends a free love bomb that uses one of the user's custom statements, aimed at one of two
 * targets. It sets result 777 when the last free use is spent. onCreate reads the free count and
 * the statement list from the launching Intent, fills the labels, wires the target picker and the
 * send button, and then setcustomMsg preselects the first statement. send posts the request. The
 * handler's 302 branch toasts the outcome, stamps the send time and finishes.
 */
package com.galsarex.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.RareFunction;
import com.galsarex.function.StringParser;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoveBomb_v3 extends IpartActivity {

	/**
	 * seq_id of the chosen statement. It stays null until setcustomMsg or the picker sets it, and
	 * while it is null sending is blocked.
	 */
	String select_optionVal=null;
	/**
	 * Sent as number: onCreate sets it to 50 for female users and 5 otherwise.
	 */
	int select_numsVal=5;
	/**
	 * True when the first target entry is picked; sent as msgTarget 1, otherwise 0.
	 */
	boolean isSendMessageBorad=true;
	String pay_type="free";
	/**
	 * Remaining free uses, taken from the Intent. Sending happens only while it is above 0, and
	 * each successful send lowers it by one.
	 */
	int freeCount=0;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.lovebomb_dialog_v3);
		
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();	
			}
		});
		findViewById(R.id.iv_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {//go love bomb self define message
					startActivity(new Intent(self, LoveBombSelfMsg.class));	
			}
		});
		

		
		if (UserConfig.getInstance().isFemale()) 
			select_numsVal =50; //for female
		else
			select_numsVal =5;  //for male
		
		// Any exception in this setup, including a JSON error from setcustomMsg, is only printed
		// and skips the steps after it.
		try{
			freeCount=getIntent().getIntExtra("left", 0);//單點Love Bomb免費可用數(大於0可用)
			if(freeCount>0){
				if (UserConfig.getInstance().isFemale()) {
					((TextView) findViewById(R.id.tv_usenum_text)).setText( StringParser.iPairStrFormat(getString(R.string.ezdating_string00000074), String.valueOf(freeCount)));
				}else{
					((TextView) findViewById(R.id.tv_usenum_text)).setText( 
						"galsarex_error00002132"+
						StringParser.iPairStrFormat( "galsarex_error00002145", String.valueOf(freeCount), "5"));
				}
			}else{
				((TextView) findViewById(R.id.tv_usenum_text)).setText("galsarex_error00001810");
			}
			final String[] target_arr={"galsarex_error00000098", "galsarex_error00001805"};
			findViewById(R.id.click_target).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(self);
					builder.setItems(target_arr,new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										isSendMessageBorad = (which==0)? true: false;
										((TextView)findViewById(R.id.tv_target)).setText(target_arr[which]);
										dialog.dismiss();
									}
					});
					builder.show();
				}
			});

			findViewById(com.facebook.R.id.button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap with no free uses left or no chosen statement does nothing and shows
					// no message.
					if(freeCount>0 && select_optionVal!=null)
						send();
				}
			});
			setcustomMsg();
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	/**
	 * Parses the stmt_custom extra into parallel id, word and short-word arrays. Only a
	 * stmt_custom_status of 1 fills these arrays and wires the picker. With any other status,
	 * including the default of -1, select_optionVal stays null and sending stays blocked.
	 */
	void setcustomMsg() throws JSONException{
		JSONArray array = new JSONArray(getIntent().getStringExtra("stmt_custom"));
	
		final int stmt_custom_status = getIntent().getIntExtra("stmt_custom_status",-1);
		final String[] stmt_custom_list_id = new String[array.length()];
		final String[] stmt_custom_list_word = new String[array.length()];
		final String[] sub_word = new String[array.length()];
		
		if(array.length()==0){
			findViewById(R.id.iv_setting).setVisibility(View.GONE);
		}
		
		if(stmt_custom_status==1){
			for(int i=0;i<array.length();i++){
				stmt_custom_list_id[i] = array.getJSONObject(i).getString("seq_id");
				stmt_custom_list_word[i] = array.getJSONObject(i).getString("word");
				// Picker labels cut a word to 10 characters plus three dots: a 14-character word
				// shows its first 10 characters, while a 10-character word is kept whole.
				if(stmt_custom_list_word[i].length() > 10){
					sub_word[i] = stmt_custom_list_word[i].subSequence(0, 10)+"...";
				}else
					sub_word[i] = stmt_custom_list_word[i];
			}
			// The first statement is shown and chosen by default; with no statements, the send
			// button is grayed and disabled instead.
			if(array.length()>0){
				((TextView) findViewById(R.id.tv_lovebombtext_self)).setText(stmt_custom_list_word[0]);
				((TextView) findViewById(R.id.tv_lovebombtext_self)).setGravity(Gravity.LEFT);
				((TextView) findViewById(R.id.tv_lovebombtext_self)).setSelected(true);
				((TextView) findViewById(R.id.tv_lovebombtext_self)).setTextColor(getResources().getColor(R.color.font_333));
				((TextView) findViewById(R.id.tv_lovebombtext_self)).setGravity(Gravity.FILL_VERTICAL);
				((RelativeLayout) findViewById(R.id.click_selftext)).setBackgroundResource(R.drawable.table_style_1);
				select_optionVal =stmt_custom_list_id[0];
			}else{
				((Button) findViewById(com.facebook.R.id.button)).setBackgroundResource(R.drawable.btn_gray_1);
	 			((Button) findViewById(com.facebook.R.id.button)).setEnabled(false);
			}
			findViewById(R.id.click_selftext).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The picker lists the short words but shows and selects the full word and id
					// at the chosen index; with no statements, a tap opens LoveBombSelfMsg.
					if(stmt_custom_list_word.length > 0){
						AlertDialog.Builder builder = new AlertDialog.Builder(self);
						builder.setItems(sub_word,new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										

											((TextView)findViewById(R.id.tv_lovebombtext_self)).setText(stmt_custom_list_word[which]);
											((TextView)findViewById(R.id.tv_lovebombtext_self)).setSelected(true);
											select_optionVal = stmt_custom_list_id[which];
											dialog.dismiss();
										}
						});
						builder.show();
					}else{
						startActivity(new Intent(self, LoveBombSelfMsg.class));	
					}
				}
			});
		}
	}
	
	
	private ProgressDialog m_progress = null;
	void send(){
		// Posts fixed from, to and empty statement values along with the chosen statement's
		// seq_id; the reply reaches the handler as 302 or -302.
		new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/chat/app_send_love_add.php?",handler,302,-302)
			.set_paraData("act","do")
			.set_paraData("msgTarget", isSendMessageBorad?"1":"0")
			.set_paraData("from", 18)
			.set_paraData("to", 99)
			.set_paraData("statement", "")
			.set_paraData("number", select_numsVal )
			.set_paraData("pay_type", pay_type)
			.set_paraData("stmt_custom", 1)
			.set_paraData("statement_custom", select_optionVal)
			.setPost()
			.start();
		// Created lazily with its message set once, and shown after the request starts; the 302
		// and -302 branches null the field, so the next send builds a new dialog.
		if (m_progress == null) {
			m_progress = new ProgressDialog(self);
			m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
		}
		m_progress.show();

	}
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The 31 and -31 branches dismiss the dialog without clearing the field.
			case -31:
				if (m_progress != null) {
					m_progress.dismiss();
				}
				break;
			case -302:
				if (m_progress != null) {
					m_progress.dismiss();
					m_progress = null;
				}
				RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000236));
				break;
			case 302:
				try {
					if (m_progress != null) {
						m_progress.dismiss();
						m_progress = null;
					}
					JSONObject r = new JSONObject(msg.getData().getString("result"));
					int status = r.getInt("s");
					switch(status){
					case 10:
					case 11:
						RareFunction.ToastMsg(self,"galsarex_error00001899");
						break;
					case 1:
						RareFunction.ToastMsg(self,"galsarex_error00001136");
						
						  // Stores the current time under LoveBombTimeMark in the ipart
						  // preferences.
						  SharedPreferences pref = getSharedPreferences("ipart",0);
					      Editor editor = pref.edit();
					      editor.putLong("LoveBombTimeMark", System.currentTimeMillis()).commit();
						
						// With freeCount at 1, it drops to 0 and 777 is set; with freeCount at 3,
						// it drops to 2 and no result is set.
						if(--freeCount == 0)
						{
							setResult(777);
						}
					
						finish();
						break;
					default:
						// Any other status shows the server's sysDesc text and keeps the screen
						// open.
						RareFunction.ToastMsg(self, r.getString("sysDesc"));
					}
					
				}catch (JSONException  e) {Error_log.ipart_ErrProcess(e,msg);} catch (NumberFormatException  e) {Error_log.ipart_ErrProcess(e,msg); } catch (Exception  e) {Error_log.ipart_ErrProcess(e,msg); }
				break;
				
			case 31:
				try {
					if (m_progress != null) {
						m_progress.dismiss();
					}
					String re = msg.getData().getString("result");
					// Passes the raw result and the reply bundle, with a fixed label, to
					// CommonFunction.OpenRelationCheck.
					CommonFunction.OpenRelationCheck(self,re,msg.getData(),"打招呼");
						
				}catch (ParseException e) {Error_log.ipart_ErrProcess(e,msg.getData().getString("result")); } 
			catch (Exception  e) {Error_log.ipart_ErrProcess(e,msg.getData().getString("result")); }
			break;

			}
		}
	};

}
