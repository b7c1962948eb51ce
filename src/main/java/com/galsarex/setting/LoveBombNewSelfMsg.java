/*
 * Edits a custom message of at most 100 characters and posts it as "word" through HttpLoader.
 * isClick blocks repeat submissions while a request is pending and is cleared when the request
 * fails or its reply is handled. On a successful reply, the sid, status and word from the JSON go
 * back to the caller with result code 500, and the activity finishes.
 */
package com.galsarex.setting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.IpartActivity;

import galsarex.com.eddate.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoveBombNewSelfMsg extends IpartActivity {
    EditText edittext;

    ProgressDialog m_progress;
    /**
     * True from the moment a request is sent until handler processes its outcome.
     */
    boolean isClick = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lovebomb_selfmsg_edit);
        findViewById(R.id.btn_home).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_finish).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignores taps while a request is already in flight, so the message is not posted
                // twice.
                if(isClick)
                	return ;
                // Repeats the 100-character limit of the LengthFilter; over-long text is dropped
                // silently, without a message or a request.
                if(edittext.getText().toString().length()>100)
                	return ;
                if(m_progress==null)
                	m_progress = new ProgressDialog(self);
        		m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
        		m_progress.show();
                isClick = true;
                new HttpLoader(AppConfig.HttpProtocol+AppConfig.HOST_DOMAIN+"/user/app_user_mod_stmt_custom.php?t=set", handler, 100, -100).
                set_paraData("word",edittext.getText().toString()).setPost().start();
            }
        });
        // Assigned after the click listener is registered, which is fine because the listener only
        // reads edittext when tapped, after onCreate has returned.
        edittext=(EditText) findViewById(R.id.edittext);
        self.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        edittext.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
        edittext.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			// Updates the counter after each edit, so 37 characters show as 37/100; this code does
			// not set the counter before the first change.
			@Override
			public void afterTextChanged(Editable s) {
				((TextView)findViewById(R.id.characters)).setText(Integer.toString(s.toString().length())+"/100");
			}
		});
    }
    
    public Handler handler = new Handler() {
    	
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            	// On failure the dialog closes and isClick is reset so the user can retry; no
            	// message is shown.
            	case -100: {
            		if (m_progress != null) {
            			m_progress.dismiss();
            		}
            		isClick = false;
            		break;
            	}
                case 100: {
                    if (m_progress != null) {
                        m_progress.dismiss();
                    }
                    // If sid, status or word is missing, JSONException is thrown, which resets
                    // isClick and keeps the screen open without a message.
                    try {
                        JSONObject jsonObject = new JSONObject(msg.getData().getString("result"));
                        Intent intent = new Intent();
                        intent.putExtra("sid", jsonObject.getString("sid"));
                        intent.putExtra("status", jsonObject.getString("status"));
                        intent.putExtra("word", jsonObject.getString("word"));
                        setResult(500, intent);
                        isClick = false;
                        finish();
                    }catch (JSONException e) {
                        e.printStackTrace();
                        isClick = false;
                    }

                    break;
                }
                default: {
                    break;
                }
            }
        }
    };
}
