/*
 * Changes the login password. The typed old password must equal the copy stored in the "ipart"
 * shared preferences, and the new password must match its confirmation and be 4 to 16 characters;
 * only then is a POST sent through HttpLoader. The loader answers through handler with what 1992
 * for a response or -1992 for a failure. A response whose "s" is 1 finishes the activity with
 * result 819, while the other handled outcomes show a toast and leave the screen open. The home
 * and back buttons finish with result codes 117 and -819.
 */
package com.galsarex.setting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.IpartActivity;

import galsarex.com.eddate.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeLoginPassword extends IpartActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.changeloginpwd);
        // Read once at creation, and the submit check compares against this copy; a missing
        // preference yields an empty string.
        pwd = getSharedPreferences("ipart", 0).getString("password", "").toString();

        findViewById(R.id.btn_home).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(117);
                finish();
            }
        });
        findViewById(R.id.btn_enter).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                o_pwd = ((EditText) findViewById(R.id.ev_oldpw)).getText().toString();
                n_pwd = ((EditText) findViewById(R.id.ev_newpw)).getText().toString();
                ckn_pwd = ((EditText) findViewById(R.id.ev_newpw2)).getText().toString();
                // All four conditions must hold before a request is sent. Otherwise the chain
                // below reports only the first failing check, testing empty fields before
                // mismatches. For example, a 3-character new password that matches its
                // confirmation passes the earlier checks and reaches the length message.
                if (o_pwd.equals(pwd) && n_pwd.equals(ckn_pwd) && n_pwd.length() >= 4 && n_pwd.length() <= 16) {
                    ChangeLoginPwdClick();
                } else {
                    if (o_pwd.matches("")) {
                        RareFunction.ToastMsg(self, "galsarex_error00002090");
                    } else if (ckn_pwd.matches("")) {
                        RareFunction.ToastMsg(self, "galsarex_error00000130");
                    } else if (n_pwd.matches("")) {
                        RareFunction.ToastMsg(self, "galsarex_error00000130");
                    } else if (!o_pwd.equals(pwd)) {
                        RareFunction.ToastMsg(self, "galsarex_error00002091");
                    } else if (!n_pwd.equals(ckn_pwd)) {
                        RareFunction.ToastMsg(self, "galsarex_error00000131");
                    } else if (n_pwd.length() < 4 || n_pwd.length() > 16) {
                        RareFunction.ToastMsg(self, "galsarex_error00000245");
                    }
                }
            }
        });
    }

    String pwd;
    String o_pwd;
    String n_pwd;
    String ckn_pwd;

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        setResult(-819);
        finish();
    }

    ProgressDialog m_progress = null;

    /**
     * One progress dialog is reused across attempts, and handler dismisses it on both outcomes.
     * The token is an MD5 of the old password, the new password and a fixed suffix, and it is sent
     * together with both passwords.
     */
    public void ChangeLoginPwdClick() {
        if (m_progress == null)
            m_progress = new ProgressDialog(self);
        m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
        m_progress.show();
        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_user_mod_pwd.php?",
                handler, 1992, -1992)
                .set_paraData("o_pwd", o_pwd)
                .set_paraData("pwd", n_pwd)
                .set_paraData("token", RareFunction.getMD5(o_pwd + n_pwd + "TOKEN_SALT_PLACEHOLDER")).setPost().start();
    }

    /**
     * Created as a field with the no-argument constructor, so it binds to the looper of the thread
     * that builds the activity, and its toasts and dialog calls run there.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1992: {
                    if (m_progress != null) {
                        m_progress.dismiss();
                    }
                    ChangeLoginPassword.this.ShowToast("error");
                    break;
                }
                case 1992: {
                    if (m_progress != null) {
                        m_progress.dismiss();
                    }
                    try {
                        // Only s == 1 ends the activity, while -1, -2 and -3 show a toast. Any
                        // other value does nothing beyond closing the dialog, and a malformed
                        // result only prints a stack trace.
                        JSONObject jsonObject = new JSONObject(msg.getData().getString("result"));
                        if (jsonObject.getInt("s") == 1) {
                            Logout();
                        } else if (jsonObject.getInt("s") == -1) {
                            ChangeLoginPassword.this.ShowToast("error");
                            break;
                        } else if (jsonObject.getInt("s") == -2) {
                            ChangeLoginPassword.this.ShowToast("error");
                            break;
                        } else if (jsonObject.getInt("s") == -3) {
                            ChangeLoginPassword.this.ShowToast("error");
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    };

    /**
     * Reached only after a successful change; it reports result 819 to the caller and closes the
     * screen.
     */
    void Logout() {
        Intent intent = new Intent();
        setResult(819);
        finish();
    }

    void ShowToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    public boolean sendGA(String Category, String Action, String Lable, long Value) {
        return true;
    }

}
