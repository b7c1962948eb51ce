/*
 * Collects a short text message or a voice clip for another user and returns it to the calling
 * activity through setResult, then closes with a slide-down animation. onCreate reads options from
 * the intent extras, and a missing user_no ends the screen at once. A press on the send button
 * either returns the text directly or, when isAskOpen is set, sends an HTTP check whose reply
 * reaches the shared handler as message 77. The reply can open a choice dialog that picks the
 * result type. Holding the record button starts VoiceProcess and a one-second timer, and releasing
 * it or reaching 31 ticks stops recording. Every result carries any TAG, TAG2 and TAG3 values
 * passed in.
 */
package com.galsarex.part;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galsarex.config.AppConfig;
import com.galsarex.function.CommonFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.moudle.VoiceProcess;
import com.galsarex.obj_class.RecTimeTask;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class IpartInput extends IpartActivity {
	/**
	 * Result codes for setResult form one chain: 455359, INPUT_CANCEL 455360, INPUT_TEXT 455361,
	 * INPUT_VOICE_OK 455362 (INPUT_TEXT + 1) and INPUT_VOICE_FAIL 455363 (INPUT_TEXT + 2), so
	 * VOICE_OK is declared after VOICE_FAIL but is the lower value.
	 */
	final static public int COMMON_INPUT_CALL = 455359,
			INPUT_CANCEL = COMMON_INPUT_CALL + 1, INPUT_TEXT = INPUT_CANCEL + 1,
			INPUT_VOICE_FAIL = INPUT_TEXT + 2,INPUT_VOICE_OK = INPUT_TEXT + 1;
	// 當 finish 時的動作
	final static public String INPUT_RESULT_KEY = "message_result",INPUT_RESULT_TYPEKEY = "message_Type_result";// 回傳的key

	Activity self;

	/**
	 * Recording state shared by the touch listener and the handler: -1 idle, 0 recording, 127
	 * stopping. A new press starts recording only when the value is neither 0 nor 127, and handler
	 * case 444 resets it to -1.
	 */
	byte recAction = -1;
	/**
	 * Passed unchanged to stop_rec. No code here assigns it, so it stays 0.
	 */
	int Notify_index = 0;
	String user_no = null;
	/**
	 * Sent to the server as word_limit when isAskOpen is set. An intent extra read with getShort
	 * can replace the 300 default.
	 */
	short world_limit = 300;
	
	VoiceProcess rec = null;
	Timer rec_timer = null;
	
	boolean isAskOpen = false;
	boolean isCanVoice= true;
	/**
	 * Created lazily and reused by both stop paths. Case 444 dismisses it and clears the reference
	 * so a later stop builds a fresh dialog.
	 */
	private ProgressDialog m_progress = null; // 等待的progress子跳跳
	String Tag = null,Tag2 = null,Tag3 = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.common_input_layout);
		((ImageButton) findViewById(R.id.btn_home))
				.setOnClickListener(homeClickListener);
		btn_chat_send = (Button) findViewById(R.id.btn_chat_send);
		btn_chat_send.setOnClickListener(btn_sendListener);
		btn_rec = (Button) findViewById(R.id.btn_rec);
		
		{
			// Each option keeps its field default unless its key is present, so a caller may pass
			// any subset of these extras.
			Bundle bundle = this.getIntent().getExtras();

			if (bundle != null) {
				if (bundle.containsKey("isCanVoice")) {
					isCanVoice = bundle.getBoolean("isCanVoice");
				}
				if (bundle.containsKey("isAskOpen")) {
					isAskOpen = bundle.getBoolean("isAskOpen");
				}
				if (bundle.containsKey("user_no")) {
					user_no = bundle.getString("user_no");
				}
				if (bundle.containsKey("world_limit")) {
					world_limit = bundle.getShort("world_limit");
				}
				if (bundle.containsKey("TAG")) {
					Tag = bundle.getString("TAG");
				}if (bundle.containsKey("TAG2")) {
					Tag2 = bundle.getString("TAG2");
				}if (bundle.containsKey("TAG3")) {
					Tag3 = bundle.getString("TAG3");
				}
				
			}	
 			
		}
		
		// A missing user_no, including no extras at all, closes the screen before any listener is
		// wired. Because of this return, the later getExtras() calls for name and photo always run
		// on a non-null bundle.
		if(user_no == null){
			finish();
			overridePendingTransition(R.anim.not_move, R.anim.slid_down_out);
			return;
		}
		
		// Without voice, the record row is hidden and the button only shows a toast. Its listener
		// returns false, so the event is not consumed.
		if(isCanVoice)
			btn_rec.setOnTouchListener(voice_rec);
		else{
			findViewById(R.id.rec_layout).setVisibility(View.GONE);
			btn_rec.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Toast.makeText(self, "galsarex_error00000108", Toast.LENGTH_SHORT).show();
					return false;
				}
			});
		}
 		
		((TextView)findViewById(R.id.tv_title)).setText(this.getIntent().getExtras().getString("name"));
		ImageView iv_photo = (ImageView) findViewById(R.id.iv_photo);
		if(this.getIntent().getExtras().containsKey("photo")){
			// The handler is passed along. Case 987 later receives the ImageBox in msg.obj and
			// pushes its bitmap into the view.
			IpartImageCenter.LoadBmp( handler, iv_photo, this.getIntent().getExtras().getString("photo"), "IpartInput");
		}
		
		
	}

	// 所有此類功能的 handler
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			final Bundle bundle = msg.getData();
			String jsonString = null;
			switch (msg.what) {
			// Shows a non-cancelable alert whose only button finishes the activity, so the user
			// cannot stay on the screen after it appears.
			case 44444: {
				AlertDialog.Builder builder = new AlertDialog.Builder(self);
				builder.setTitle(null);
				builder.setMessage("galsarex_error00000188") ;
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.ezdating_string00000148,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {// 按下按鈕時要做的動作
								finish();
							}
						});
				builder.show();
			}
				break;
			case 444: {
				if (m_progress != null) {
					m_progress.dismiss();
					m_progress = null;
				}
				recAction = -1;
			}
				break;
			case 987: {// 下載圖片到相框
				((ImageBox) msg.obj).setBitmapToViewAndDestory();
			}
				break;
			// 77 is the message code given to HttpLoader in MsgSend_openBox. Bundle key result
			// holds the JSON reply, and field s selects the branch: 1 opens a choice dialog, while
			// every other value returns the text as type 0.
			case 77:// 檢查條件回覆時
				
				try {
					jsonString=bundle.getString("result");
					final JSONObject json = new JSONObject(jsonString);

					int mstatus = json.getInt("s");

					if (mstatus == 1) {
						
						// The text is read back from the message bundle under key text, the same
						// name MsgSend_openBox passes to set_appendData. The dialog callbacks
						// capture it as final.
						final String text = bundle.getString("text");
						bundle.getString("tno");
						bundle.getInt("word_limit");
						bundle.getInt("open_type");
						final AlertDialog.Builder builder = new AlertDialog.Builder(
								self);
						// The item order sets which in the click switch: index 0 the Cbutton label
						// (empty when Cbutton is null), index 1 the Ibutton label, and index 2 the
						// send-directly entry.
						CharSequence[] tempString = {
								json.isNull("Cbutton")?"":json.getString("Cbutton")
								,json.getString("Ibutton")
								,"galsarex_error00000499"
								};

						TextView title = new TextView(self);
						title.setText(json.getString("title"));
						title.setPadding(8, 8, 8, 8);
						title.setTextColor(self.getResources().getColor(
								R.color.font_white));
						// builder2 shows the choice list. The separate builder is filled only
						// after an item is picked and is used for the confirmation.
						AlertDialog.Builder builder2 = new AlertDialog.Builder(
								self);
						builder2.setTitle(R.string.ezdating_string00000201);
						builder2.setView(title);
						builder2.setItems(tempString,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										switch (which) {
										case 0:
											try{
												// A positive Cpay opens a confirmation with the Cmsg
												// text that returns the text with type 2. Zero or
												// negative only shows a toast and the screen stays
												// open. A missing key is caught and logged.
												int cpay = json.getInt("Cpay");
												if(cpay>0){
													builder.setTitle(null);
													builder.setMessage(json.getString("Cmsg"));
													builder.setPositiveButton(R.string.ezdating_string00000148,
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	Intent intent = new Intent();
																	intent.putExtra(INPUT_RESULT_KEY,	text);
																	intent.putExtra(INPUT_RESULT_TYPEKEY,2);
																	if(Tag != null)
																		intent.putExtra("TAG", Tag);
																	if(Tag2 != null)
																		intent.putExtra("TAG2", Tag2);
																	if(Tag3 != null)
																		intent.putExtra("TAG3", Tag3);
																	// 插入回傳的key值
																	setResult(INPUT_TEXT,intent);
																	finish();
																	overridePendingTransition(R.anim.not_move, R.anim.slid_down_out);
																	dialog.dismiss();
																}
															});
													builder.setNegativeButton(R.string.ezdating_string00000005,
															new DialogInterface.OnClickListener() {
																// 按下按鈕時要做的動作
																public void onClick(
																		DialogInterface dialog,
																		int id) {
																	dialog.dismiss();
																}
															});
													
													// isFinishing is checked because the activity may
													// already be closing before this dialog callback
													// runs, and a dialog shown then could fail.
													if (!self.isFinishing())
														builder.show();
												}else{
													Toast.makeText(self, "galsarex_error00000181", Toast.LENGTH_LONG).show();
												}
											}catch(Exception ex){
												Error_log.ipart_ErrProcess(ex, json.toString());
											}
											
											break;
										case 1:
 											try{
 												// Mirrors option 0 with type 1, using the Ibutton
 												// label on the confirm button. A non-positive Ipay
 												// calls CommonFunction.ValueAdd instead of returning
 												// a result.
 												int ipay = json.getInt("Ipay");
 												if(ipay>0){
													builder.setTitle(null);
													builder.setMessage(json.getString("Imsg"));
													builder.setPositiveButton(json.getString("Ibutton"),
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	Intent intent = new Intent();
																	intent.putExtra(INPUT_RESULT_KEY,	text);
																	intent.putExtra(INPUT_RESULT_TYPEKEY,1);
																	if(Tag != null)
																		intent.putExtra("TAG", Tag);
																	if(Tag2 != null)
																		intent.putExtra("TAG2", Tag2);
																	if(Tag3 != null)
																		intent.putExtra("TAG3", Tag3);
																	// 插入回傳的key值
																	setResult(INPUT_TEXT,intent);
																	finish();
																	overridePendingTransition(R.anim.not_move, R.anim.slid_down_out);
																	dialog.dismiss();
																}
															});
													builder.setNegativeButton(R.string.ezdating_string00000005,
															new DialogInterface.OnClickListener() {
																// 按下按鈕時要做的動作
																public void onClick(
																		DialogInterface dialog,
																		int id) {
																	dialog.dismiss();
																}
															});
													
													if (!self.isFinishing())
														builder.show();
 												}else{
 													CommonFunction.ValueAdd(self);
 												}
 											}catch(Exception ex){
 												Error_log.ipart_ErrProcess(ex, json.toString());
 											}
											
											break;
											
										// Returns type 0 straight away with no confirmation. Type
										// values used here: 0 direct, 1 from the Ipay option, 2
										// from the Cpay option.
										case 2://直接寄出
											Intent intent = new Intent();
											intent.putExtra(INPUT_RESULT_KEY,	text);
											intent.putExtra(INPUT_RESULT_TYPEKEY,0);
											if(Tag != null)
												intent.putExtra("TAG", Tag);
											if(Tag2 != null)
												intent.putExtra("TAG2", Tag2);
											if(Tag3 != null)
												intent.putExtra("TAG3", Tag3);
											// 插入回傳的key值
											setResult(INPUT_TEXT,intent);
											finish();
											overridePendingTransition(R.anim.not_move, R.anim.slid_down_out);
											break;
										
										}
									}
								});
						if (!self.isFinishing())
							builder2.show();

					} else if (mstatus == -95) {

						String text = bundle.getString("text");
						Intent intent = new Intent();
						intent.putExtra(INPUT_RESULT_KEY,	text);
						intent.putExtra(INPUT_RESULT_TYPEKEY,0);
						if(Tag != null)
							intent.putExtra("TAG", Tag);
						if(Tag2 != null)
							intent.putExtra("TAG2", Tag2);
						if(Tag3 != null)
							intent.putExtra("TAG3", Tag3);
						// 插入回傳的key值
						setResult(INPUT_TEXT,intent);
						finish();
						overridePendingTransition(R.anim.not_move, R.anim.slid_down_out);
					

					} else {
						String text = bundle.getString("text");
						Intent intent = new Intent();
						intent.putExtra(INPUT_RESULT_KEY,	text);
						intent.putExtra(INPUT_RESULT_TYPEKEY,0);
						if(Tag != null)
							intent.putExtra("TAG", Tag);
						if(Tag2 != null)
							intent.putExtra("TAG2", Tag2);
						if(Tag3 != null)
							intent.putExtra("TAG3", Tag3);
						// 插入回傳的key值
						setResult(INPUT_TEXT,intent);
						finish();
						overridePendingTransition(R.anim.not_move, R.anim.slid_down_out);
					}
				} catch (JSONException e) { 
					Error_log.ipart_ErrProcess(e, jsonString);
				} catch (ParseException e) {
					Error_log.ipart_ErrProcess(e, jsonString);
				} catch (Exception e) {
					Error_log.ipart_ErrProcess(e, jsonString);
				}

				break;

			// Voice success: the incoming message bundle is reused as the result extras, with
			// msg.obj's string under INPUT_RESULT_KEY plus the tags. The progress dialog is
			// dismissed before finishing.
			case 6654:
				bundle.putString(INPUT_RESULT_KEY,	msg.obj.toString());
				if(Tag != null)
					bundle.putString("TAG", Tag);
				if(Tag2 != null)
					bundle.putString("TAG2", Tag2);
				if(Tag3 != null)
					bundle.putString("TAG3", Tag3);
				Intent intent_3 = new Intent();
				intent_3.putExtras(bundle);
				// 插入回傳的key值
				setResult(INPUT_VOICE_OK, intent_3);
				if(m_progress != null)
					m_progress.dismiss() ;
				finish();
				overridePendingTransition(R.anim.not_move, R.anim.slid_down_out);
				break;

			// Same as 6654 but reports INPUT_VOICE_FAIL, so the caller can tell the two outcomes
			// apart by result code alone.
			case -6654:
				bundle.putString(INPUT_RESULT_KEY,	msg.obj.toString());
				if(Tag != null)
					bundle.putString("TAG", Tag);
				if(Tag2 != null)
					bundle.putString("TAG2", Tag2);
				if(Tag3 != null)
					bundle.putString("TAG3", Tag3);
				Intent intent_4 = new Intent();
				intent_4.putExtras(bundle);
				// 插入回傳的key值
				setResult(INPUT_VOICE_FAIL, intent_4);
				if(m_progress != null)
					m_progress.dismiss() ;
				finish();
				overridePendingTransition(R.anim.not_move, R.anim.slid_down_out);
				break;
				
			case 778878 : //錄音計時
			{
				// arg1 is shown as seconds with one leading zero below 10, for example 7 becomes
				// 00:07 and 25 becomes 00:25. Values of 60 or more would print past two digits.
				TextView tv = (TextView)findViewById(R.id.rec_time);
				if(msg.arg1 < 10)
					tv.setText("00:0"+msg.arg1);
				else
					tv.setText("00:"+msg.arg1);
				
				// At the 31st tick the code stops recording itself in the same way as a finger
				// release. Setting recAction to 127 makes the later ACTION_UP skip a second
				// stop_rec call.
				if(msg.arg1>=31){
					if(rec_timer != null){
						rec_timer.cancel();
						rec_timer = null;
					}
					
					recAction = 127;
					btn_rec.setText("galsarex_error00000102");
					((RelativeLayout)findViewById(R.id.ll_shadow)).setVisibility(View.INVISIBLE);
					
					if(m_progress== null){
			    		m_progress = new ProgressDialog(self);
			    		
			    	}
					m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
		    		m_progress.setCancelable(false);
		    		m_progress.show() ;
					rec.stop_rec(Notify_index) ;
				}
			}	break;
			}

		}

	};
	
 	private View.OnTouchListener voice_rec  = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Returns false for every event, so the button's own press handling still runs.
			int action = event.getAction();

			switch (action) {
		 	case MotionEvent.ACTION_DOWN:
		 		// Only an idle state starts recording, so repeated DOWN events while recording or
		 		// stopping do nothing. Any old timer is cancelled before the new one is created,
		 		// so only one timer ever ticks.
		 		if (recAction != 0 && recAction != 127 ) {
					recAction = 0;
					btn_rec.setText("galsarex_error00000103");
					((RelativeLayout)findViewById(R.id.ll_shadow)).setVisibility(View.VISIBLE);
					rec = new VoiceProcess(MainActivity.getMain(), handler);
					rec.start_rec() ;
					if(rec_timer!=null)
						rec_timer.cancel();
					rec_timer = new Timer();
					// Schedules a tick immediately and then every 1000 ms. The ticks reach the
					// handler, where case 778878 updates the clock.
					rec_timer.schedule(new RecTimeTask(handler), 0, 1000);
		 		}
				break;
		 		
		 	case MotionEvent.ACTION_UP:
		 		 		
		 		// Skipped once a stop is already under way (127), which prevents a second stop_rec
		 		// after the 31-second auto-stop. The timer is cancelled first so no more ticks
		 		// arrive while the progress dialog is up.
		 		if (recAction != 127) {
		 			if(rec_timer != null){
						rec_timer.cancel();
						rec_timer = null;
					}
		 			if(m_progress== null){
			    		m_progress = new ProgressDialog(self);
			    		
			    	}
					m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
		    		m_progress.setCancelable(false);
		    		m_progress.show() ;
		    		recAction = 127;
		    		
					btn_rec.setText("galsarex_error00000102");
					((RelativeLayout)findViewById(R.id.ll_shadow)).setVisibility(View.INVISIBLE);
					rec.stop_rec(Notify_index) ;
					
		 		}	
		 		
		 		break;
			
			}
			return false;
		}
	};
	
	Button btn_chat_send,btn_rec;

	private View.OnClickListener btn_sendListener = new View.OnClickListener() {
		public void onClick(View v) {
			EditText et = (EditText) findViewById(R.id.edt_message);
			// Empty input is ignored, so nothing is sent or returned for a blank field.
			if (et.getText() != null && !"".equals(et.getText().toString())) {
				MsgSend_openBox(et.getText().toString(),isAskOpen) ;
			}
		}
	};
	
	/**
	 * Returns true once the request is queued or the result is set, and false only if an exception
	 * is thrown. When isAskOpen is set the screen stays open until the handler gets reply 77.
	 */
	public boolean MsgSend_openBox(final String text,boolean isAskOpen){
		try{
  			String u_url;
 			if(isAskOpen){
  				u_url = AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN
  				+ "/guestbook/api_relationship_check.php?";
  				// tu and t go as request parameters. word_limit, open_type, text and tno are
  				// attached as append data and are expected back with the reply message.
  				new HttpLoader(u_url, handler, 77)
 				.set_paraData("tu", String.valueOf(user_no))
 				.set_paraData("t", 2)
 				.set_appendData("word_limit", world_limit)
 				.set_appendData("open_type", 2)
 				.set_appendData("text", text)
 				.set_appendData("tno", user_no)
 				.setGet();
  				
  			}else{//不用詢問，直接返回
  				Intent intent = new Intent();
				intent.putExtra(INPUT_RESULT_KEY,	text);
				intent.putExtra(INPUT_RESULT_TYPEKEY,0);
				if(Tag != null)
					intent.putExtra("TAG", Tag);
				if(Tag2 != null)
					intent.putExtra("TAG2", Tag2);
				if(Tag3 != null)
					intent.putExtra("TAG3", Tag3);
				// 插入回傳的key值
				setResult(INPUT_TEXT,intent);
				finish();
				overridePendingTransition(R.anim.not_move, R.anim.slid_down_out);
  			}
 			return true;
  		}catch(Exception ex){
  			return false;
  		}
 	}
	
	private View.OnClickListener homeClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			// Cancel sets only a result code with no intent, so the caller receives no text or
			// tags. The back button behaves the same way.
			setResult(INPUT_CANCEL);
			finish();
			overridePendingTransition(R.anim.not_move, R.anim.slid_down_out);
		}
	};

	@Override
	public void onBackPressed() {
		setResult(INPUT_CANCEL);
		finish();
		overridePendingTransition(R.anim.not_move, R.anim.slid_down_out);
	}
}
