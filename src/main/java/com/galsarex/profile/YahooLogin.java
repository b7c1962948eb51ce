/*
 * Runs a sign-in flow in a WebView. It loads the Yahoo login page and watches each finished page
 * for a URL that starts with the app's custom scheme. When one arrives, the query string becomes
 * Intent extras. A "yMatch" of "0" starts RegisterV3 with the nonce and uId; any other value
 * returns the extras to the caller. In both cases the activity then finishes, and the home button
 * instead finishes with result code -56.
 */
package com.galsarex.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galsarex.function.RareFunction;
import com.galsarex.moudle.IpartWebChromeClient;
import com.galsarex.part.IpartActivity;

import galsarex.com.eddate.R;

public class YahooLogin extends IpartActivity {
    /**
     * Stops RegisterV3 from being started twice if the callback page reports finished more than
     * once.
     */
    private boolean inProcessing = false;
    /**
     * Set to true when the user leaves through the home button.
     */
    private boolean isEnd = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.yahoo_login);
        findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isEnd = true;
                // -56 marks an exit through the home button, which is distinct from the -1
                // (RESULT_OK) set below for a matched login.
                setResult(-56);
                finish();
            }
        });
        WebView webview = (WebView) findViewById(R.id.webview);
        WebSettings settings = webview.getSettings();
        // These settings let the login page run scripts and fit its wide layout to the screen,
        // with zoom available.
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        webview.setWebChromeClient(new IpartWebChromeClient(self));
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                RareFunction.debug("DEBUG: " + url, 3);
                if (url != null) {
                    if (url.startsWith("ipart0809449://")) {
                        // Everything after the first "?" is taken as the query. For example,
                        // "…?yMatch=0&nonce=ab" gives "yMatch=0&nonce=ab".
                        String _params = url.substring(url.indexOf("?") + 1);
                        String[] _paramArr = _params.split("&");
                        Intent intent = new Intent();
                        for (String tmp : _paramArr) {
                            // Each pair splits at its first "=", so "nonce=a=b" stores nonce as
                            // "a=b". Values are stored as raw text with no URL-decoding.
                            intent.putExtra(tmp.substring(0, tmp.indexOf("=")), tmp.substring(tmp.indexOf("=") + 1));
                        }
                        Bundle bundle = intent.getExtras();
                        // A yMatch of "0" leads to registration. Any other value returns the
                        // parsed extras with result -1, which is RESULT_OK.
                        if (bundle.getString("yMatch").equals("0")) {
                            //產生帳號
                            if (!inProcessing) {
                                inProcessing = true;
                                Intent newintent = new Intent(self, RegisterV3.class);
                                newintent.putExtra("nonce", bundle.getString("nonce"));
                                newintent.putExtra("uId", bundle.getString("uId"));
                                // Request code 117 tags the registration request.
                                startActivityForResult(newintent, 117);
                            }
                        }else
                            setResult(-1, intent);
                        // This runs on both branches, right after the registration screen is
                        // launched.
                        finish();
                    }
                }
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // 不處理載入錯誤
            }
        });
        // Starts the flow; the callback URL is caught in onPageFinished above.
        webview.loadUrl("https://login.yahoo.com/config/validate?.intl=tw&.pc=YOUR_PARTNER_CODE&.pd=YOUR_PARTNER_DATA&.done=http://www.dating-site.example/logfsso.php%3FtrfF%3Dhttp%3A%2F%2Fwww.dating-site.example%2Fapi%2Fapps%2Fuser%2Fylogin.php");
    }
}
