/*
 * Shows the coin account history page, which comes from the server, inside a fragment.
 * onCreateView inflates the coin_history layout and makes its home button call the host's
 * ClosedisplayALLFragment. It then hands the layout's WebView, the host and the page address to
 * IpartWebView, passing this fragment as the IF_FragmentWebView callback whose setUri stores a
 * Uri. refreshCount runs once the view is built, and its body is empty.
 */
package com.galsarex.profile;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galsarex.config.AppConfig;
import com.galsarex.moudle.IpartWebView;
import com.galsarex.obj_class.IF_FragmentWebView;
import com.galsarex.part.IpartFragment;

import galsarex.com.eddate.R;

public class CoinHistoryFragment extends IpartFragment implements IF_FragmentWebView {
    /** The constant TAG. */
    private static final String TAG = CoinHistoryFragment.class.getSimpleName();

    /** The In processing. */
    private boolean inProcessing = false;

    /** The html. */
    private View html;

    /**
     * Public field that starts as null and holds whatever Uri was last passed to setUri.
     */
    public Uri Uri = null;

    @Override
    public void setUri(Uri uri) {
        Uri = uri;
    }

    /**
     * New instance com.galsarex.part . ipart fragment.
     *
     * @return the com.galsarex.part . ipart fragment
     */
    public static IpartFragment newInstance() {
        CoinHistoryFragment fragment = new CoinHistoryFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container no view is inflated, so the fragment shows nothing and the web
        // page is never set up.
        if (container == null) {
            return null;
        }
        html = inflater.inflate(R.layout.coin_history, container, false);
        html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.ClosedisplayALLFragment();
            }
        });

        // The page address joins the configured protocol and host with the ipoint account path,
        // which ends in "?". The IpartWebView is kept only in a local variable.
        IpartWebView t = new IpartWebView((WebView) html.findViewById(R.id.webview), self, AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_ipoint_acc.new.php?", this);
        refreshCount();
        return html;
    }


    /**
     * Refresh count.
     */
    public void refreshCount() {
    }
}
