/*
 * The login screen. It builds the form, suggests account names while the user types, and rejects
 * an empty account or password. It then passes both to UserConfig.CallLogin, whose replies arrive
 * on a Handler. On a success status it stores the credentials in the "ipart" preferences and in
 * UserConfig, clears the local interest data, and moves on to MainActivity. Other statuses show a
 * message and keep the user here.
 */
package com.valvavia;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ParseException;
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
import android.widget.EditText;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.db.iPartDB;
import com.galsarex.function.DialogBuilder;
import com.galsarex.function.RareFunction;
import com.galsarex.obj_gson.IPartUserInfo;
import com.galsarex.part.IpartActivity;
import com.galsarex.part.MainActivity;
import com.galsarex.record.Error_log;
import com.ed.mvc.activity.ForgetActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import galsarex.com.eddate.R;

public class Ed_login extends IpartActivity {
    /**
     * Created in onCreate, shown while a login request is running, and dismissed when the handler
     * gets a reply or the click handler throws.
     */
    ProgressDialog m_progress = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RareFunction.debug("login", "onCreate");
        if (m_progress == null)
            m_progress = new ProgressDialog(self);
        m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
        // This result code goes back to any caller; no other setResult appears here.
        setResult(-9);
        showLoginLayout();

    }

    @Override
    public void onResume() {
        super.onResume();
        ga.setNowScreenName("登入頁");
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        RareFunction.debug("login", "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Domain endings appended to whatever is already typed to form e-mail suggestions.
     */
    final String[] base = {"@gmail.com", "@hotmail.com", "@yahoo.com.tw"};

    // Typing "@" refreshes the e-mail suggestions
    InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Matches only when the inserted text is exactly "@", so a paste such as "a@b" does
            // not refresh the list. Returning null keeps the input unchanged.
            if ("@".equals(source.toString())) {
                setTip();
            }
            return null;
        }
    };

    void setTip() {
        AutoCompleteTextView ac = findViewById(R.id.edt_ac);
        AccountManager accountManager = AccountManager.get(self);
        Account[] accounts = accountManager.getAccounts();
        String[] items = new String[accounts.length + base.length];
        for (byte i = 0; i < accounts.length; i++) {
            items[i] = accounts[i].name;
        }
        for (byte i = 0; i < base.length; i++) {
            items[accounts.length + i] = ac.getText().toString() + base[i];
        }
        // Threshold 1 opens the dropdown from the first character. setFilters replaces the field's
        // filters each time, which also installs the "@" filter the first time this runs from
        // showLoginLayout.
        ac.setThreshold(1);
        ac.setFilters(new InputFilter[]{filter});
        ArrayAdapter<String> aa = new ArrayAdapter<String>(self, android.R.layout.simple_dropdown_item_1line, items);
        ac.setAdapter(aa);
    }

    /**
     * Each call replaces the content view, so the suggestions, the underline and every click
     * listener are set up again. This happens in onCreate and again after a -4 login status.
     */
    void showLoginLayout() {
        setContentView(R.layout.ed_login);
        setTip();

        TextView tv_forgot_pw = (TextView)findViewById(R.id.tv_forgot_pw);

        SpannableString content_1 = new SpannableString(self.getString(R.string.ezdating_string00000007));
        content_1.setSpan(new UnderlineSpan(),0,content_1.length(), 0);
        tv_forgot_pw.setText(content_1);


        findViewById(R.id.button_login).setOnClickListener(ev_login);
        findViewById(R.id.button_reg).setOnClickListener(ev_reg);
        findViewById(R.id.tv_forgot_pw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(self, ForgetActivity.class);
                startActivity(intent);
            }
        });



    }

    /**
     * Opens registration and then closes the login screen.
     */
    View.OnClickListener ev_reg = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            startActivityForResult(new Intent(self, Ed_Reg.class), ED_EvCode.EV_REG_START);
            finish();
        }
    };

    View.OnClickListener ev_login = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {

                // The account is checked before the password. Either one being empty shows a toast
                // and returns before the progress dialog appears.
                String mac = ((EditText) findViewById(R.id.edt_ac)).getText().toString();
                String mpw = ((EditText) findViewById(R.id.edt_pw)).getText().toString();

                if (mac.length() <= 0) {
                    RareFunction.ToastMsg(self, getString(R.string.ezdating_string00000091));
                    return;
                }
                if (mpw.length() <= 0) {
                    RareFunction.ToastMsg(self, getString(R.string.ezdating_string00000028));
                    return;
                }

                m_progress.show();

                // The results of the login call come back to handler as messages; the two number
                // arguments are passed unchanged.
                RareFunction.getUserLastLocation(self);
                UserConfig.getInstance().CallLogin(self, handler, mac, mpw, 1, -1);
            } catch (Exception e) {
                Error_log.ipart_ErrProcess(e);
                m_progress.dismiss();
            }
        }
    };
    /**
     * Built as an Activity field, so messages are handled on the thread that created this screen.
     * A -1 message shows a failure toast. A 1 message reports the request time and status code,
     * and a failure there is swallowed so parsing still runs. Any other message is ignored and
     * leaves the dialog open.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            RareFunction.debug("AiOut", "login handler(" + msg.what + ") = " + msg.getData(), 2);
            switch (msg.what) {
                case -1:
                    m_progress.dismiss();
                    RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000236));
                    break;
                case 1:
                    try {
                        String TAG = "[登入]" + "(" + AppConfig.SIDE + "/user/app_user_login.php)";
                        ga.sendUserTiming("APIResponseTiming",
                                msg.getData().getLong("usedtime"),
                                TAG,
                                msg.getData().getInt("STATUSCODE_RESULT") + "");
                    }catch (Exception e){e.printStackTrace();}
                    m_progress.dismiss();
                    parseLogin(msg);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onBackPressed() {
        // A guest gets a confirm dialog: yes records the exit and closes the screen, no just
        // closes the dialog. A logged-in user gets the default back behaviour.
        if (UserConfig.getInstance().isGuest()) {
            final DialogBuilder talk = new DialogBuilder(self, 0);
            talk.setMessage(getString(R.string.ezdating_string00000271)).setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Error_log.SaveTrack("CloseApp");
                    ga.sendEvent("登入", "登入未完成",null, 0);
                    finish();
                }
            }).setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    talk.dismiss();
                }
            }).show();
        } else {
            super.onBackPressed();
        }
    }




    /**
     * The reply's "result" JSON is parsed and its s field selects the outcome. For example, s =
     * -10002 only shows sysDesc, while s = -7 shows sysDesc and also passes sysType and sysDesc to
     * the error log. A missing result makes Gson return null, so reading s throws, and the general
     * catch logs it with the message.
     */
    private void parseLogin(Message msg) {
        try {
            IPartUserInfo s = new Gson().fromJson(msg.getData().getString("result"), new TypeToken<IPartUserInfo>() {
            }.getType());

            SharedPreferences _share = getSharedPreferences("ipart", 0);
            SharedPreferences.Editor _edit = _share.edit();
            RareFunction.debug("V3Login msg2.data = " + msg.getData());

            switch (s.s) {
                case 1:
                    // The account and password come from the message data rather than the text
                    // fields.
                    String ac = msg.getData().getString("ac");
                    String pw = msg.getData().getString("pw");
                    SharedPreferences.Editor _edituser =
                        _share.edit().putString("user", ac);
                    _edituser.commit();
                    SharedPreferences.Editor _editpassword =
                        _share.edit().putString("password", pw);
                    _editpassword.commit();

                    UserConfig.getInstance().account = ac;
                    UserConfig.getInstance().pwd = pw;

                    UserConfig.getInstance().ParseUserinfo(s);
                    // Sets the lowest bit of the auth state and keeps the other bits.
                    UserConfig.getInstance().auth_state |= 1;
                    // The stored interest data is dropped on each successful login, and the
                    // database is closed right away.
                    iPartDB localiPartDb = new iPartDB(self);
                    localiPartDb.DropInterestData();
                    localiPartDb.close();
                    // A failed save is logged with the raw reply, but the login still goes on to
                    // the main screen.
                    try {
                        UserConfig.getInstance().Save(self);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Error_log.ipart_ErrProcess(e, msg.getData().getString("result"));
                    }

                    RareFunction.debug("V3Login getData = " + msg.getData());
                    RareFunction.debug("V3Login ac = " + msg.getData().getString("ac"));
                    _edit.putString("user", ac);
                    _edit.putString("password", pw);
                    _edit.commit();
                    startMain();
                    break;
                // Rebuilds the form before showing the server's message.
                case -4:
                    showLoginLayout();
                    RareFunction.ToastMsg(self, s.sysDesc);
                    break;
                case -5:
                    RareFunction.ToastMsg(self, self.getResources().
                        getString(R.string.ezdating_string00000237));
                    break;
                case -3:
                    RareFunction.ToastMsg(self, s.sysDesc);
                    break;
                // This status ends with no message at all.
                case -998:
                    break;
                default:
                    if (s.s <= -10000) {
                        RareFunction.ToastMsg(self, s.sysDesc);
                    } else {
                        if (m_progress != null) {
                            m_progress.dismiss();
                        }
                        RareFunction.ToastMsg(self, s.sysDesc);
                        Error_log.ipart_ErrMsg(this, s.sysType, s.sysDesc);
                    }
            }
        } catch (ParseException pe) {
            Error_log.ipart_ErrProcess(pe, msg);
        } catch (Exception e) {
            Error_log.ipart_ErrProcess(e, msg);
        }
    }

    /**
     * Finishing after starting MainActivity keeps Back from returning to the login form.
     */
    private void startMain() {
        if (m_progress != null) {
            m_progress.dismiss();
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }



}
