/*
 * Shows an interest card with the user's own photo from UserConfig beside another member's photo,
 * nickname and age, and lets the user open that interest. The button runs checkIPoint, which posts
 * a check whose reply handler case 111 passes to CommonFunction.OpenRelationCheck. A reply in case
 * 11 with s equal to 1 asks for confirmation. Confirming, or returning from request 117 with
 * result 5550, posts interestOpen, and its success in case 12 returns result 7734 with the
 * member's number. The m_loadingMore flag and the shared progress dialog stop checkIPoint from
 * starting twice.
 */
package com.galsarex.action;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.DialogBuilder;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import org.json.JSONObject;

public class InterestAction extends IpartActivity {
	/**
	 * Created on the first check and reused after that; handler cases 11, 12 and 111 and
	 * onActivityResult dismiss it when it exists.
	 */
	private ProgressDialog m_progress = null;
	/**
	 * True while a check is in flight. Cancelling the dialog, onActivityResult and handler cases
	 * 11 and 12 clear it.
	 */
	boolean m_loadingMore = false;
	String no;
	String data_id;
	String img;
	String nickname;
	String gender;
	boolean visible;
	String age;
	String from;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.action_interest_notic);
		// The caller gets 7733 unless a successful interestOpen replaces it with 7734.
		setResult(7733);
		
		try {
			// Records when this screen opened under LoveBombTimeMark in the "ipart" preferences;
			// commit writes synchronously.
			getSharedPreferences("ipart", 0).edit().putLong("LoveBombTimeMark", System.currentTimeMillis()).commit();
			no = getIntent().getStringExtra("no");
			data_id = getIntent().getStringExtra("data_id");
			img = getIntent().getStringExtra("img");
			nickname = getIntent().getStringExtra("nickname");
			gender = getIntent().getStringExtra("gender");
			// Only the exact string "1" counts as visible; null or any other value gives false.
			visible = "1".equals(getIntent().getStringExtra("visible"));
			age = getIntent().getStringExtra("age");
			from = getIntent().getStringExtra("from");
			
		
			// Each image view is passed along with handler; case 987 is the handler path that puts
			// an ImageBox bitmap into its view.
			IpartImageCenter.LoadBmp(handler, (ImageView)findViewById(R.id.iv_me), UserConfig.getInstance().img, "InterestAction");
			IpartImageCenter.LoadBmp(handler, (ImageView)findViewById(R.id.iv_other), img, "InterestAction");
			((TextView)findViewById(R.id.tv_nickname)).setText(from);
			((TextView)findViewById(R.id.tv_age)).setText(age);
			
			UserConfig.getInstance();
			// Only "F" picks the girl icon and female background; "M", null or any other value
			// gets the male styling.
			if ("F".equals(gender)) {
				//gender : M-男 F-女
				((TextView)findViewById(R.id.tv_age)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.list_icon_girl), null, null, null);
				((TextView)findViewById(R.id.tv_age)).setBackgroundResource(R.drawable.sex_female_bg);
			} else {
				((TextView)findViewById(R.id.tv_age)).setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.list_icon_boy), null, null, null);
				((TextView)findViewById(R.id.tv_age)).setBackgroundResource(R.drawable.sex_male_bg);
			}
			
			findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InterestAction.this.finish();
				}
			});
			findViewById(com.facebook.R.id.button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkIPoint();
				}
 			});
		} catch (NumberFormatException e) {
			// A NumberFormatException is only logged and the screen stays open, while any other
			// exception during setup closes the screen.
			Error_log.ipart_ErrProcess(e);
		} catch (Exception e) {
			finish();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (m_progress != null)
			m_progress.dismiss();
		m_loadingMore = false;
		
		// Progress and the busy flag are reset for any returning activity. Only request 117 coming
		// back with 5550 goes on to post interestOpen for data_id.
		if (requestCode==117 && resultCode == 5550) {
			data.getIntExtra("pos", 0);
			new HttpLoader(
					AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/interest/index.php?", handler, 12, -12)
					.set_paraData("type", "interestOpen")
					.set_paraData("target_no", data_id)
					.setPost().start();
		}
	}

	/**
	 * Shows the progress dialog and posts a check for data_id with t set to interest. The code 111
	 * matches the handler case that handles the reply.
	 */
	private void checkIPoint() {
		// Ignores repeated taps while a check is running.
		if (m_loadingMore)
			return;
		m_loadingMore = true;
		if (m_progress == null)
			m_progress = new ProgressDialog(self);
		m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
		m_progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				m_loadingMore = false;
			}
		});
		m_progress.show();

		HttpLoader w_httpLoader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_pay_ipoint_checkV2.php?", handler, 111)
   						  .set_paraData("sid", data_id)
   						  .set_paraData("t", "interest")
   						  .setPost();
		w_httpLoader.start();
	}
	
	

	/**
	 * Built without a Looper, so it binds to the thread that creates the activity, the main
	 * thread, and every case runs on the UI thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			case 11: {
				if (m_progress != null)
					m_progress.dismiss();
				m_loadingMore = false;

				JSONObject w_jobj;
				try {
					w_jobj = new JSONObject(msg.getData().getString("result"));
					// When s is 1, the user must confirm before interestOpen is posted. Any other
					// s value goes to CommonFunction.ValueAdd.
					if (w_jobj.getInt("s") == 1) {
						DialogBuilder talk = new DialogBuilder(self, 0);
						talk.setMessage(w_jobj.getString("d"))
								.setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										talk.dismiss();
										new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/interest/index.php?", handler, 12, -12)
												.set_paraData("type", "interestOpen")
												.set_paraData("target_no", data_id)
												.setPost()
												.start();
									}
								}).setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										talk.dismiss();
									}
								}).show();
					} else {
						CommonFunction.ValueAdd(self, w_jobj.getInt("s"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					Error_log.ipart_ErrProcess(e, msg);
				}
				break;
			}
			
			case 12: {
				try {
					if (m_progress != null)
						m_progress.dismiss();
					m_loadingMore = false;
					JSONObject jo = new JSONObject(msg.getData().getString("result"));
					int err = jo.getInt("s");
					// Only s equal to 1 sets result 7734 with tno as the member's no and closes
					// the screen. Any other value leaves the screen open with no message.
					if (err == 1) {
						Intent intent = new Intent();
						intent.putExtra("tno", no);
						setResult(7734, intent);
						finish();
					} 
				} catch (Exception e) {
					e.printStackTrace();
					Error_log.ipart_ErrProcess(e, msg);
				}
				break;
			}
				
			case 111: {
				if (m_progress != null)
					m_progress.dismiss();
				try {
					Bundle bundle = new Bundle();

					// OpenRelationCheck gets the raw reply, an empty Bundle and the label. A
					// failure is logged with the reply text.
					CommonFunction.OpenRelationCheck(self, msg.getData().getString("result"), bundle, "感興趣");
				} catch (Exception e) {
					Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
				}
				break;
			}
			
			// msg.obj must be an ImageBox; its bitmap goes through RareFunction.getRectBitmap
			// before it is shown in its image view.
			case 987: {
				((ImageBox)msg.obj).iv.setImageBitmap(RareFunction.getRectBitmap(((ImageBox)msg.obj).bmp));
			} break;
			}
		}
	};
}
