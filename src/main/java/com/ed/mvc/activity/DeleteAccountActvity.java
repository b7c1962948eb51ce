/*
 * Starts an account deletion: on open it POSTs t=apply to the blockdata endpoint, and a reply with
 * s equal to 1 supplies a numeric code, a title and a reason list. The code is shown to the user,
 * who must type it back; only then does the delete button, wired by the handler, open
 * DeleteAccountReportActivity with those three values. The email field offers autocomplete built
 * from the device's accounts plus common mail domains. A 999 result from the report screen is
 * passed up and this screen closes.
 */
package com.ed.mvc.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.IpartActivity;

import galsarex.com.eddate.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 刪除帳號
 */
public class DeleteAccountActvity extends IpartActivity {

    private AutoCompleteTextView edt_act;
    private EditText edt_code;
    private TextView tv_code;
    private String title;
    private JSONArray reason;
    /**
     * Stays -1 until a server reply sets it; the delete button has no listener before then.
     */
    private int code = -1;
    private ProgressDialog m_progress;
    /**
     * Each suffix starts with @ and is appended to whatever the user has typed so far to form
     * suggestions.
     */
    final String[] base = {"@gmail.com", "@hotmail.com", "@yahoo.com.tw"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_ed_activity_deleteaccount);
        init();

    }


    void init() {
        // Guarded so a second init() call reuses the existing dialog.
        if (m_progress == null) m_progress = new ProgressDialog(self);
        m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
        TextView tv_message = (TextView) findViewById(R.id.msg);
        edt_act = (AutoCompleteTextView) findViewById(R.id.edt_act);
        edt_code = (EditText) findViewById(R.id.edt_code);
        tv_code = (TextView) findViewById(R.id.tv_code);
        findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Each ## in the message string becomes a blank line.
        tv_message.setText(getString(R.string.ezdating_string00000383).replaceAll("##", "\n\n"));
        setTip();
        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_user_blockdata.php?", handler, 1, -1)
                .set_paraData("t", "apply").setPost().start();
    }

    void setTip() {
        AccountManager accountManager;
        Account[] accounts;
        accountManager = AccountManager.get(self);
        accounts = accountManager.getAccounts();
        String[] acts = new String[accounts.length + base.length];
        for (int i = 0; i < accounts.length; i++) {
            acts[i] = accounts[i].name;
        }
        for (int i = 0; i < base.length; i++) {
            acts[accounts.length + i] = edt_act.getText().toString() + base[i];
        }
        // Threshold 1 lets the dropdown appear after a single character.
        edt_act.setThreshold(1);
        edt_act.setFilters(new InputFilter[]{filter});
        edt_act.setAdapter(new ArrayAdapter<String>(self, android.R.layout.simple_dropdown_item_1line, acts));
    }

    InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Runs before the typed @ is inserted, so edt_act's text is still the part before it
            // and the suggestions rebuild as that prefix plus each domain; returning null keeps
            // the input as typed.
            if ("@".equals(source.toString())) {
                setTip();
            }
            return null;
        }
    };

    View.OnClickListener deleteClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (edt_code.getText().length() == 0) {
                RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000386));
            } else if (Integer.valueOf(edt_code.getText().toString()) != code) {
                RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000387));
            } else {
                Intent intent = new Intent(self, DeleteAccountReportActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("reason", reason.toString());
                intent.putExtra("code", code);
                // Request code 0; onActivityResult checks only the result code.
                startActivityForResult(intent, 0);
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 999 is what the report screen sets after a successful block request; forwarding it lets
        // the caller of this screen see it too.
        if (resultCode == 999) {
            setResult(999);
            finish();
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject json = new JSONObject(msg.getData().getString("result"));
                        RareFunction.debug("Delete AC json = " + json);

                        // A missing s or any value other than 1 leaves code at -1 and the delete
                        // button unwired.
                        if (json.optInt("s", -1) == 1) {
                            String tmp = json.optString("code", "-1");
                            title = json.getString("title");
                            reason = json.getJSONArray("reason");
                            // If the reply lacks code, the "-1" default keeps code at -1 while the
                            // button still gets wired.
                            code = Integer.valueOf(tmp);
                            tv_code.setText("" + code);
                            findViewById(R.id.btn_delete).setOnClickListener(deleteClick);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Both failure codes show the same toast and leave the screen as it is.
                case -1:
                    RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000236));
                    break;
                case -2:
                    RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000236));
                    break;
                case 2:
                    try {
                        JSONObject json = new JSONObject(msg.getData().getString("result"));
                        if (json.optInt("s", -1) == 1) {
                            m_progress.dismiss();
                            setResult(999);
                            finish();
                        } else {
                            RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000236));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000236));
                    }
                    break;
            }
        }
    };
}
