/*
 * Runs phone-number verification in two steps and reports the outcome to the caller through the
 * result code. The first screen takes a country code and a number and sends a "get" request to
 * app_mobile_auth.php. If the reply's "s" is 1, it switches to a second layout where the user
 * enters the received code and sends a "check" request, or resends with "get". Every reply comes
 * back through `handler`: message 1 goes to `parseAuth` and message 2 goes to `parseCheckAuth`.
 * The `inProcessing` flag and one shared progress dialog tie each request to its reply.
 */
package com.galsarex.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.moudle.AndroidUniqueCode;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.record.Error_log;

import galsarex.com.eddate.R;

import java.util.HashMap;

import org.json.JSONObject;

public class MobileAuth extends Activity{
	private static final String TAG = MobileAuth.class.getSimpleName(); 
	private Context m_context;
	private HashMap<String, String> m_params = new HashMap<String, String>();
	/**
	 * Parallel to `m_country_name`: index i in one array matches index i in the other. The prefill
	 * loop and the picker dialog both index across the two arrays, so they must stay the same
	 * length.
	 */
	private String[] m_country_code;
	private String[] m_country_name;
	private ProgressDialog m_progress = null;
	/**
	 * Set to true just before a request starts and cleared by `handler` when the reply arrives.
	 * Only the first screen's send button and the country picker check it; the second screen's
	 * buttons set it but do not test it.
	 */
	private boolean inProcessing =false;
	String token ="UNKNOW";
	String uno ="UNKNOW";
	
	/**
	 * The country code read from the first screen; it is sent as CountryCode only with the first
	 * "get".
	 */
	String code;
	/**
	 * The number the user entered. It is reused by the resend and check requests on the second
	 * screen, which send an empty CountryCode.
	 */
	String phoneNumber;
	
	@Override  
    public void onBackPressed() {
		// Going back wipes the whole "ipart" preference file, the login cache, the user number and
		// the cookie store. It then reports -771, the same code `onActivityResult` uses for any
		// non-success outcome.
		SharedPreferences.Editor p_edit = m_context.getSharedPreferences("ipart",
				Context.MODE_PRIVATE).edit();
		
		UserConfig.getInstance().clearLoginCache(m_context);
		
		p_edit.clear().commit();
		UserConfig.getInstance().UNO = 0;
		HttpLoader.m_cookieStore=null;
		setResult(-771);
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.m_context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		showBeforeAuth();
	}
	
	public void showBeforeAuth(){
		setContentView(R.layout.mobile_auth);
		((Button)findViewById(R.id.btn_send)).setOnClickListener(sendPhoneNumberClickListener);
		m_country_code = getResources().getStringArray(R.array.country_code);
		m_country_name = getResources().getStringArray(R.array.country_name);
		// Extras may be absent, so the "user_no" lookup only runs when a bundle exists.
		Bundle handler = getIntent().getExtras();
		if(handler!=null)if(handler.containsKey("user_no")){
			uno=handler.getString("user_no");
		}
		final EditText edt_code = ((EditText)findViewById(R.id.edt_code));
		final Button btn_code= ((Button)findViewById(R.id.btn_code));
		
		// Prefills the code field from `UserConfig.c` and labels the button with the matching
		// country name. If no code matches, the button keeps its layout text; if several match,
		// the last match wins.
		if(UserConfig.getInstance().c!=null){
			edt_code.setText(UserConfig.getInstance().c);
			for(int i=0;i<m_country_code.length;i++){
				if(m_country_code[i].equals(UserConfig.getInstance().c)){
					btn_code.setText(m_country_name[i]);
				}
			}
		}
		
		
		
		btn_code.setOnClickListener(codeClickListener);
	}
	
