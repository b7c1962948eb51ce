/*
 * Startup screen that fills the static AppConfig fields, loads UserConfig and then picks a route
 * 200 ms later. A signed-in user gets a background login through loginThread(false), and
 * MainActivity opens after two more seconds. A guest with both "user" and "password" saved in the
 * "ipart" preferences is logged in with loginThread(true), and loginHnadler opens MainActivity
 * when the reply comes. Anyone else reaches Ed_login after two seconds. loginHnadler writes each
 * reply's account and password back to the preferences and UserConfig, and keeps the parsed user
 * info only when its s field is 1.
 */
package com.galsarex.part;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.AndroidUniqueCode;
import com.galsarex.obj_class.Profile;
import com.galsarex.obj_gson.IPartUserInfo;
import com.ed.mvc.controller.IMV3Controller;
import com.ed.mvc.controller.InterestController;
import com.ed.mvc.listener.InterestListener;
import com.valvavia.Ed_login;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import galsarex.com.eddate.R;

import io.fabric.sdk.android.Fabric;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class LandingActivity extends Activity implements InterestListener {

    private IMV3Controller imv3;
    private Context mContext;
    /**
     * Set in onCreate; the load callbacks subtract it from the current time to get the elapsed
     * milliseconds.
     */
    public long start;

    private InterestController interestController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These static AppConfig fields are all set before UserConfig.Load runs below.
        AppConfig.PACKAGE_NAME = this.getApplication().getPackageName();

        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_landing);

        start = System.currentTimeMillis();

        mContext = this;
        AppConfig.Lang = mContext.getString(R.string.ezdating_string_lang);
        AppConfig.PSTOKEN = AndroidUniqueCode.getDeviceUuid(mContext);
        AppConfig.CACHE_DIR = getFilesDir();
        AppConfig.OLD_CACHE_DIR = getCacheDir();
        UserConfig.getInstance().Load(mContext);

        // Mode 0 is MODE_PRIVATE; the domain falls back to "www" when it is unset and is only
        // logged here.
        SharedPreferences settings = getSharedPreferences(
                "DebugMode", 0);
        String domain = settings.getString("domain", "www");
        RareFunction.debug("domain = " + domain);
        imv3 = IMV3Controller.getInstance(mContext);

        // The 200 ms delay runs on the main-thread handler, so the route is chosen from the
        // UserConfig state that was just loaded.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = getSharedPreferences("ipart", MODE_PRIVATE);
                if (!UserConfig.getInstance().isGuest()) {
                    // The return value is ignored and navigation does not wait for the login
                    // reply: the timer below opens MainActivity after 2000 ms either way.
                    loginThread(false);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(LandingActivity.this, MainActivity.class);
                            // Extras from the launching intent are passed on to MainActivity.
                            if(getIntent() != null && getIntent().getExtras() != null) {
                                intent.putExtras(getIntent().getExtras());
                            }
                            startActivity(intent);
                            finish();
                        }
                    }, 2000);
                } else if (UserConfig.getInstance().isGuest() && prefs.contains("user") && prefs.contains("password")) {
                    RareFunction.debug("login use loginapi");
                    loginThread(true);
                } else {
                    // No stored credentials and no signed-in user: the login screen opens after
                    // 2000 ms.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(LandingActivity.this, Ed_login.class);
                            startActivity(intent);
                            finish();
                        }
                    }, 2000);
                }
            }
        }, 200);
    }

    /**
     * Credentials come from the "ipart" preferences, and each empty value falls back to the
     * matching UserConfig field; for example, a saved user of "" uses UserConfig.account. Returns
     * false only when CallLogin throws UnsupportedEncodingException.
     */
    private boolean loginThread(boolean useLoginApi) {
        String user = "";
        String password = "";
        SharedPreferences settings = getSharedPreferences(
                "ipart", 0);
        user = settings.getString("user", "");
        password = settings.getString("password", "");
        if (user.length() <= 0)
            user = UserConfig.getInstance().account;
        if (password.length() <= 0)
            password = UserConfig.getInstance().pwd;
        try {
            // The last two arguments pick the pair of numbers passed to CallLogin, either 2 and -2
            // or 1 and -1; loginHnadler only acts on what values 1, 2 and -2.
            if (useLoginApi)
                UserConfig.getInstance().CallLogin(this, loginHnadler, user, password, 2, -2);
            else
                UserConfig.getInstance().CallLogin(this, loginHnadler, user, password, 1, -1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * main thread's looper.
     */
    Handler handler = new Handler();

    // what == 1: result of a background login, what == 2: login with stored credentials, then open the main screen
    Handler loginHnadler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    try {
                        RareFunction.debug("AiOut", "login handler("
                                + msg.what + ") = " + msg.getData(), Log.VERBOSE);

                        SharedPreferences settings = getSharedPreferences(
                                "ipart", MODE_PRIVATE);
                        // The reply bundle carries the account under "ac", the password under "pw"
                        // and the server JSON under "result".
                        String account = msg.getData().getString("ac");
                        String pwd = msg.getData().getString("pw");
                        // Each write is committed on its own, synchronously, before the values are
                        // mirrored into UserConfig.
                        settings.edit().putString("user", account).commit();
                        settings.edit()
                                .putString("password", pwd)
                                .commit();
                        UserConfig.getInstance().account = account;
                        UserConfig.getInstance().pwd = pwd;
                        RareFunction.debug("login handler Userinfo account = " + UserConfig.getInstance().account, Log.INFO);
                        RareFunction.debug("login handler Userinfo pwd = ***", Log.INFO);

                        String result = msg.getData().getString("result");
                        Gson gson = new Gson();
                        // If "result" is missing, Gson returns null, and reading userinfo.s
                        // throws; the catch below only logs that here.
                        IPartUserInfo userinfo = gson.fromJson(result, new TypeToken<IPartUserInfo>() {
                        }.getType());

                        // An s of 1 marks a usable reply, which is parsed into UserConfig and
                        // saved; any other value only shows sysDesc as a toast.
                        if (userinfo.s == 1) {
                            UserConfig.getInstance().ParseUserinfo(userinfo);
                            UserConfig.getInstance().Save(mContext);

                            RareFunction.getLoginLang(mContext).equals(userinfo.mobile_charset);
                        } else {
                            RareFunction.ToastMsg(mContext, userinfo.sysDesc);
                        }
                    } catch (Exception er) {
                        er.printStackTrace();
                    }
                    break;
                // Stores the reply exactly as case 1 does, then leaves this screen.
                case 2:
                    try {
                        RareFunction.debug("AiOut", "login handler("
                                + msg.what + ") = " + msg.getData(), Log.VERBOSE);

                        SharedPreferences settings = getSharedPreferences(
                                "ipart", MODE_PRIVATE);
                        String account = msg.getData().getString("ac");
                        String pwd = msg.getData().getString("pw");
                        settings.edit().putString("user", account).commit();
                        settings.edit()
                                .putString("password", pwd)
                                .commit();
                        UserConfig.getInstance().account = account;
                        UserConfig.getInstance().pwd = pwd;
                        RareFunction.debug("login handler Userinfo account = " + UserConfig.getInstance().account, Log.INFO);
                        RareFunction.debug("login handler Userinfo pwd = ***", Log.INFO);

                        String result = msg.getData().getString("result");
                        Gson gson = new Gson();
                        IPartUserInfo userinfo = gson.fromJson(result, new TypeToken<IPartUserInfo>() {
                        }.getType());

                        if (userinfo.s == 1) {
                            UserConfig.getInstance().ParseUserinfo(userinfo);
                            UserConfig.getInstance().Save(mContext);

                            RareFunction.getLoginLang(mContext).equals(userinfo.mobile_charset);
                        } else {
                            RareFunction.ToastMsg(mContext, userinfo.sysDesc);
                        }
                        // MainActivity opens whether or not the login succeeded; a reply that
                        // can't be read opens it from the catch, as case -2 does.
                        Intent intent = new Intent(LandingActivity.this, MainActivity.class);
                        if(getIntent() != null && getIntent().getExtras() != null) {
                            intent.putExtras(getIntent().getExtras());
                        }
                        startActivity(intent);
                        finish();
                    } catch (Exception er) {
                        er.printStackTrace();
                        // putExtras(Intent) copies the launching intent's extras, so MainActivity
                        // still opens when parsing the reply fails.
                        startActivity(new Intent(LandingActivity.this, MainActivity.class).putExtras(getIntent()));
                        finish();
                    }
                    break;
                case -2:
                    // No reply to the stored-credential login: MainActivity opens all the same.
                    startActivity(new Intent(LandingActivity.this, MainActivity.class).putExtras(getIntent()));
                    finish();
                    break;
            }
        }
    };

    @Override
    public void onLoadProfileComplete(ArrayList<Profile> items, boolean isLast) {
        // Logs the elapsed time since onCreate, then opens MainActivity without forwarding the
        // launching intent's extras.
        long end = System.currentTimeMillis();
        RareFunction.debug("landing", "use time = " + (end - start));
        startActivity(new Intent(LandingActivity.this, MainActivity.class));
        finish();
    }

    @Override
    public void onLoadError() {
        long end = System.currentTimeMillis();
        RareFunction.debug("landing", "use time = " + (end - start));
        // MainActivity never opens earlier than two seconds after onCreate: with 2500 ms elapsed
        // it opens at once, and with 1500 ms elapsed it is posted with a 500 ms delay.
        if ((end - start) > 2 * 1000) {
            Intent intent = new Intent(LandingActivity.this, MainActivity.class);
            if(getIntent() != null && getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            startActivity(intent);
            finish();

        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(LandingActivity.this, MainActivity.class);
                    if(getIntent() != null && getIntent().getExtras() != null) {
                        intent.putExtras(getIntent().getExtras());
                    }
                    startActivity(intent);
                    finish();
                }
            }, 2000 - (end - start));
        }
    }

}
