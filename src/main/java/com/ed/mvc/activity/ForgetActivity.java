/*
 * Sends a password-reset request for the account ID typed into an auto-complete field and reports
 * the server's answer in a toast. setTip fills the suggestions with the device's account names
 * plus the current text joined to each of three mail domains. The input filter runs setTip again
 * whenever "@" is typed. The send listener posts the ID and locale through HttpLoader, and the
 * handler closes the progress dialog and picks the toast from the message code and "s".
 */
package com.ed.mvc.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.IpartActivity;

import galsarex.com.eddate.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetActivity extends IpartActivity {
	private ProgressDialog m_progress;
	private AutoCompleteTextView edt_msg;
	final String[] base = { "@gmail.com", "@hotmail.com", "@yahoo.com.tw" };
	InputFilter filter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)  {
			if ("@".equals(source.toString())) {
				setTip();
			}
			return null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.z_ed_activity_forget);
		initView();
	}

	// 初始化View
	void initView() {
		TextView tv_forgot_ac = (TextView) findViewById(R.id.tv_forgot_ac);
		SpannableString content = new SpannableString(self.getString(R.string.ezdating_string00000396));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		tv_forgot_ac.setText(content);

		findViewById(R.id.btn_send).setOnClickListener(send);
		findViewById(R.id.tv_forgot_ac).setOnClickListener(forget_ac);
		findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}

		});
		edt_msg = (AutoCompleteTextView) findViewById(R.id.edt_msg);
		setTip();
	}

	void setTip() {
		Account[] accounts = AccountManager.get(self).getAccounts();
		// Account names fill the front of the array and the domain suggestions fill the last three
		// slots; for example, two accounts give five entries.
		String[] temail = new String[accounts.length + base.length];
		//device account names
		for(int i=0 ;i<accounts.length ;i++){
			temail[i]=accounts[i].name;
		}
		//set mail default.
		for (int i = 0; i < base.length; i++) {
			temail[accounts.length + i] = edt_msg.getText().toString() + base[i];
		}
		// One typed character is enough to open the suggestion list.
		edt_msg.setThreshold(1);
		edt_msg.setFilters(new InputFilter[] { filter });
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(self,android.R.layout.simple_dropdown_item_1line, temail);
		edt_msg.setAdapter(adapter);
	}

	View.OnClickListener send = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Text made only of spaces counts as empty and shows the prompt toast without sending.
			if (edt_msg.length() == 0|| edt_msg.getText().toString().trim().length() == 0) {
				RareFunction.ToastMsg(self,	self.getString(R.string.ezdating_string00000089));
			} else {
				// The dialog is created once and reused by later sends.
				if (m_progress == null) {
					m_progress = new ProgressDialog(self);
				}
				m_progress.setMessage(getResources().getString( R.string.ezdating_string00000259));
				m_progress.show();

				// The locale is lower-cased, so "en_US" is sent as "en_us". The handler parses
				// code 1 messages and answers code -1 with the error toast.
				new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_user_forget_pw.php?",
								handler, 1, -1)
						.set_paraData("lang", Locale.getDefault().toString().toLowerCase())
						.set_paraData("uId", edt_msg.getText().toString().trim())
						.setPost()
						.start();
			}

		}
	};

	View.OnClickListener forget_ac = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Dismissed before the switch, so the dialog closes for every message code.
			if (m_progress != null) m_progress.dismiss();

			switch (msg.what) {
			case -1:
				RareFunction.ToastMsg(self,self.getString(R.string.ezdating_string00000236));
				break;
			case 1:
				try {
					JSONObject js = new JSONObject(msg.getData().getString("result"));
					// A missing "s" reads as 0 and, like any value other than 1 or -1, shows no
					// toast.
					if (js.optInt("s", 0) == 1) {
						RareFunction.ToastMsg(self,js.optString("mail_msg"));
					}else if(js.optInt("s", 0) == -1){
						RareFunction.ToastMsg(self,js.optString("sysDesc"));
					}

				} catch (JSONException e) {
					e.printStackTrace();
					RareFunction.ToastMsg(self,self.getString(R.string.ezdating_string00000236));
				}

				break;
			}
		}

	};

}
