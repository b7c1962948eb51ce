/*
 * Runs a two-step phone verification screen: it loads a list of dial codes, requests a code for
 * the entered number, then submits the code the user types. All three requests go to the same
 * endpoint with a different "opt" value and report back through one Handler. Its message codes
 * 200, 201 and 202, and their negatives for failures, match the codes passed to each HttpLoader.
 * The reply to the code request stores auth_code_id and auth_uno, which the submit step sends
 * back, so getMobileCode has to succeed before sendMobileCode is useful. A countdown in
 * resendTimer controls when a new code can be requested.
 */
package com.ed.mvc.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.AndroidUniqueCode;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.IpartActivity;

import galsarex.com.eddate.R;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileAuthActivity extends IpartActivity {
    /**
     * Values for the "type" extra; the chosen one is sent as "type" when requesting a code and as
     * "auth_type" when submitting it.
     */
    public static final String AUTHTYPE_REG = "reg";
    public static final String AUTHTYPE_AUTH = "auth"; //用戶端mobile更新驗證
    public static final String AUTHTYPE_RESET = "reset"; //手機重新驗證

    /**
     * Starts the screen with the given auth type in the "type" extra, which onCreate reads into
     * authType.
     */
    public static void lunch(Context self, String authType){
        Intent mIntent = new Intent(self, MobileAuthActivity.class);
        mIntent.putExtra("type", authType);
        self.startActivity(mIntent);
    }

    /**
     * Same as above but always passes AUTHTYPE_AUTH, the only type for which a successful code
     * check clears the local mobile_auth flag and closes the screen.
     */
    public static void lunch(Context self){
        Intent mIntent = new Intent(self, MobileAuthActivity.class);
        mIntent.putExtra("type", AUTHTYPE_AUTH);
        self.startActivity(mIntent);
    }

    /**
     * Dial-code entries from the server; each object is read for code, emoji, dialCode and name,
     * and index 0 is the default selection.
     */
    private JSONArray mobile_codes = new JSONArray();
    /**
     * Set from a successful code request and sent back with the code; empty until then.
     */
    private String auth_code_id = "";
    private String authType = "";
    private String country_prefix = "";
    private String country_code = "";
    private String auth_uno = "";

    /**
     * Seconds left before a new code can be requested; set to 30 on each successful code request
     * and lowered once per second by resendTimer.
     */
    private int resend_sc = 30;

    /**
     * The tag of this view holds the selected entry's "code"; while it is null the dial-code list
     * has not loaded yet.
     */
    @BindView(R.id.tv_mobile_code)
    TextView tv_mobile_code;
    @BindView(R.id.tv_mobile_emoji)
    TextView tv_mobile_emoji;
    @BindView(R.id.tv_service)
    TextView tv_service;
    @BindView(R.id.tv_auth)
    TextView tv_auth;
    @BindView(R.id.edt_phone)
    EditText edt_phone;

    /**
     * These two panels swap visibility: phone entry first, then code check after a successful code
     * request.
     */
    @BindView(R.id.div_check_code)
    View div_check_code;
    @BindView(R.id.div_enter_phone)
    View div_enter_phone;


    @BindView(R.id.tv_auth_phone_number)
    TextView tv_auth_phone_number;
    @BindView(R.id.edt_authcode)
    EditText edt_authcode;
    @BindView(R.id.tv_reget_code)
    TextView tv_reget_code;

    @BindView(R.id.tv_continue)
    TextView tv_continue;

    @BindView(R.id.btn_home)
    View btn_home;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.z_ed_activity_mobileauth_2);
        // Binding must follow setContentView so the ids exist in the inflated layout.
        ButterKnife.bind(this);


        Intent mIntent = getIntent();
        authType = mIntent.getStringExtra("type");

        // Requests the dial-code list right away so tv_mobile_code normally has a tag before the
        // user taps tv_auth.
        initMobileCode();

        tv_service.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // Builds a support mail body with app version, locale, device model and carrier
                 // name, then lets the user pick an app to send it.
                 PackageInfo pi = null;

                try {
                    pi = self.getPackageManager().getPackageInfo(self.getPackageName(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String mContent = "";
                mContent += "Vn:" + pi.versionName;
                mContent += ", Lang:" + Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
                mContent += ", Model=" + android.os.Build.MODEL;
                // The carrier lookup has its own try so that a failure still yields a body, with
                // carrier=NULL in its place.
                try {
                    final TelephonyManager tm = (TelephonyManager) self.getSystemService(Context.TELEPHONY_SERVICE);
                    mContent += ", carrier=" + tm.getNetworkOperatorName();
                } catch (Exception e) {
                    e.printStackTrace();
                    mContent += ", carrier=NULL";
                }
                mContent += "\n-------------------\n";

                // ACTION_SENDTO with a mailto URI limits the handlers to mail apps; the chooser
                // title comes from a string resource.
                Intent i = new Intent(Intent.ACTION_SENDTO);
                i.setType("text/plain");
                i.setData(Uri.parse("mailto:support@mail.example")); // only email apps should handle this
                i.putExtra(Intent.EXTRA_TEXT, mContent);
                startActivity(Intent.createChooser(i, self.getString(R.string.ezdating_string00000316)));
            }
        });

        tv_auth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks in order: a number must be typed, then a dial code must be loaded; if the
                // list is missing it is requested again instead of sending.
                if(edt_phone.getText().length() <= 0){
                    RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00001021));
                }else if(tv_mobile_code.getTag() == null){
                    RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000236));
                    initMobileCode();
                }else {
                    getMobileCode();
                }

            }
        });

        tv_continue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty code is rejected locally; otherwise it is submitted with the ids kept
                // from the code request.
                if(edt_authcode.getText().length() <= 0){
                    RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00001277));
                }else {
                    sendMobileCode();
                }
            }
        });

        btn_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }


    /**
     * Each success case parses the "result" string as JSON and acts only when "s" is 1. Any
     * "sysDesc" and "authDesc" text is then shown as a toast whatever "s" was, and a parse error
     * shows a generic message.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            RareFunction.debug("AiOut", "login handler(" + msg.what + ") = " + msg.getData(), 2);
            switch (msg.what) {
                case 200:
                    try {
                        JSONObject oData = new JSONObject(msg.getData().getString("result"));
                        if (oData.optInt("s") == 1) {
                            // Replacing the array and rebinding makes the new first entry the
                            // default.
                            mobile_codes = oData.getJSONArray("d");
                            bindMobileCodeView();
                        }

                        if(oData.has("sysDesc")) RareFunction.ToastMsg(self, oData.optString("sysDesc"));
                        if(oData.has("authDesc")) RareFunction.ToastMsg(self, oData.optString("authDesc"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                        RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000236));

                    }
                    break;

                case 202: //send_auth_code
                    try {
                        JSONObject oData = new JSONObject(msg.getData().getString("result"));
                        if (oData.optInt("s") == 1) {
                            // Only AUTHTYPE_AUTH has a follow-up here: it clears mobile_auth in
                            // UserConfig, saves it and leaves the screen; other types only get the
                            // toasts.
                            switch (authType){
                                case AUTHTYPE_AUTH:
                                    UserConfig.getInstance().mobile_auth  = 0;
                                    UserConfig.getInstance().Save(self);
                                    onBackPressed();
                                    break;
                            }
                        }

                        if(oData.has("sysDesc")) RareFunction.ToastMsg(self, oData.optString("sysDesc"));
                        if(oData.has("authDesc")) RareFunction.ToastMsg(self, oData.optString("authDesc"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                        RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000236));
                    }
                    break;

                case 201:
                    try {
                        JSONObject oData = new JSONObject(msg.getData().getString("result"));
                        if (oData.optInt("s") == 1) {
                            // Switches to the code-check panel and shows the number as the server
                            // returned it, which is the value sendMobileCode later sends back.
                            div_enter_phone.setVisibility(View.GONE);
                            div_check_code.setVisibility(View.VISIBLE);
                            tv_auth_phone_number.setText(oData.optString("number"));
                            resend_sc = 30;

                            auth_code_id = oData.optString("auth_code_id");
                            auth_uno = oData.optString("auth_uno");

                            country_prefix = oData.optString("country_prefix");
                            country_code = oData.optString("country_code");

                            // The "##" placeholder in the label is replaced by the seconds left,
                            // here 30.
                            tv_reget_code.setText(self.getString(R.string.ezdating_string00001234).replaceAll("##", "" + resend_sc));

                            resendTimer();
                        }else {
                            // On refusal the phone-entry panel stays visible so the user can
                            // correct the number.
                            div_enter_phone.setVisibility(View.VISIBLE);
                            div_check_code.setVisibility(View.GONE);
                        }

                        if(oData.has("sysDesc")) RareFunction.ToastMsg(self, oData.optString("sysDesc"));
                        if(oData.has("authDesc")) RareFunction.ToastMsg(self, oData.optString("authDesc"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                        RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000236));
                    }
                    break;


                // Failures of the three requests share one generic message.
                case -200:
                case -201:
                case -202:
                    RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000236));
                    break;


            }
            // Runs for every code, including ones not handled above.
            super.handleMessage(msg);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode , intent);

    }

    /**
     * Sends the selected entry's code from the tag and the dial code without its "+", so "+886"
     * becomes "886", with the number, auth type and a device id. The tag must be set, which
     * tv_auth's listener checks first; the reply arrives as message 201.
     */
    private void getMobileCode(){
        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_user_mobile.php?", handler, 201, -201)
                .set_paraData("opt", "get_code")
                .set_paraData("local", tv_mobile_code.getTag().toString())
                .set_paraData("prefix", tv_mobile_code.getText().toString().replace("+",""))
                .set_paraData("mobile", edt_phone.getText().toString())
                .set_paraData("type", authType)
                .set_paraData("imei", AndroidUniqueCode.getDeviceUuid(self))
                .setPost()
                .start();

    }

    /**
     * Submits the typed code with the number on screen and the ids from the 201 reply; the reply
     * arrives as message 202.
     */
    private void sendMobileCode(){
        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_user_mobile.php?", handler, 202, -202)
                .set_paraData("opt", "auth_code")
                .set_paraData("number", tv_auth_phone_number.getText().toString())
                .set_paraData("auth_uno", auth_uno)
                .set_paraData("auth_code_id", auth_code_id)
                .set_paraData("auth_type", authType)
                .set_paraData("auth_code", edt_authcode.getText().toString())
                .setPost()
                .start();

    }

    /**
     * GET request for the dial-code list; the reply arrives as message 200.
     */
    private void initMobileCode(){
        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_user_mobile.php?", handler, 200, -200)
                .set_paraData("opt", "get_local")
                .setGet()
                .start();

    }

    /**
     * Shows the first entry as default; with one entry the choice is fixed, and with more a picker
     * opens on tapping tv_mobile_code.
     */
    private void bindMobileCodeView() {
        if (mobile_codes.length() > 0) {
           String  local_code = mobile_codes.optJSONObject(0).optString("code");
            tv_mobile_emoji.setText(mobile_codes.optJSONObject(0).optString("emoji"));
            tv_mobile_code.setText("+" +mobile_codes.optJSONObject(0).optString("dialCode"));
            tv_mobile_code.setTag(local_code);

            if (mobile_codes.length() > 1) {
                // items holds the short text for tv_mobile_code and labels the longer picker text,
                // both indexed like mobile_codes so "which" maps straight back to the same entry.
                final String[] items = new String[mobile_codes.length()];
                final String[] labels = new String[mobile_codes.length()];
                for (int i = 0; i < mobile_codes.length(); i++) {
                    JSONObject obj = mobile_codes.optJSONObject(i);
                    items[i] = "+" + obj.optString("dialCode");
                    labels[i] = "+" + obj.optString("dialCode") + " (" + obj.optString("emoji") + obj.optString("name") + ")";
                }

                final AlertDialog.Builder dialog = new AlertDialog.Builder(self);
                dialog.setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JSONObject obj = mobile_codes.optJSONObject(which);
                        tv_mobile_emoji.setText(obj.optString("emoji"));
                        tv_mobile_code.setText(items[which]);
                        tv_mobile_code.setTag(obj.optString("code"));
                    }
                });

                // Each rebind replaces this listener with one bound to the newest dialog.
                tv_mobile_code.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.show();
                    }
                });

            }

        }


    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Zeroing the counter makes the next pending tick drop to zero or below, so resendTimer
        // posts no further ticks.
        resend_sc = 0;
    }

    /**
     * While resend_sc is positive it keeps the resend link disabled and posts itself again every
     * second, lowering the count by one each time. At zero it swaps the label and makes a tap
     * request a new code. Starting from 30, the label shows 29 after one second and the link comes
     * back after about 30 seconds.
     */
    private void resendTimer(){
        if(resend_sc > 0) {
            tv_reget_code.setOnClickListener(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resend_sc -= 1;
                    tv_reget_code.setText(self.getString(R.string.ezdating_string00001234).replaceAll("##", "" + resend_sc));
                    resendTimer();
                }
            }, 1000);

        }else{
            tv_reget_code.setText(self.getString(R.string.ezdating_string00001233));
            tv_reget_code.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A resend goes through getMobileCode, whose 201 reply sets the counter back
                    // to 30 and starts the countdown again.
                    getMobileCode();
                }
            });

        }

    }



}
