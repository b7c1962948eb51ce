/*
 * Collects either an account and password or a choice of another login route, and reports it to
 * the calling activity through result codes. When the isBind extra is true, only the credential
 * form stays visible, and valid input returns 16 with the extras ac and pw. Otherwise the account
 * field is filled from the "ipart" preferences, fbtn returns 32, ybtn returns 64, and valid
 * credentials return 8. The cs, forgotten-account and forgotten-password links open server pages
 * in a browser. Leaving any other way, including by back press, reports -8.
 */
package com.galsarex.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.galsarex.config.AppConfig;
import com.galsarex.function.MarketSwitch;
import com.galsarex.function.RareFunction;

import galsarex.com.eddate.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class LoginV5_CutFrame extends Activity {

    /**
     * This activity, used by the anonymous listeners wherever a Context or Activity is needed.
     */
    Activity m_activity;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_activity = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		/* Remove the default title bar */
        setContentView(R.layout.ipart_logincut);
        // On QQ or 360 market builds the other-login row is hidden.
        if (MarketSwitch.isQQ() || MarketSwitch.is360()) {
            ((LinearLayout) findViewById(R.id.ll_otherLogin)).setVisibility(LinearLayout.GONE);
        }

        // -8 is the default result, so the caller receives it whenever no button replaces it
        // before the activity finishes.
        setResult(-8);
        // Bind mode hides the links and the other-login buttons and wires only the login button.
        if (getIntent().getBooleanExtra("isBind", false)) {
            findViewById(R.id.rl_txtOr).setVisibility(View.GONE);
            findViewById(R.id.tv_forgotac).setVisibility(View.GONE);
            findViewById(R.id.tv_forgotpw).setVisibility(View.GONE);
            findViewById(R.id.fbtn).setVisibility(View.GONE);
            findViewById(R.id.ybtn).setVisibility(View.GONE);
            findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String account = ((EditText) findViewById(R.id.ac)).getText().toString();
                    String password = ((EditText) findViewById(R.id.pw)).getText().toString();
                    // Both fields must be non-empty and the password must have at least 4
                    // characters. For example, "abc" shows the error dialog and "abcd" is
                    // accepted.
                    if (account.equals("") || password.equals("") || password.length() < 4) {
                        RareFunction.showMessageDialog(m_activity, null, "galsarex_error00000156");
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("ac", account);
                        intent.putExtra("pw", password);
                        setResult(16, intent);
                        finish();
                    }
                }
            });
        } else {
            // Uses the saved "user" value, or an empty string if none has been saved.
            SharedPreferences ipart = getSharedPreferences("ipart", Context.MODE_PRIVATE);
            ((EditText) findViewById(R.id.ac)).setText(ipart.getString("user", ""));

            findViewById(R.id.fbtn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setResult(32);
                    finish();
                }
            });
            findViewById(R.id.ybtn).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    setResult(64);
                    finish();
                }
            });
            findViewById(R.id.cs).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The rules page address is the protocol plus host plus rules_sc_app.php, with
                    // the app version and login language added as query parameters. All three
                    // browser links use request code 117.
                    Uri uri = Uri.parse(AppConfig.HttpProtocol+""+AppConfig.HOST_DOMAIN+"/htdocs/rules_sc_app.php?&version="+ AppConfig.VerName+"&lang="+ RareFunction.getLoginLang(m_activity));
                    Intent it = new Intent(Intent.ACTION_VIEW,uri);
                    startActivityForResult(it,117);
                }
            });
            findViewById(R.id.tv_forgotac).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    PackageInfo pi = null;
                    try {
                        // If the lookup fails, pi stays null and appVer is left without a value.
                        pi = m_activity.getPackageManager().getPackageInfo(m_activity.getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    StringBuffer Qstringb = new StringBuffer();
                    try {
                        // The model and OS release are URL-encoded as UTF-8, so a model "Pixel 7"
                        // becomes "Pixel+7".
                        Qstringb.append("phoneType=" + URLEncoder.encode(Build.MODEL, "UTF-8")
                                + "&os=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8") + "&appVer=");
                        // The value comes from AppConfig.VerName. pi only decides whether the
                        // value is appended.
                        if (pi != null)
                            Qstringb.append(URLEncoder.encode(AppConfig.VerName, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                    }
                    // The device query follows the "?" directly, and version and lang come after
                    // it, so the version appears as both appVer and version.
                    Uri uri = Uri.parse(AppConfig.HttpProtocol+""+AppConfig.HOST_DOMAIN+"/htdocs/forget_id_1.php?" + Qstringb + "&version="+ AppConfig.VerName+"&lang="+ RareFunction.getLoginLang(m_activity));//查詢帳號
                    Intent it = new Intent(Intent.ACTION_VIEW,uri);
                    startActivityForResult(it,117);
                }
            });
            findViewById(R.id.tv_forgotpw).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Same device query as the forgotten-account link, but sent to
                    // forget_pw_1.php.
                    PackageInfo pi = null;
                    try {
                        pi = m_activity.getPackageManager().getPackageInfo(m_activity.getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    StringBuffer Qstringb = new StringBuffer();
                    try {
                        Qstringb.append("phoneType=" + URLEncoder.encode(Build.MODEL, "UTF-8")
                                + "&os=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8") + "&appVer=");
                        if (pi != null)
                            Qstringb.append(URLEncoder.encode(AppConfig.VerName, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                    }
                    Uri uri = Uri.parse(AppConfig.HttpProtocol+""+AppConfig.HOST_DOMAIN+"/htdocs/forget_pw_1.php?" + Qstringb + "&version="+ AppConfig.VerName+"&lang="+ RareFunction.getLoginLang(m_activity));
                    Intent it = new Intent(Intent.ACTION_VIEW,uri);
                    startActivityForResult(it,117);
                }
            });
            findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String account = ((EditText) findViewById(R.id.ac)).getText().toString();
                    String password = ((EditText) findViewById(R.id.pw)).getText().toString();

                    // Same rule as in bind mode: neither field empty and a password of at least 4
                    // characters. Valid input returns result 8 here instead of 16.
                    if (account.equals("") || password.equals("") || password.length() < 4) {
                        RareFunction.showMessageDialog(m_activity, null,"galsarex_error00000156");
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("ac", account);
                        intent.putExtra("pw", password);
                        setResult(8, intent);
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Sets the result to -8 again before finishing, so going back always reports -8 even if the
     * result was changed.
     */
    public void onBackPressed() {
        setResult(-8);
        finish();
    }
}
