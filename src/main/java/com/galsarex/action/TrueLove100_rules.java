/*
 * Shows a rules screen: tapping the rule text opens a terms page in a dialog, and the button
 * closes the screen.
 */
package com.galsarex.action;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.IpartWebView;
import com.galsarex.part.IpartActivity;

import galsarex.com.eddate.R;

public class TrueLove100_rules extends IpartActivity {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.action_truelove100_rules);

        findViewById(R.id.tv_rule).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                show_dialog();
            }
        });
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void show_dialog() {
        // The page is picked by ct=LovePlan and by the language the user logged in with.
        String url = AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/pay/android/apps_clause.api.php"
                + "?ct=LovePlan&lang=" + RareFunction.getLoginLang(self);

        if (url != null && !("").equals(url)) {
            WebView ad_webview = (WebView) getLayoutInflater().inflate(R.layout.ad_webview, null, false);
            IpartWebView iwv = new IpartWebView(ad_webview, this, url, null);
            AlertDialog.Builder msg = new AlertDialog.Builder(this);
            // A 500 dp square, converted to pixels for the screen density by dip2px, so the web
            // view has a fixed size inside the dialog.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    RareFunction.dip2px(this, 500f),
                    RareFunction.dip2px(this, 500f));
            FrameLayout fl = new FrameLayout(this);
            fl.addView(iwv.getOriginWebview(), params);
            msg.setView(fl);
            msg.setIcon(R.drawable.ipart_24x24);
            msg.setTitle("galsarex_error00001879");
            // The dialog can't be cancelled with back or by tapping outside, so the positive
            // button is the only way to close it.
            msg.setCancelable(false);
            // 設定按鈕偵測程式碼 
            DialogInterface.OnClickListener msgBtn = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog,
                                    int which) {
                    dialog.dismiss();

                }
            };

            msg.setPositiveButton(getResources().getString(
                    R.string.ezdating_string00000148), msgBtn);// 設定按鈕文字
            msg.show();
        }
    }
}