	public void showAfterAuth(){
		// Replacing the content view discards the first screen's views and listeners, so only the
		// buttons wired below respond from here on.
		setContentView(R.layout.mobile_auth_complete);
		
		((EditText)findViewById(R.id.edt_phone)).setText(phoneNumber);
		
		findViewById(R.id.btn_resend).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				inProcessing =true;
				if(m_progress==null){
					m_progress = new ProgressDialog(m_context);
				}
				m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
				m_progress.show();
				
				String url = AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/user/app_mobile_auth.php?";
				// Message id 1 routes the reply to `parseAuth`, the same path as the first send. A
				// successful resend therefore rebuilds this screen, which clears the code field.
				new HttpLoader(url,handler,1,-1)
				.set_paraData("t", "get")
				.set_paraData("CountryCode","")
				.set_paraData("mobile",phoneNumber)
				.set_paraData("code",((EditText)findViewById(R.id.edt_code)).getText().toString())
				.set_paraData("AGW","G")
				.setGet()
				.start();	

			}
		});
		
		findViewById(R.id.btn_send).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				inProcessing =true;
				if(m_progress==null){
					m_progress = new ProgressDialog(m_context);
				}
				m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
				m_progress.show();
				String url = AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/user/app_mobile_auth.php?";
				// Message id 2 routes the reply to `parseCheckAuth`, which finishes the activity
				// with 771 when "s" is 1.
				new HttpLoader(url,handler,2,-2)
				.set_paraData("t", "check")
				.set_paraData("CountryCode","")
				.set_paraData("mobile",phoneNumber)
				.set_paraData("code",((EditText)findViewById(R.id.edt_code)).getText().toString())
				.set_paraData("AGW","G")
				.setGet()
				.start();		
			}
		});
	}
	
	private OnClickListener sendPhoneNumberClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(inProcessing==false){
				EditText edt_code=((EditText)findViewById(R.id.edt_code));
				EditText edt_phone=((EditText)findViewById(R.id.edt_phone));
				code = edt_code.getText().toString();
				phoneNumber=edt_phone.getText().toString();
				// An empty number returns before the flag is set, so no dialog or request is made.
				if(phoneNumber.equals(""))return;
				
				inProcessing=true;
				if(m_progress==null){
					m_progress = new ProgressDialog(m_context);
				}
				m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
				m_progress.show();
				
				String url = AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/user/app_mobile_auth.php?";
				// The first request sends the chosen country code and an empty verification code,
				// the reverse of what the second screen sends.
				new HttpLoader(url,handler,1,-1)
				.set_paraData("t", "get")
				.set_paraData("CountryCode",code)
				.set_paraData("mobile",phoneNumber)
				.set_paraData("code","")
				.set_paraData("AGW","G")
				.setGet()
				.start();		
				
				SharedPreferences p_cookie = getSharedPreferences("ipart",Context.MODE_PRIVATE);
				// Read after the request has started, so the request does not carry it. When no
				// "regToken" is stored, the device UUID is used as the default.
				token=p_cookie.getString("regToken", AndroidUniqueCode.getDeviceUuid(m_context));
			}
		}
	};
	
	private OnClickListener codeClickListener = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if(inProcessing==false){
				// `builder.show()` does not wait for a choice, so the flag is cleared again almost
				// at once; it only guards against a second tap during this call.
				inProcessing=true;
				final Button button = (Button)v;
				AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
				builder.setItems(m_country_name, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((EditText)findViewById(R.id.edt_code)).setText(m_country_code[which]);
						button.setText(m_country_name[which]);
					}
				});
				builder.show();
				inProcessing =false;
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==2235){
			// Passes 771 through unchanged and maps any other result code to -771, then closes
			// this screen as well.
			switch(resultCode){
				case 771:
					setResult(771);
					break;
				default :
					setResult(-771);
					break;
			}
			finish();
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The flag is cleared before parsing and again at the end, so even a reply that cannot
			// be parsed re-enables the first screen.
			inProcessing = false;
			if (msg.what == 1) {
				parseAuth(msg.getData().getString("result"));
			}else if(msg.what == 2){
				parseCheckAuth(msg.getData().getString("result"));				
			}
			// The dialog is dismissed and dropped, so the next click builds a new one.
			if(m_progress!=null){
				m_progress.dismiss();
				m_progress=null;
			}
			inProcessing=false;
		}
	};
	
	
	private void parseAuth(String str_result){
		try {
			JSONObject result = new JSONObject(str_result);
			// A missing or non-numeric "s", or a body that is not JSON, throws and is logged
			// together with the raw reply. Values not listed, such as 0, do nothing.
			switch(result.getInt("s")){
				case 1:
					// The number is re-read here because `showAfterAuth` replaces the layout and
					// then writes `phoneNumber` into the new phone field.
					phoneNumber = ((EditText)findViewById(R.id.edt_phone)).getText().toString();
					showAfterAuth();
					break;
				case -1:
					Toast.makeText(m_context,"galsarex_error00000167", Toast.LENGTH_LONG).show();
					break;
				case -2:
					Toast.makeText(m_context,"galsarex_error00000168", Toast.LENGTH_LONG).show();
					break;
				case -3:
					Toast.makeText(m_context,"galsarex_error00000169", Toast.LENGTH_LONG).show();
					break;
				case -4:
					Toast.makeText(m_context,"galsarex_error00000170", Toast.LENGTH_LONG).show();
					break;
				case -5:
					Toast.makeText(m_context,"galsarex_error00000171", Toast.LENGTH_LONG).show();
					break;
				case -6:
					Toast.makeText(m_context,"galsarex_error00001957", Toast.LENGTH_LONG).show();
					break;
				case -7:
					Toast.makeText(m_context,"galsarex_error00000173", Toast.LENGTH_LONG).show();
					break;
				case -8:
					Toast.makeText(m_context,"galsarex_error00000174", Toast.LENGTH_LONG).show();
					break;
			}			
		} catch (Exception e) {
			// The raw response string is logged along with the exception, to help trace bad
			// replies.
			Error_log.ipart_ErrProcess(e, str_result);
		}
	}

	/**
	 * Uses the same error codes as `parseAuth`; only the success branch differs.
	 */
	private void parseCheckAuth(String str_result){
		try {
			JSONObject result = new JSONObject(str_result);
			switch(result.getInt("s")){
				case 1:
					// This sets bit 1 and keeps the other bits, so 2 becomes 3. The result is set,
					// and the screen closes.
					UserConfig.getInstance().auth_state =1|UserConfig.getInstance().auth_state;
					setResult(771);
					finish();
					break;
				case -1:
					Toast.makeText(m_context,"galsarex_error00000167", Toast.LENGTH_LONG).show();
					break;
				case -2:
					Toast.makeText(m_context,"galsarex_error00000168", Toast.LENGTH_LONG).show();
					break;
				case -3:
					Toast.makeText(m_context,"galsarex_error00000169", Toast.LENGTH_LONG).show();
					break;
				case -4:
					Toast.makeText(m_context,"galsarex_error00000170", Toast.LENGTH_LONG).show();
					break;
				case -5:
					Toast.makeText(m_context,"galsarex_error00000171", Toast.LENGTH_LONG).show();
					break;
				case -6:
					Toast.makeText(m_context,"galsarex_error00001957", Toast.LENGTH_LONG).show();
					break;
				case -7:
					Toast.makeText(m_context,"galsarex_error00000173", Toast.LENGTH_LONG).show();
					break;
				case -8:
					Toast.makeText(m_context,"galsarex_error00000174", Toast.LENGTH_LONG).show();
					break;
			}			
		} catch (Exception e) {
			Error_log.ipart_ErrProcess(e, str_result);
		}
	}
}
