/*
 * A feedback form that posts the text the user types, along with device and app details, to the
 * server. findView shows the device model, OS release and app version, and wires the send button.
 * Building that label with getPhoneMeta also fills mname. Send allows one request at a time
 * through isSending and shows a progress dialog. The handler clears both on any reply, and on
 * success it confirms with a toast and empties the text box.
 */
package com.ed.mvc.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;

import galsarex.com.eddate.R;

import org.json.JSONObject;

public class ContactUsFragment extends Fragment {
    private ProgressDialog m_progress;
    private Context mContext;
    private EditText sc_contents;
    /**
     * Filled by getPhoneMeta during findView, before the send button is wired, as
     * "MODEL-Android(RELEASE)-ED(versionName)".
     */
    String mname = "";
    boolean isSending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.z_ed_frag_contactus, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findView();
    }

    void findView() {
        mContext = getActivity();
        TextView tv_phonedata = (TextView) getView().findViewById(R.id.tv_phonedata);
        sc_contents = (EditText) getView().findViewById(R.id.sc_contents);
        tv_phonedata.setText(getPhoneMeta());
        getView().findViewById(R.id.btn_send).setOnClickListener(Send);
        m_progress = new ProgressDialog(getActivity());
        m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
    }

    View.OnClickListener Send = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are ignored while a send is in flight. Empty text gets a toast instead of a
            // request.
            if (!isSending) {
                if (sc_contents.getText().length() > 0) {
                    isSending = true;
                    m_progress.show();
                    // App version and OS release go in the query string; the device tag, the text
                    // and "ins" go as POST fields.
                    String uri = AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_user_sc.php?vn=" + getVersionName() + "&os=" + Build.VERSION.RELEASE;
                    new HttpLoader(uri, handler, 1, -1)
                            .set_paraData("mname", mname)
                            .set_paraData("sc_contents", sc_contents.getText().toString())
                            .set_paraData("type", "ins")
                            .setPost().start();
                } else {
                    RareFunction.ToastMsg(getActivity(), getString(R.string.ezdating_string00000242));
                }
            }
        }
    };

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            RareFunction.debug("AiOut", "CONTACTUS handler(" + msg.what + ") = " + msg.getData(), 2);
            // Reset on every reply, whatever its content, so a failed send can be tried again.
            isSending = false;
            m_progress.dismiss();
            switch (msg.what) {
                case 1:
                    try {
                        JSONObject result = new JSONObject(msg.getData().getString("result"));
                        // optInt gives 0 when "s" is missing, so only an explicit 1 counts as
                        // success. A reply that cannot be parsed is ignored, and the text stays
                        // for a retry.
                        int s = result.optInt("s");
                        if (s == 1) {
                            RareFunction.ToastMsg(mContext, mContext.getString(R.string.ezdating_string00000325));
                            sc_contents.getText().clear();
                        }
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    };

    String getPhoneMeta() {
        String info = getString(R.string.ezdating_string00000319) + Build.MODEL + "\n"
                + getString(R.string.ezdating_string00000321) + Build.VERSION.RELEASE + "\n"
                + getString(R.string.ezdating_string00000320) + getVersionName();
        mname = Build.MODEL + "-Android(" + Build.VERSION.RELEASE + ")-ED(" + getVersionName() + ")";
        return info;
    }

    /**
     * Returns "" when the package lookup fails or versionName is null, so the label and the URL
     * still build.
     */
    private String getVersionName() {
        String version = "";
        PackageManager pm = getActivity().getPackageManager();

        try {
            PackageInfo pi = pm.getPackageInfo(getActivity().getPackageName(), 0);
            if (pi.versionName != null) version = pi.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return version;
    }
}
