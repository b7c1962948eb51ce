/*
 * Shows the crystal account history page, which comes from the server, inside a fragment, in the
 * same way as the coin history screen. onCreateView inflates the crystal_history layout and makes
 * its home button call the host's ClosedisplayALLFragment. It then passes the WebView, the host,
 * the crystal account address and this fragment, as the IF_FragmentWebView callback, to
 * IpartWebView. refreshCount runs after html has been assigned.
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

public class CrystalHistoryFragment extends IpartFragment implements IF_FragmentWebView {
    private View html;

    /**
     * Starts as null and is replaced by each call to setUri.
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
        CrystalHistoryFragment fragment = new CrystalHistoryFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container, onCreateView returns null before html is set.
        if (container == null) {
            return null;
        }

        html = inflater.inflate(R.layout.crystal_history, container, false);
        html.findViewById(R.id.btn_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                self.ClosedisplayALLFragment();
            }
        });

        // The address is the configured protocol plus host plus the crystal account path, ending
        // in "?".
        IpartWebView t = new IpartWebView((WebView) html.findViewById(R.id.webview), self, AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_crystal_acc.new.php?",this);
        refreshCount();

        return html;
    }

    /**
     * Refresh count.
     */
    public void refreshCount() {
        View v = html;
    }
}
