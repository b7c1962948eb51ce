/*
 * Two-page account registration screen. Page one collects an e-mail style account and password,
 * which the server checks before page two collects nickname, gender, birth date, photo, location
 * and other profile fields. The static userInfo holds every answer across both pages and across
 * recreated instances, and onCreate picks the starting page from it, skipping page one when an FB
 * id is stored. Network work goes through HttpLoader with numeric message codes that the shared
 * handler dispatches: the id check advances to page two, the registration post stores the
 * credentials and starts a login, and the login reply finishes the activity with a result code.
 * Photo, editor, zone and intro screens return through onActivityResult keyed by request code, and
 * stage reports are limited by per-stage flags.
 */
package com.galsarex.profile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.MarketSwitch;
import com.galsarex.function.RareFunction;
import com.galsarex.gd_tool.PhotoGDEdit;
import com.galsarex.moudle.AndroidUniqueCode;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.IpartDictionary;
import com.galsarex.obj_class.NoUnderlineSpan;
import com.galsarex.obj_gson.IPartUserInfo;
import com.galsarex.part.Advertising;
import com.galsarex.part.IpartActivity;
import com.galsarex.record.Error_log;
import com.galsarex.record.ZoneDialogV2;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import galsarex.com.eddate.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterV3 extends IpartActivity {
    private final String TAG = RegisterV3.class.getSimpleName();
    /**
     * The activity itself, used as the context for dialogs, views and intents inside anonymous
     * listeners, where this would refer to the listener instead.
     */
    private RegisterV3 m_context;
    /**
     * Single progress dialog shared by the id check, the registration post and the image load. It
     * is created only when null and set back to null when the handler or onResume dismisses it, so
     * a non-null value means one is already up.
     */
    private ProgressDialog m_progress = null;

    /**
     * Static, so the registration answers outlive this instance and survive recreation.
     * AskExitDialog sets it to null, and onCreate, checkPage1 and onResume make a fresh one when
     * it is null.
     */
    static RegisterUserInfo userInfo;
    /**
     * Re-entry guard for photo_dialog and checkUserId. For the id check it stays true until the
     * handler's case 91 or an exception clears it, so repeated taps on Next send a single request.
     */
    private boolean inProcessing = false;
    /**
     * True while the address location request is in flight, so repeated taps send only one. It is
     * cleared by the handler's 4453 and 4454 cases, by the height and weight pickers and on every
     * onActivityResult.
     */
    private boolean isDialogShow = false;

    /**
     * Inflated once and reused, so text typed on page one survives switching between pages.
     */
    View page1View = null;

    /**
     * Inflated only once, by whichever of changeToView2 or checkPage2 runs first, and then reused.
     * Many result handlers look up their target views in it.
     */
    View page2View = null;
    LayoutInflater vi = null;

    short MAX_INTRO = 100;
    /**
     * Current page, 1 or 2. onBackPressed decrements it to choose where back goes, and checkPage1
     * and checkPage2 only show their error toasts while it matches their own page.
     */
    byte now_step = 1;

    /**
     * Session token sent with the registration and with every stage report. It is set from
     * AppConfig.PSTOKEN in onCreate and replaced by parsePassCode.
     */
    String passcode = "";
    /**
     * Display labels and values sent to the server, read from IpartDictionary in onCreate. Each
     * label array and its trans_ array are indexed together, so picking item i shows height[i] and
     * stores trans_height[i]; both arrays must have the same length.
     */
    String[] height = null;
    String[] trans_height = null;
    String[] weight = null;
    String[] trans_weight = null;

    /**
     * Height and weight dialog builders, created on first use and reused; setItems replaces the
     * item listener on every open.
     */
    AlertDialog.Builder builder = null;
    AlertDialog.Builder builder2 = null;

    final int HEIGHT_DIALOG = 0;
    final int WEIGHT_DIALOG = 1;
    /**
     * Request codes matched in onActivityResult: REQUEST_ZONE brings the address from
     * ZoneDialogV2, REQUEST_PHOTO the camera result and REQUEST_ALBUM the picked image.
     */
    final int REQUEST_ZONE = 990;
    final int REQUEST_PHOTO = 4;
    final int REQUEST_ALBUM = 5;

    /**
     * One flag per report stage: 1s, 1e, 2s, 2e, 3s and 3e stand for stages 111, 112, 121, 122,
     * 131 and 132. regRport skips a stage whose flag is set, and the handler sets the flag when
     * that stage's message comes back.
     */
    boolean send_report1s = false;
    boolean send_report2s = false;
    boolean send_report3s = false;
    boolean send_report1e = false;
    boolean send_report2e = false;
    boolean send_report3e = false;

    /**
     * Server values for the race list, rebuilt for the login language each time the race dialog
     * opens. Entry i belongs to item i of the race string array.
     */
    int[] race_val;
    /**
     * Last picked or captured image Uri. callEdit sets it, and the 1978 result falls back to it
     * when the editor returns no data.
     */
    Uri chioceImage;
    /**
     * Choices for the exit dialog in AskExitDialog; positions 0 to 5 each send their own report
     * stage.
     */
    String[] items = null;

    /**
     * tag1 is passed to Error_log.SaveTrack in onCreate; tag2 is switched there depending on
     * whether nonce extras arrived.
     */
    String tag1 = "註冊";
    String tag2 = "普通註冊";
    /**
     * Set when the picked birth date is earlier than the lower bound; such a date is not stored.
     */
    boolean DateShow = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_context = this;
        AppConfig.CAMERA_WORK = true;
        Error_log.SaveTrack(tag1);

        // The default result is 0, which equals RESULT_CANCELED, until a later path sets 4444,
        // 5555, 6666 or RESULT_OK.
        setResult(0);

        AppConfig.Lang = RareFunction.getLoginLang(m_context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        UserConfig.getInstance().clearLoginCache(m_context);

        vi = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The static userInfo may still hold answers from an earlier instance; only a missing one
        // is replaced, so those answers are kept.
        if (userInfo == null) {
            userInfo = new RegisterUserInfo();
        }
        // Location is copied on every create, so the latest AppConfig coordinates replace any kept
        // in the static object.
        userInfo.lat = AppConfig.lat;
        userInfo.lng = AppConfig.lng;

        SharedPreferences credential = getSharedPreferences("ipart", 0);
        // A stored fb_user_id switches to FB registration: the id becomes the account, and an MD5
        // of the id with a fixed suffix becomes the secret, which is later used as the password
        // and sent by send_RegInfo.
        if (credential.contains("fb_user_id")) {
            userInfo.m_fid = credential.getString("fb_user_id", "");
            userInfo.uid = userInfo.m_fid;
            userInfo.secret = RareFunction.getMD5(userInfo.m_fid + "YOUR_FB_SECRET_SALT");
            userInfo.email = credential.getString("fb_email", "");
        }

        // The invite token falls back in order: IMEI when non-empty, else the MAC address when
        // non-null and non-empty, else the name of the first account of type com.google. If none
        // applies, the field keeps its previous value.
        if (!"".equals(RareFunction.getImei(m_context))){
            userInfo.inviteToken = RareFunction.getImei(m_context);
        }else if (RareFunction.getMacAddress(m_context) != null && !"".equals(RareFunction.getMacAddress(m_context))){
            userInfo.inviteToken = RareFunction.getMacAddress(m_context);
        }else {
            AccountManager am = AccountManager.get(m_context);
            Account[] as = am.getAccountsByType("com.google");
            if (as.length > 0) {
                userInfo.inviteToken = as[0].name;
            }
        }

        Bundle extras = getIntent().getExtras();

        // Any extras select the nonce/uId path. Both values are later sent as y_nonce and y_uId,
        // and a set y_uId stops the automatic login after a successful registration.
        if (extras != null) {
            userInfo.y_nonce = extras.getString("nonce");
            userInfo.y_uId = extras.getString("uId");
            tag2 = "Y!註冊";
        } else {
            tag2 = "普通註冊";
        }

        RareFunction.getCookie("mobile_charset");
        // The dictionary must be initialized before TextDB is read. Each entry is a
        // comma-separated list, so a value of "a,b" becomes a two-item array.
        IpartDictionary.init(3);
        height = IpartDictionary.TextDB.get("height").split(",");
        trans_height = IpartDictionary.TextDB.get("trans_height").split(",");
        weight = IpartDictionary.TextDB.get("weight").split(",");
        trans_weight = IpartDictionary.TextDB.get("trans_weight").split(",");

        // PSTOKEN comes from the device uuid when it is not set yet; if that also yields null,
        // finish() is requested.
        if (AppConfig.PSTOKEN == null) {
            AppConfig.PSTOKEN = AndroidUniqueCode.getDeviceUuid(this);

            if (AppConfig.PSTOKEN == null) {
                finish();
            }
        }

        // The token is kept as passcode for this screen and also stored as regToken in the ipart
        // preferences, the same key that parsePassCode overwrites.
        SharedPreferences tokenPreferences = getSharedPreferences("ipart", 0);
        SharedPreferences.Editor tokenEditor = tokenPreferences.edit();
        passcode = AppConfig.PSTOKEN;
        tokenEditor.putString("regToken", AppConfig.PSTOKEN);
        tokenEditor.commit();

        // Start page: an FB id goes straight to page two, with the derived secret as password. A
        // photo path left by an earlier attempt also resumes on page two; otherwise page one is
        // shown.
        if (userInfo == null) {
            changeToView1();
        } else if (userInfo.m_fid != null) {
            userInfo.uid = userInfo.m_fid;
            userInfo.password = userInfo.secret;
            changeToView2();
        } else if (userInfo.image_path != null) {
            changeToView2();
        } else {
            changeToView1();
        }

        // On markets where MarketSwitch.isQQ() or is360() is true, the r0 section is hidden.
        if (MarketSwitch.isQQ() || MarketSwitch.is360()){
            ((RelativeLayout)findViewById(R.id.r0)).setVisibility(View.GONE);
        }
    }

    /**
     * Navigates to a target step. Step 1 shows page one, or, for FB registrants who have no page
     * one, falls through to the exit path. Step 2 shows page two. Any other value, such as 0 after
     * backing off page one, either finishes directly under is360() or asks through AskExitDialog.
     * isBacking is cleared at the end so the next back press is handled.
     */
    private void back(byte status) {
        switch (status) {
            case 1:
                if (userInfo.m_fid != null) {
                    back((byte) 0);
                } else {
                    changeToView1();
                }
                break;
            case 2:
                changeToView2();
                break;
            default:
                if (MarketSwitch.is360()) {
                    finish();
                } else {
                    AskExitDialog();
                }
        }
        isBacking = false;
    }

    /**
     * Offers camera or album: item 0 calls openCamera and item 1 calls takePicture, whose results
     * come back to onActivityResult as REQUEST_PHOTO or REQUEST_ALBUM. inProcessing is released
     * right after show, since show does not wait for a choice, so it only blocks re-entry during
     * this call.
     */
    private void photo_dialog() {
        if (!inProcessing) {
            inProcessing = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    m_context);
            builder.setTitle(R.string.ezdating_string00000027);
            builder.setItems(R.array.upload_picture_choice,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int item) {
                            switch (item) {
                                case 0:
                                    openCamera();
                                    break;
                                case 1:
                                    takePicture();
                                    break;
                            }
                            dialog.dismiss();
                        }
                    });
            builder.show();
            inProcessing = false;
        }
    }

    /**
     * Validates page one and stores the account and password into userInfo, returning 1 on success
     * and 0 otherwise. Error messages are collected in errorMsg, one per line, and the toast
     * appears only while page one is shown.
     */
    private byte checkPage1() {

        if (userInfo == null) {
            userInfo = new RegisterUserInfo();
        }

        byte success_flag = 1;
        if (vi != null && page1View == null) {
            page1View = vi.inflate(R.layout.register_v2p1, null);
        }

        if (errorMsg == null) {
            errorMsg = new StringBuffer();
        }

        try {
            // Cleared on each call so that messages from an earlier attempt are not shown again.
            errorMsg.delete(0, errorMsg.length());
        } catch (Exception ex) {
            errorMsg = new StringBuffer();
        }

        EditText ev_name = (EditText) page1View.findViewById(R.id.ev_account);
        EditText ev_pw = (EditText) page1View.findViewById(R.id.ev_pw);
        EditText ev_pw2 = (EditText) page1View.findViewById(R.id.ev_pw2);

        // FB registrants have no account or password to type, so page one always passes for them.
        if (userInfo.m_fid != null) {
            return 1;
        }

        if (ev_name.getText() == null || "".equals(ev_name.getText().toString())) {
            success_flag = 0;
            errorMsg.append(getString(R.string.ezdating_string00000091)).append("\n");
        } else if (!"".equalsIgnoreCase(ev_name.getText().toString().trim())) {
            String userid = ev_name.getText().toString().trim();
            userInfo.uid = userid;

            // the account has to look like an e-mail address
            if (userInfo.uid.indexOf("@") == -1 || userInfo.uid.indexOf(".") == -1) {
                success_flag = 0;
                userInfo.uid = null;
                errorMsg.append(getString(R.string.ezdating_string00000068)).append("\n");
            }
        }

        if (ev_pw.getText() == null || "".equals(ev_pw.getText().toString())) {
            success_flag = 0;
            errorMsg.append(getString(R.string.ezdating_string00000083)).append("\n");
        } else {
            userInfo.password = ev_pw.getText().toString();
        }

        // The confirmation is compared only when a password was taken. A missing confirmation adds
        // its own message only if a password exists, because a missing password already added one
        // above.
        if (ev_pw2.getText() == null || "".equals(ev_pw2.getText().toString()) || userInfo.password == null) {
            success_flag = 0;
            if (userInfo.password != null)
                errorMsg.append(getString(R.string.ezdating_string00000029)).append("\n");
        } else {
            // Length must be 4 to 16 characters inclusive: "abc" fails and clears the password.
            // After that, the confirmation must match exactly, or the password is cleared too.
            if (userInfo.password.length() < 4 || userInfo.password.length() > 16) {
                success_flag = 0;
                userInfo.password = null;
                errorMsg.append(getString(R.string.ezdating_string00000083)).append("\n");
            } else if (!ev_pw2.getText().toString().equals(userInfo.password)) {
                success_flag = 0;
                userInfo.password = null;
                errorMsg.append(getString(R.string.ezdating_string00000030)).append("\n");
            }
        }

        if (success_flag > 0) {
            return 1;
        } else {
            if (now_step == 1) {
                // The trailing line feed is removed so the toast does not end with an empty line.
                if (errorMsg.length() > 0) {
                    errorMsg.delete(errorMsg.length() - 1, errorMsg.length());
                }
                Toast.makeText(m_context, errorMsg.toString(), Toast.LENGTH_LONG).show();
            }
        }
        return 0;
    }

    /**
     * Validates the whole form: page one first, then the page-two answers held in userInfo and the
     * two checkboxes. It returns 1 only when every check passes; when page one fails, it goes back
     * to step 1 instead.
     */
    private byte checkPage2() {
        if (vi != null && page2View == null) {
            page2View = vi.inflate(R.layout.register_v2p2, null);
        }

        byte success_flag = 1;
        if (userInfo == null) {
            back((byte) 1);
        }

        if (checkPage1() > 0) {
            // Nickname, gender, birth date, job and country must be non-empty. Because the second
            // argument is true, they must also be free of the characters rejected by
            // check_strProblem.
            if (check_strProblem(userInfo.nickname, true)) {
                success_flag = 0;
            }

            if (check_strProblem(userInfo.sex, true)) {
                success_flag = 0;
            }

            if (check_strProblem(userInfo.birth, true)) {
                success_flag = 0;
            }

            if (check_strProblem(userInfo.job, true)) {
                success_flag = 0;
            }

            if (check_strProblem(userInfo.country, true)) {
                success_flag = 0;
            }

            // A missing photo opens the photo chooser. The dialog returns at once, so the recheck
            // still sees no path and this attempt fails; the chosen image arrives later through
            // onActivityResult.
            if (check_strProblem(userInfo.image_path, false)) {
                photo_dialog();
                if (check_strProblem(userInfo.image_path, false)) {
                    success_flag = 0;
                }
            }
            // Height and weight hold the trans_ values chosen in the pickers and must parse as
            // int.
            if (!check_str_isNum(userInfo.height)) {
                success_flag = 0;
            }

            if (!check_str_isNum(userInfo.weight)) {
                success_flag = 0;
            }

            CheckBox ckb_18 = (CheckBox) page2View.findViewById(R.id.ckb_age18);
            CheckBox ckb_r_rule = (CheckBox) page2View.findViewById(R.id.ckb_read_rule);

            if (!ckb_18.isChecked()) {
                success_flag = 0;
            }

            if (!ckb_r_rule.isChecked()) {
                success_flag = 0;
            }

            // The brief must exist and be at least 50 characters after trimming. The null test
            // runs first, so trim is never reached on null.
            if (check_strProblem(userInfo.brief, false) || userInfo.brief.trim().length() < 50) {
                success_flag = 0;
            }
            if (success_flag > 0) {
                return 1;
            } else {
                // errorMsg here holds whatever checkPage1 left, since this method adds no messages
                // of its own.
                if (now_step == 2) {
                    if (errorMsg.length() > 0) {
                        errorMsg.delete(errorMsg.length() - 1, errorMsg.length());
                    }
                    Toast.makeText(m_context, errorMsg.toString(), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            back((byte) 1);
        }
        return 0;
    }

    /**
     * Shared message buffer, filled by checkPage1 and shown by both check methods.
     */
    StringBuffer errorMsg = new StringBuffer();

    /**
     * Builds and sends the registration as a file post, with the photo attached as buddy. FB
     * registrants go to the byFB endpoint with fid, secret and email, answered by message 7790 or
     * -7790. Everyone else posts uId and the trimmed password twice to the plain or
     * market-specific endpoint, answered by 7791 or -7791. Any exception while building the
     * request goes to back(0), the exit path.
     */
    private void send_RegInfo() {
        try {
            // Progress stays up until the handler dismisses it on the response.
            if (!isFinishing() && m_progress == null) {
                m_progress = new ProgressDialog(m_context);
                m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
                m_progress.setCancelable(false);
                m_progress.show();
            }
            HttpLoader hl = null;

            if (userInfo.m_fid != null) {
                hl = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_user_reg_byFB.php?", handler, 7790, -7790);
                hl.set_paraData("fid", userInfo.m_fid);
                hl.set_paraData("secret", userInfo.secret);
                hl.set_paraData("email", userInfo.email);
            } else {
                // Markets where isQQ() or is360() is true use their own endpoint with the same
                // parameters.
                if (MarketSwitch.isQQ() || MarketSwitch.is360()) {
                    hl = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_user_reg_360xg.php?", handler, 7791, -7791);
                } else {
                    hl = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_user_reg.php?", handler, 7791, -7791);
                }
                if (userInfo.y_nonce != null) {
                    hl.set_paraData("y_nonce", userInfo.y_nonce);
                    hl.set_paraData("y_uId", userInfo.y_uId);
                }
                hl.set_paraData("uId", userInfo.uid);
                hl.set_paraData("pwd", userInfo.password.trim());
                hl.set_paraData("pwdc", userInfo.password.trim());
            }
            hl.setFilePost();
            // image_path must be set by now; checkPage2 does not pass without it.
            hl.set_paraData("buddy", new File(userInfo.image_path));
            hl.set_paraData("AGW", "G");
            hl.set_paraData("nick", userInfo.nickname);
            hl.set_paraData("brief", userInfo.brief);
            hl.set_paraData("gender", userInfo.sex);
            hl.set_paraData("birth", userInfo.birth);
            hl.set_paraData("job", userInfo.job);
            hl.set_paraData("country", userInfo.country);
            hl.set_paraData("city", userInfo.city);
            hl.set_paraData("race", userInfo.race);
            // An unset zone is sent as an empty string rather than null.
            if (userInfo.zone != null) {
                hl.set_paraData("zone", userInfo.zone);
            } else {
                hl.set_paraData("zone", "");
            }
            hl.set_paraData("blood", userInfo.bloodType);


            // The registering device id is the IMEI when it is non-empty, else the MAC address.
            if ("".equals(RareFunction.getImei(self))) {
                hl.set_paraData("regIMEI", RareFunction.getMacAddress(self));
            } else {
                hl.set_paraData("regIMEI", RareFunction.getImei(self));
            }

            hl.set_paraData("uHobbys", userInfo.hobby);
            hl.set_paraData("relationship", userInfo.relationship);
            hl.set_paraData("height", userInfo.height);
            hl.set_paraData("weight", userInfo.weight);
            hl.set_paraData("passcode", passcode);
            hl.set_paraData("lang", RareFunction.getLoginLang(this));

            hl.set_paraData("invitecode",userInfo.inviteCode);
            hl.set_paraData("invitetoken",userInfo.inviteToken);

            hl.start();
            // Stage 132 is reported once the request has been started, without waiting for its
            // reply.
            regRport(132);
        } catch (Exception ex) {
            back((byte) 0);
        }
    }

    /**
     * Shows page one, prefilling the account from userInfo.uid so that returning from page two
     * keeps it. The FB button ends the activity with result 4444 and LoginType FacebookClick for
     * the caller. Next runs checkPage1 and, on success, checkUserId, whose reply in case 91 moves
     * to page two. Returns false only when userInfo is null.
     */
    private boolean changeToView1() {
        if (vi != null && page1View == null) {
            page1View = vi.inflate(R.layout.register_v2p1, null);
        }
        EditText ev_account = (EditText) page1View.findViewById(R.id.ev_account);

        if (userInfo == null) {
            return false;
        } else {
            if (userInfo.uid != null) {
                ev_account.setText(userInfo.uid);
            }
        }

        page1View.findViewById(R.id.btn_login_fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("LoginType", "FacebookClick");
                setResult(4444, resultIntent);
                finish();
            }
        });


        page1View.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkPage1() > 0) {
                    checkUserId();
                }
            }
        });

        now_step = 1;

        setContentView(page1View);

        ev_account.requestFocus();

        return true;
    }

    /**
     * Shows page two and wires each field to write straight into userInfo, restoring labels from
     * values kept there so a re-shown page matches earlier answers. Stage 112 is reported on entry
     * and 121 once the page is set. The finish button copies the nickname, runs checkPage2 and, on
     * success, send_RegInfo.
     */
    private boolean changeToView2() {

        regRport(112);
        if (vi != null && page2View == null) {
            page2View = vi.inflate(R.layout.register_v2p21, null);
        }

        if (userInfo == null) {
            return false;
        }

        final String[] sex = m_context.getResources().getStringArray(R.array.sex_key);

        // A photo path from an earlier pick is shown again; a bad path only prints a stack trace.
        ImageView photo = (ImageView) page2View.findViewById(R.id.iv_photo);
        try {
            if (userInfo.image_path != null) {
                photo.setBackgroundResource(R.drawable.img_bg);
                photo.setImageURI(Uri.parse(userInfo.image_path));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photo_dialog();
            }
        });

        final ImageView iv_gril = (ImageView) page2View.findViewById(R.id.iv_girl);
        final ImageView iv_boy = (ImageView) page2View.findViewById(R.id.iv_boy);

        // Both icons start off. A click turns its own icon on and the other off, storing sex_key
        // entry 1 for the girl icon or entry 0 for the boy icon.
        iv_boy.setBackgroundResource(R.drawable.sex_male_off);
        iv_boy.setImageResource(R.drawable.search_male_icon_off);
        iv_gril.setBackgroundResource(R.drawable.sex_female_off);
        iv_gril.setImageResource(R.drawable.search_female_icon_off);
        iv_gril.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userInfo.sex = sex[1];
                v.setBackgroundResource(R.drawable.sex_female_on);
                ((ImageView) v).setImageResource(R.drawable.search_female_icon_on);
                iv_boy.setBackgroundResource(R.drawable.sex_male_off);
                iv_boy.setImageResource(R.drawable.search_male_icon_off);
            }
        });
        iv_boy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userInfo.sex = sex[0];
                v.setBackgroundResource(R.drawable.sex_male_on);
                ((ImageView) v).setImageResource(R.drawable.search_male_icon_on);
                iv_gril.setBackgroundResource(R.drawable.sex_female_off);
                iv_gril.setImageResource(R.drawable.search_female_icon_off);
            }
        });

        // performClick replays the stored choice so the icons match it; any value other than
        // sex_key entry 0 shows the girl icon.
        if (userInfo.sex != null) {
            if (sex[0].equals(userInfo.sex)) {
                iv_boy.performClick();
            } else {
                iv_gril.performClick();
            }
        }

        final TextView tv_birthday = (TextView) page2View.findViewById(R.id.tv_birthday);

        if (userInfo.birth_c != null) {
            tv_birthday.setText(userInfo.birth_c);
        }

        tv_birthday.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // the picker starts at 1980/01/01
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, 1980);
                c.set(Calendar.MONTH, 0);
                c.set(Calendar.DAY_OF_MONTH, 1);

                Dialog d = new DatePickerDialog(m_context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The same date is kept twice: yyyyMMdd in birth for the server and
                        // yyyy/MM/dd in birth_c for the label. For example, month 3, day 5 ends in
                        // 0305 in one and /03/05 in the other.
                        SimpleDateFormat dateToDisp = new SimpleDateFormat("yyyy/MM/dd");
                        SimpleDateFormat dateToService = new SimpleDateFormat("yyyyMMdd");
                        // monthOfYear is zero-based like Calendar.MONTH, so it is set unchanged;
                        // the time of day stays at the current time.
                        Calendar c = Calendar.getInstance();
                        c.set(Calendar.YEAR, year);
                        c.set(Calendar.MONTH, monthOfYear);
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        // older is the current moment minus 18 years, so a picked date qualifies
                        // only when it is strictly earlier. A date before the lower bound only
                        // sets DateShow. Any out-of-range pick leaves the label and userInfo
                        // unchanged.
                        Calendar older = Calendar.getInstance();
                        Calendar date = Calendar.getInstance();
                        date.set(Calendar.YEAR, 1922);
                        date.set(Calendar.MONTH, Calendar.JANUARY);
                        date.set(Calendar.DAY_OF_MONTH, 1);
                        date.set(Calendar.HOUR, 0);
                        date.set(Calendar.MINUTE, 0);
                        date.set(Calendar.SECOND, 0);
                        older.add(Calendar.YEAR, -18);
                        // only accepted between 1922/01/01 and 18 years ago
                        if (c.compareTo(older) < 0) {
                            if (c.compareTo(date) < 0) {
                                if (!DateShow) {
                                    DateShow = true;
                                }
                            } else {
                                TextView tv = (TextView) page2View.findViewById(R.id.tv_birthday);
                                tv.setText(dateToDisp.format(c.getTime()));
                                userInfo.birth = dateToService.format(c.getTime());
                                userInfo.birth_c = dateToDisp.format(c.getTime());
                            }
                        }
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                d.show();
            }
        });

        final TextView tv_bloodtype = (TextView) page2View.findViewById(R.id.tv_bloodtype);
        if (userInfo.bloodType != null) {
            tv_bloodtype.setText(userInfo.bloodType);
        }

        tv_bloodtype.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen blood type string itself is stored and sent, not its index.
                final CharSequence[] bloods = m_context.getResources().getStringArray(R.array.blood);
                AlertDialog.Builder dlg = new AlertDialog.Builder(m_context);
                dlg.setItems(bloods, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        userInfo.bloodType = (String) bloods[which];
                        tv_bloodtype.setText(bloods[which]);
                    }
                });
                dlg.show();
            }
        });

        TextView tv_country = (TextView) page2View.findViewById(R.id.tv_address);
        if (userInfo.addr != null) {
            tv_country.setText(userInfo.addr);
        }
        tv_country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Before the location request, a mobile_charset cookie carrying the login language
                // is added to the shared cookie store when RareFunction.getCookie returns an empty
                // value.
                if (!isDialogShow) {
                    if ("".equals(RareFunction.getCookie("mobile_charset"))) {
                        if (HttpLoader.m_cookieStore == null) {
                            HttpLoader.m_cookieStore = new BasicCookieStore();
                        }
                        BasicClientCookie newCookie = new BasicClientCookie("mobile_charset", RareFunction.getLoginLang(m_context));
                        newCookie.setDomain(AppConfig.COOKIE_DOMAIN);
                        HttpLoader.m_cookieStore.addCookie(newCookie);
                    }

                    // The response arrives as message 4453, which opens ZoneDialogV2 under
                    // REQUEST_ZONE; isDialogShow blocks further taps until then.
                    HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/location/index.php?", handler,
                            4453, -4453);
                    loader.set_paraData("type", "big3");
                    loader.setGet().SetCache(4453, 86400000l, true).start();

                    isDialogShow = true;
                }
            }
        });

        final TextView tv_height = (TextView) page2View.findViewById(R.id.tv_height);
        if (userInfo.height != null) {
            tv_height.setText(userInfo.height);
        }
        tv_height.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (builder == null) {
                    builder = new AlertDialog.Builder(m_context);
                }
                builder.setTitle("galsarex_error00000126");
                // Picking item i shows height[i] in the label and stores the parallel
                // trans_height[i]; for example, item 2 stores trans_height[2].
                builder.setItems(height, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TextView tv = (TextView) page2View.findViewById(R.id.tv_height);
                        userInfo.height = trans_height[which];
                        tv.setText(height[which]);
                        dialog.dismiss();
                        isDialogShow = false;
                    }
                });
                builder.show();
            }

        });

        final TextView tv_weight = (TextView) page2View.findViewById(R.id.tv_weight);
        if (userInfo.weight != null) {
            tv_weight.setText(userInfo.weight);
        }
        tv_weight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (builder2 == null) {
                    builder2 = new AlertDialog.Builder(m_context);
                }

                // Same pairing as height: weight[i] is shown and trans_weight[i] is stored for the
                // server.
                builder2.setItems(weight, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TextView tv = (TextView) page2View.findViewById(R.id.tv_weight);
                        userInfo.weight = trans_weight[which];
                        tv.setText(weight[which]);
                        dialog.dismiss();
                        isDialogShow = false;
                    }
                });
                builder2.show();
            }
        });

        final TextView tv_jobs = (TextView) page2View.findViewById(R.id.tv_jobs);
        if (userInfo.job_c != null) {
            tv_jobs.setText(userInfo.job_c);
        }

        tv_jobs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dlg = new AlertDialog.Builder(m_context);

                // Job item i is sent as 2 to the power i: item 0 gives "1" and item 3 gives "8".
                // The display name is kept in job_c to restore the label.
                dlg.setItems(R.array.job, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String[] jobs = m_context.getResources().getStringArray(R.array.job);

                        // the job is sent as a bit flag
                        double exp = Math.pow(2d, (double) which);
                        userInfo.job = String.valueOf((int) exp);
                        tv_jobs.setText(jobs[which]);
                        userInfo.job_c = jobs[which];
                    }

                });
                dlg.show();
            }
        });

        TextView tv_hometown = (TextView) page2View.findViewById(R.id.tv_hometown);

        // Hometown uses the shared homezoneClickListener; its answer returns under request 4433
        // and fills the h_ fields.
        tv_hometown.setOnClickListener(homezoneClickListener);

        final TextView tv_race = (TextView) page2View.findViewById(R.id.tv_race);

        tv_race.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each language has its own order of race values, matching that language's race
                // string array by position. For example, under zh_tw item 3 sends 0x4000, stored
                // as "16384".
                if (RareFunction.getLoginLang(m_context).equals("zh_tw")) {
                    race_val = new int[]{1, 2, 0x04, 0x4000, 0x08, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200, 0x400, 0x800, 0x01000, 0x02000};
                } else if (RareFunction.getLoginLang(m_context).equals("zh_cn")) {
                    race_val = new int[]{2, 0x40, 0x4000, 0x10, 0x20, 0x100, 0x200, 0x400, 4, 8, 1, 0x80, 0x800, 0x01000, 0x02000};
                } else if (RareFunction.getLoginLang(m_context).equals("ja_jp")) {
                    race_val = new int[]{0x4000, 0x20, 0x0400, 0x200, 0x100, 1, 0x80, 0x40, 2, 4, 8, 16, 0x800, 0x01000, 0x02000};
                } else {
                    race_val = new int[]{0x20, 2, 0x4000, 4, 8, 0x100, 0x200, 0x400, 1, 0x80, 0x10, 0x40, 0x800, 0x01000, 0x02000};
                }

                final String[] items = m_context.getResources().getStringArray(R.array.race);
                AlertDialog.Builder dlg = new AlertDialog.Builder(m_context);
                dlg.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tv_race.setText(items[which]);
                        userInfo.race = String.valueOf(race_val[which]);
                        userInfo.race_c = String.valueOf(items[which]);
                        dialog.dismiss();
                    }
                });
                dlg.show();

            }
        });

        Button fin = (Button) page2View.findViewById(R.id.btn_next);
        fin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The nickname is read only here, on submit, rather than through a listener.
                EditText ev_nickname = (EditText) page2View.findViewById(R.id.ev_name);
                userInfo.nickname = ev_nickname.getText().toString();
                if (checkPage2() > 0) {
                    send_RegInfo();
                }
            }
        });

        final TextView btn_wish = (TextView) page2View.findViewById(R.id.tv_wish);
        page2View.findViewById(R.id.r8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks start all false on every open, so earlier choices are not shown
                // ticked again.
                final CharSequence[] wishs = m_context.getResources().getStringArray(R.array.wish);
                final boolean[] checks = new boolean[wishs.length];
                for (int i = 0; i < checks.length; i++) {
                    checks[i] = false;
                }

                AlertDialog.Builder dlg = new AlertDialog.Builder(m_context);
                dlg.setMultiChoiceItems(wishs, checks, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // The count is taken before this click is applied. With three already
                        // checked, a fourth is still accepted; once four are checked, every
                        // further click sets that item unchecked, both in checks and in the list
                        // view.
                        int checkCount = 0;
                        for (boolean check : checks) {
                            if (check) {
                                checkCount++;
                            }
                        }

                        if (checkCount <= 3) {
                            checks[which] = isChecked;
                        } else {
                            checks[which] = false;
                            ((AlertDialog) dialog).getListView().setItemChecked(which, false);
                        }
                    }
                });
                dlg.setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Checked positions become a bit sum and a comma list of labels. Positions
                        // 0 and 2 give relationship "5" and the two labels joined by a comma,
                        // after the leading comma is cut off. No checks give "0" and an empty
                        // label.
                        double exp = 0;
                        String wishStr = "";
                        for (int i = 0; i < checks.length; i++) {
                            if (checks[i]) {
                                exp += Math.pow(2d, (double) i);
                                wishStr += ("," + String.valueOf(wishs[i]));
                            }
                        }
                        if (wishStr.length() > 0) {
                            wishStr = wishStr.substring(1);
                        }
                        userInfo.relationship = String.valueOf((int) exp);
                        btn_wish.setText(wishStr);
                        dialog.dismiss();
                    }
                });
                dlg.setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dlg.show();
            }
        });

        // A random intro_desc entry becomes the default brief while edt_intro is empty.
        // Math.random() is below 1, so the index stays within 0 to length minus 1.
        final String[] briefs = m_context.getResources().getStringArray(R.array.intro_desc);
        TextView edt_intro = (TextView) page2View.findViewById(R.id.edt_intro);
        m_context.getResources().getStringArray(R.array.intro);

        if ("".equals(edt_intro.getText())) {
            userInfo.brief = briefs[(int) (Math.random() * (double) briefs.length)];
            TextView tv_birf = (TextView) page2View.findViewById(R.id.tv_brief);
            tv_birf.setText(userInfo.brief);

        }

        // Editing the brief opens Input_Intro under request 117; onActivityResult takes the new
        // brief only when the result code is 5.
        page2View.findViewById(R.id.div_info_9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intro = new Intent(self, Input_Intro.class);
                intro.putExtra("brief", userInfo.brief);
                self.startActivityForResult(intro, 117);
            }
        });

        // Four strings are joined into one text. The first clickable range covers characters 24 to
        // 48 and the second the last 24 characters, so both ranges depend on the lengths of these
        // strings.
        final SpannableStringBuilder sp = new SpannableStringBuilder();

        sp.append("galsarex_error00000586").append(
                "galsarex_error00000266").append(
                "galsarex_error00001173").append(
                "galsarex_error00000585");


        // Both links open Advertising with action 2 and a rules page URL under request 117, which
        // onActivityResult acts on only for result code 5.
        sp.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                Intent intro = new Intent(m_context, Advertising.class);
                intro.putExtra("action", "2");
                intro.putExtra("url", AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/rules_clause.php?");
                m_context.startActivityForResult(intro, 117);
            }
        }, 24, 48, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Each range also drops the underline and takes the font_orange_1 colour.
        sp.setSpan(new NoUnderlineSpan(), 24, 48, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.font_orange_1)), 24, 48, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        sp.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                Intent intro = new Intent(m_context, Advertising.class);
                intro.putExtra("action", "2");
                intro.putExtra("url", AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/rules_protect.php?");
                m_context.startActivityForResult(intro, 117);
            }
        }, sp.length() - 24, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new NoUnderlineSpan(), sp.length() - 24, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.font_orange_1)), sp.length() - 24, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView tv_rule = (TextView)page2View.findViewById(R.id.tv_rule);

        tv_rule.setText(sp);
        // LinkMovementMethod is what delivers taps to the ClickableSpan ranges; without it, the
        // text would not react to clicks.
        tv_rule.setMovementMethod(LinkMovementMethod.getInstance());

        page2View.findViewById(R.id.rl_invitecode).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Invite code entry: fewer than 6 characters shows a toast and keeps the previous
                // code; otherwise the text replaces userInfo.inviteCode, which is sent as
                // invitecode on registration.
                final EditText sv = new EditText(m_context);
                sv.setText(userInfo.inviteCode);
                sv.setPadding(10, 0, 10, 0);

                new AlertDialog.Builder(m_context).setView(sv).setTitle("galsarex_error00001596").setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        if (sv.getText().length()<6){
                            RareFunction.ToastMsg(m_context,"galsarex_error00001594");
                        }else {
                            userInfo.inviteCode = sv.getText().toString();
                        }
                    }
                }).setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        // now_step is set before the page is shown, so a back press from here goes to step 1.
        now_step = 2;
        setContentView(page2View);
        regRport(121);
        return true;
    }

    /**
     * Set by onBackPressed and cleared at the end of back, so a second press that arrives before
     * back has finished is ignored.
     */
    boolean isBacking = false;

    /**
     * Steps back one page. From page two, now_step becomes 1 and back shows page one, or the exit
     * path for FB registrants. From page one, it becomes 0 and the default branch asks to exit.
     */
    @Override
    public void onBackPressed() {
        if (!isBacking) {
            isBacking = true;
        } else {
            return;
        }
        now_step--;
        back(now_step);
    }

    /**
     * Receives every HttpLoader and login reply by message code. Any visible progress dialog is
     * dismissed first, whatever the code. Codes: 1 is login, 7790 and 7791 are registration, 4453
     * and 4454 are location lists, 91 is the id check, 111 to 132 are report acknowledgements, and
     * the negative codes are failures that are only logged.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            try {

                if (!isFinishing() && m_progress != null) {
                    m_progress.dismiss();
                    m_progress = null;
                }

            } catch (Exception ex) {
                Error_log.ipart_ErrProcess(ex, "");
            }

            RareFunction.debug(TAG, "handle message");
            Bundle bundle = msg.getData();

            switch (msg.what) {
                case 1:
                    try {
                        // Message 1 is the reply to the CallLogin started in case 7791; parseLogin
                        // ends the activity with a result code.
                        parseLogin(msg);
                    } catch (NumberFormatException e) {
                        Error_log.ipart_ErrProcess(e, msg);
                    } catch (Exception e) {
                        Error_log.ipart_ErrProcess(9994, e, msg, bundle.getString("result"));
                    }
                    break;
                case 7790:
                    try {
                        String rsp = bundle.getString("result");
                        JSONObject root = new JSONObject(rsp);
                        int s = Integer.parseInt(root.getString("s"));

                        // For the FB endpoint, s equal to 1 shows progress again and saves the FB
                        // id under fb_user_id; -11, -2 and any other value do nothing further
                        // here.
                        switch (s) {
                            case -11:
                            case -2:
                                break;
                            case 1:
                                if (!isFinishing() && m_progress == null) {
                                    m_progress = new ProgressDialog(m_context);
                                    m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
                                    m_progress.show();
                                }
                                SharedPreferences credential = getSharedPreferences("ipart", 0);
                                SharedPreferences.Editor ed = credential.edit();
                                ed.putString("fb_user_id", userInfo.m_fid);
                                ed.commit();
                                break;
                        }
                    } catch (Exception ex) {
                        Error_log.ipart_ErrProcess(9994, ex, msg, bundle.getString("result"));
                    }
                    break;
                case 7791:
                    try {
                        String rsp = bundle.getString("result");
                        JSONObject root = new JSONObject(rsp);
                        int s = Integer.parseInt(root.getString("s"));

                        // s equal to 1 means the account was created. The credentials go to the
                        // ipart preferences and, unless a y_uId is set, CallLogin is started with
                        // this handler and code 1. Failure values only get the progress dismissal
                        // done above.
                        switch (s) {
                            case -11:
                            case -2:
                            case -1:
                                break;
                            case 1:
                                // the registration event is reported only once per install
                                if (getSharedPreferences("initLog", 0).getBoolean("OnRegOK", true)) {
                                    // The preference defaults to true, so the first success sends
                                    // the OnRegOK event with PSTOKEN and the URL-encoded device
                                    // model, then stores false.
                                    new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/api/apps/error_report/EventHandler.php?", null, 32767)
                                            .set_paraData("event_id", "OnRegOK")
                                            .set_paraData("pstoken", AppConfig.PSTOKEN)
                                            .set_paraData("bm", URLEncoder.encode(Build.MODEL, "UTF-8"))
                                            .set_paraData("mn", "gp").setPost().start();
                                    getSharedPreferences("initLog", 0).edit().putBoolean("OnRegOK", false).commit();
                                }
                                SharedPreferences.Editor ed = getSharedPreferences("ipart", 0).edit();
                                ed.putString("user", userInfo.uid);
                                ed.putString("password", userInfo.password);
                                ed.commit();
                                // Registrations with a y_uId skip the automatic login and leave
                                // the activity open.
                                if (userInfo.y_uId == null) {
                                    try {
                                        UserConfig.getInstance().CallLogin(self, handler, userInfo.uid, userInfo.password, 1, -1);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                        }
                    } catch (Exception ex) {
                        Error_log.ipart_ErrProcess(9994, ex, msg, bundle.getString("result"));
                    }
                    break;
                // Hometown list: the response must parse as an object with a d array before
                // ZoneDialogV2 opens under 4433; a parse error is logged and no dialog opens.
                case 4454:
                    isDialogShow = false;
                    try {
                        String rsp = bundle.getString("result");
                        new JSONObject(rsp).getJSONArray("d"); // throws on a malformed response
                        Intent zoneintent = new Intent(m_context, ZoneDialogV2.class);

                        zoneintent.putExtra("json", bundle.getString("result"));
                        startActivityForResult(zoneintent, 4433);

                    } catch (Exception ex) {
                        Error_log.ipart_ErrProcess(9994, ex, msg, bundle.getString("result"));
                    }
                    break;
                // Address list: the response only has to parse as a JSON object before
                // ZoneDialogV2 opens under REQUEST_ZONE.
                case 4453:
                    isDialogShow = false;
                    try {
                        String rsp = bundle.getString("result");
                        new JSONObject(rsp); // throws on a malformed response
                        Intent zoneintent = new Intent(m_context, ZoneDialogV2.class);
                        zoneintent.putExtra("json", bundle.getString("result"));
                        startActivityForResult(zoneintent, REQUEST_ZONE);

                    } catch (Exception ex) {
                        Error_log.ipart_ErrProcess(9994, ex, msg, bundle.getString("result"));
                    }
                    break;
                // Failure codes are logged only; the form stays as it is.
                case -7791:
                    Error_log.ipart_ErrProcess(9994, null, msg, "REG API -7791 FB註冊 DIE");
                    break;
                case -7790:
                    Error_log.ipart_ErrProcess(9994, null, msg, "REG API -7790 FB註冊 DIE");
                    break;

                case -4454:
                    Error_log.ipart_ErrProcess(9994, null, msg, "REG API -4454 地區資料 DIE");
                    break;

                case -4453:
                    Error_log.ipart_ErrProcess(9994, null, msg, "REG API -4453 地區資料 DIE");
                    break;
                // Id check reply: inProcessing is released first so Next can be tapped again. Only
                // s equal to 1 moves to page two; any other s leaves page one showing without a
                // message.
                case 91:
                    inProcessing = false;
                    try {
                        String rsp = msg.getData().getString("result");
                        JSONObject root = new JSONObject(rsp);
                        int s = root.getInt("s");

                        if (s == 1) {
                            changeToView2();
                        }

                    } catch (Exception ex) {
                        Error_log.ipart_ErrProcess(9994, ex, msg, bundle.getString("result"));
                    }
                    break;

                // Report acknowledgements: the message code equals the stage passed to regRport,
                // and setting the flag stops that stage from being sent again.
                case 111:
                    send_report1s = true;
                    break;

                case 112:
                    send_report1e = true;
                    break;

                case 121:
                    send_report2s = true;
                    break;

                case 122:
                    send_report2e = true;
                    break;

                case 131:
                    send_report3s = true;
                    break;

                case 132:
                    send_report3e = true;
                    break;
                default:
                    break;

            }

        }

    };

    /**
     * Dismisses any progress dialog left from before the activity paused, and recreates userInfo
     * if AskExitDialog or another instance cleared the static field.
     */
    @Override
    public void onResume() {
        if (!isFinishing() && m_progress != null) {
            m_progress.dismiss();
            m_progress = null;
        }

        if (userInfo == null) {
            userInfo = new RegisterUserInfo();
        }
        super.onResume();
    }

    /**
     * Asks the server whether the typed account can be used; the reply comes back as message 91.
     * inProcessing stays set until that reply or an exception, so further Next taps are ignored.
     */
    private void checkUserId() {
        if (!inProcessing) {
            try {
                inProcessing = true;
                if (!isFinishing() && m_progress == null) {
                    m_progress = new ProgressDialog(m_context);
                    m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
                    m_progress.setCancelable(false);
                    m_progress.show();
                }
                // strip every line feed from the user id
                String ra = URLDecoder.decode("%0A", "UTF-8");
                while (userInfo.uid.indexOf(ra) > -1) {
                    userInfo.uid = userInfo.uid.replace(ra, "");
                }

                HttpLoader hl = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_userid_check.php?", handler,
                        91);
                hl.set_paraData("uId", userInfo.uid);
                // The language sent here is UserConfig's mobile_charset, not the login language
                // used by the other requests.
                hl.set_paraData("lang", UserConfig.getInstance().mobile_charset);
                hl.setPost();
                hl.start();

            } catch (Exception ex) {
                inProcessing = false;
                Error_log.ipart_ErrProcess(ex);
            }
        }
    }

    /**
     * Replaces passcode with the passcode field of a JSON reply and stores it as regToken, the
     * same key onCreate writes. A missing field or bad JSON is logged, and the old value is kept.
     */
    private void parsePassCode(String rsp) {
        try {
            JSONObject root = new JSONObject(rsp);
            SharedPreferences cookie = getSharedPreferences("ipart", 0);
            SharedPreferences.Editor editor = cookie.edit();
            passcode = root.getString("passcode");
            editor.putString("regToken", root.getString("passcode"));
            editor.commit();
        } catch (JSONException ex) {
            Error_log.ipart_ErrProcess(ex, rsp);
        } catch (ParseException ex) {
            Error_log.ipart_ErrProcess(ex, rsp);
        } catch (Exception ex) {
            Error_log.ipart_ErrProcess(ex, rsp);
        }
    }

    /**
     * Turns the hobby picker's JSON object into two parallel comma lists: keys go to
     * userInfo.hobby, which is sent as uHobbys, and values go to the tv_interest label. For
     * {"3":"A","7":"B"}, hobby becomes "3,7" and the label "A,B", in the object's key order. Both
     * trailing commas are removed together, since each key adds one entry to both lists.
     */
    public void parse_hobbyRETURN(String str) {
        try {
            JSONObject jobj = new JSONObject(str);
            Iterator<?> keys = jobj.keys();
            StringBuffer val = new StringBuffer();
            StringBuffer keyBuffer = new StringBuffer();

            while (keys.hasNext()) {
                String key = (String) keys.next();
                keyBuffer.append(key + ",");
                val.append(jobj.getString(key) + ",");
            }

            if (val.length() > 0) {
                val.delete(val.length() - 1, val.length());
                keyBuffer.delete(keyBuffer.length() - 1, keyBuffer.length());
            }

            userInfo.hobby = keyBuffer.toString();
            TextView interest = (TextView)page2View.findViewById(R.id.tv_interest);
            interest.setText(val.toString());
        } catch (Exception e) {
            Error_log.ipart_ErrProcess(e, str);
        }
    }

    /**
     * Routes each returned screen by request code; several independent if blocks run in sequence
     * for one call, and isDialogShow is cleared on every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        isDialogShow = false;

        // Request 117 is shared by the intro editor and both rules links; only result code 5 with
        // data updates the brief.
        if (requestCode == 117 && resultCode == 5) {
            if (page2View != null && data != null) {
                TextView tv_brief = (TextView)page2View.findViewById(R.id.tv_brief);
                tv_brief.setText(data.getStringExtra("brief"));
                userInfo.brief = data.getStringExtra("brief");
            }

        }

        // 1978 is the external editor started by callEdit. Both cancel and OK are accepted, and
        // with no data the Uri stored by callEdit is used, so the unedited image is kept.
        if (requestCode == 1978 && (resultCode == RESULT_CANCELED || resultCode == RESULT_OK)) {
            if (data != null) {
                chioceImage = data.getData();
            }

            final String returnUri = RareFunction.getRealPathFromURI(self, chioceImage);
            userInfo.image_path = returnUri;
            RareFunction.debug("returnUri: " + returnUri, 2);

            // The progress dialog is created here only when absent, and shown without
            // setCancelable(false).
            if (m_progress == null) {
                m_progress = new ProgressDialog(self);
            }
            m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
            m_progress.show();

            // a remote image is downloaded into the cache first
            if (returnUri.indexOf("http") > -1) {
                // The download and file write run in doInBackground; onPostExecute switches
                // image_path to the cached file and shows it decoded within 2000 by 2000. A failed
                // download keeps image_path as the http address.
                AsyncTask<Void, Void, String> dl = new AsyncTask<Void, Void, String>() {

                    @Override
                    protected String doInBackground(Void... params) {

                        byte[] bmp = RareFunction.getByteArrayFromUrl(returnUri);
                        if (bmp != null) {
                            // The cached file is named PartI plus the current time in
                            // milliseconds, so each download gets a new file.
                            String path = RareFunction.writeFile(bmp, AppConfig.CACHE_DIR, String.valueOf("PartI" + System.currentTimeMillis()));
                            RareFunction.debug("newpath: " + returnUri, 3);
                            return path;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(String path) {
                        if (path == null) {
                            return;
                        }
                        userInfo.image_path = path;
                        try {

                            Bitmap photo = RareFunction.decodeToBmp(RareFunction.getFile(new File(path)), 2000, 2000);

                            ImageView iv_photo = (ImageView) page2View.findViewById(R.id.iv_photo);
                            iv_photo.setBackgroundResource(R.drawable.img_bg);
                            iv_photo.setImageBitmap(photo);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                };

                dl.execute();
            } else {

                // A local path is decoded on the main thread with the same 2000 by 2000 bound.
                try {

                    Bitmap photo = RareFunction.decodeToBmp(RareFunction.getFile(new File(userInfo.image_path)), 2000, 2000);

                    ImageView iv_photo = (ImageView) page2View.findViewById(R.id.iv_photo);
                    iv_photo.setBackgroundResource(R.drawable.img_bg);
                    iv_photo.setImageBitmap(photo);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // 1979 is PhotoGDEdit, whose result 1001 returns the edited file path under bmp. The file
        // is read whole in 4096-byte chunks and decoded within 1024 by 1024; a read error leaves
        // whatever was read so far for the decoder.
        if (requestCode == 1979 && resultCode == 1001) {
            if (data.getExtras().containsKey("bmp")) {
                userInfo.image_path = data.getExtras().getString("bmp");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                InputStream is = null;
                try {
                    is = new FileInputStream(userInfo.image_path);

                    while (true) {
                        int lessByte;
                        lessByte = is.read(b);
                        if (lessByte == -1) {
                            break;
                        }
                        bos.write(b, 0, lessByte);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                Bitmap photo = RareFunction.decodeToBmp(bos.toByteArray(), 1024, 1024);

                if (page2View != null) {
                    ImageView iv_photo = (ImageView) page2View.findViewById(R.id.iv_photo);
                    iv_photo.setBackgroundResource(R.drawable.img_bg);
                    iv_photo.setImageBitmap(photo);
                }
            }
        }

        // 66953 carries the hobby picker's JSON under json, which parse_hobbyRETURN applies;
        // missing data or a missing key is only written to the debug log.
        if (requestCode == 66953) {
            RareFunction.debug("AiOut", "66953", 3);
            if (data == null) {
                RareFunction.debug("AiOut", "66953 data==null", 1);
            } else if (!data.getExtras().containsKey("json")) {
                RareFunction.debug("AiOut", "66953 !containsKey", 1);
            } else {
                RareFunction.debug("AiOut", data.getExtras().getString("json"), 3);

                parse_hobbyRETURN(data.getExtras().getString("json"));
            }
        }

        // 4433 is the hometown zone dialog: the codes go to the h_ fields, and the label shows the
        // three display names joined without a separator.
        if (requestCode == 4433 && resultCode == RESULT_OK) {
            RareFunction.debug("city", data.getStringExtra("city"));

            userInfo.h_country = data.getStringExtra("country");
            userInfo.h_city = data.getStringExtra("city");
            userInfo.h_zone = data.getStringExtra("zone");
            userInfo.h_country_c = data.getStringExtra("country_c");
            userInfo.h_city_c = data.getStringExtra("city_c");
            userInfo.h_zone_c = data.getStringExtra("zone_c");

            TextView tv_hometown = (TextView) page2View.findViewById(R.id.tv_hometown);
            tv_hometown.setText(data.getStringExtra("country_c") + data.getStringExtra("city_c") + data.getStringExtra("zone_c"));
        } else if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_PHOTO:
                    try {

                        RareFunction.SetLang(m_context, AppConfig.Lang);
                        if (data != null) {
                            // A camera that returns a Uri sends it to the editor, just like an
                            // album pick.
                            if (data.getData() != null) {
                                chioceImage = data.getData();
                                callEdit(data.getData());
                            } else {
                                // the camera returned only a thumbnail; store it in the media store
                                Bundle extras = data.getExtras();
                                Bitmap photo = RareFunction.reSize((Bitmap) extras.get("data"), 1024);
                                // A new media store row receives the JPEG at quality 90, and
                                // image_path becomes that row's file path; IOExceptions while
                                // writing are swallowed.
                                ContentValues values = new ContentValues();
                                values.put(Images.Media.TITLE, "title");
                                values.put(Images.Media.BUCKET_ID, "ipart");
                                values.put(Images.Media.DESCRIPTION, "ipart buddy");
                                values.put(Images.Media.MIME_TYPE, "image/jpeg");

                                Uri uri = getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
                                if (data.getData() != null) {
                                    userInfo.image_path = RareFunction.getRealPathFromURI(m_context, data.getData());
                                } else {
                                    userInfo.image_path = RareFunction.getRealPathFromURI(m_context, uri);
                                }
                                try {
                                    OutputStream outstream = getContentResolver().openOutputStream(uri);
                                    photo.compress(Bitmap.CompressFormat.JPEG, 90, outstream);
                                    outstream.close();
                                } catch (IOException e) {
                                }

                                if (page2View != null) {
                                    ImageView iv_photo = (ImageView) page2View.findViewById(R.id.iv_photo);
                                    iv_photo.setBackgroundResource(R.drawable.img_bg);
                                    iv_photo.setImageBitmap(photo);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Error_log.ipart_ErrProcess(e);
                    }
                    break;
                case REQUEST_ALBUM:
                    try {
                        chioceImage = data.getData();
                        callEdit(data.getData());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case REQUEST_ZONE:
                    // The address label shows city and zone, while addr keeps country, city and
                    // zone for restoring the label; the codes stored here are what send_RegInfo
                    // sends.
                    TextView tv_country = (TextView) page2View.findViewById(R.id.tv_address);
                    tv_country.setText(data.getStringExtra("city_c") + data.getStringExtra("zone_c"));
                    userInfo.addr = (data.getStringExtra("country_c") + data.getStringExtra("city_c") + data.getStringExtra("zone_c"));
                    userInfo.country = data.getStringExtra("country");
                    userInfo.city = data.getStringExtra("city");
                    userInfo.zone = data.getStringExtra("zone");

                    break;

            }
        }
    }

    /**
     * Returns true when the string cannot be used: null, empty, or, when iptCheck is true,
     * containing any of the listed characters, such as quote, percent, dollar, apostrophe, hash,
     * parentheses, pipe, ampersand, asterisk or equals. "Ann" passes, while "A&B" fails with
     * iptCheck and passes without it.
     */
    public boolean check_strProblem(String check, boolean iptCheck) {
        if (check == null) {
            return true;
        }

        if ("".equals(check)) {
            return true;
        }
        if (iptCheck) {
            if (check.indexOf("\"") > -1
                    || check.indexOf("%") > -1
                    || check.indexOf("$") > -1
                    || check.indexOf("'") > -1
                    || check.indexOf("#") > -1 || check.indexOf("(") > -1
                    || check.indexOf(")") > -1 || check.indexOf("|") > -1
                    || check.indexOf("&") > -1 || check.indexOf("*") > -1
                    || check.indexOf("=") > -1) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only for a non-null, non-empty string that Integer.parseInt accepts: "170" and "-5"
     * pass, while "170.5" and "" fail.
     */
    public boolean check_str_isNum(String str) {
        if (str == null) {
            return false;
        }

        try {
            if ("".equals(str)) {
                return false;
            }
            Integer.parseInt(str);
        } catch (NumberFormatException ex) {
            return false;
        }

        return true;
    }

    /**
     * Starts the camera under REQUEST_PHOTO after inserting a new media store row, passing that
     * row's path string as EXTRA_OUTPUT. onActivityResult handles both a returned Uri and a bare
     * thumbnail.
     */
    private void openCamera() {
        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");

        ContentValues values = new ContentValues();
        values.put(Images.Media.TITLE, "title");
        values.put(Images.Media.BUCKET_ID, "test");
        values.put(Images.Media.DESCRIPTION, "test Image taken");
        Uri uri = getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri.getPath());

        startActivityForResult(cameraIntent, REQUEST_PHOTO);
    }

    /**
     * Opens the image picker on external media under REQUEST_ALBUM; the picked Uri then goes to
     * callEdit.
     */
    private void takePicture() {
        Intent newIntent = new Intent(Intent.ACTION_PICK, null);

        newIntent.setDataAndType(Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        startActivityForResult(newIntent, REQUEST_ALBUM);
    }

    /**
     * Sends one registration stage report as a GET, with the passcode as session token and the
     * stage id. The uno field names the FB or y_uId account and is omitted for plain
     * registrations. Stages 90 to 95 from the exit dialog have no flag, so they are sent every
     * time.
     */
    private void regRport(int stage) {

        // each stage is reported only once
        if (stage == 111 && send_report1s) {
            return;
        }
        if (stage == 112 && send_report1e) {
            return;
        }
        if (stage == 121 && send_report2s) {
            return;
        }
        if (stage == 122 && send_report2e) {
            return;
        }
        if (stage == 131 && send_report3s) {
            return;
        }
        if (stage == 132 && send_report3e) {
            return;
        }

        // The stage doubles as the loader's message code, which is how the handler knows which
        // flag to set.
        HttpLoader hl = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/error_report/regInfoSave.php?",
                handler, stage);

        hl.set_paraData("sess_token", passcode);
        hl.set_paraData("stage_id", String.valueOf(stage));
        hl.set_paraData("mn", "gp");
        if (userInfo.m_fid != null) {
            hl.set_paraData("uno", "FB:" + userInfo.m_fid);
        } else {
            if (userInfo.y_uId != null) {
                hl.set_paraData("uno", "Y!:" + userInfo.y_uId);
            }
        }
        hl.setGet();
        hl.start();

    }

    /**
     * Asks why the user is leaving, using the items list. Choices 0 to 5 send stages 90 to 95 and
     * choice 6 sends none; each of these clears the static userInfo and finishes with RESULT_OK,
     * so the next visit starts empty. The dialog is not shown while the activity is finishing.
     */
    private void AskExitDialog() {
        TextView error = new TextView(this);

        AlertDialog.Builder dlg = new AlertDialog.Builder(m_context);
        dlg.setTitle(R.string.ezdating_string00000201);
        dlg.setView(error);

        dlg.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        regRport(90);
                        userInfo = null;
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case 1:
                        regRport(91);
                        userInfo = null;
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case 2:
                        regRport(92);
                        userInfo = null;
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case 3:
                        regRport(93);
                        userInfo = null;
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case 4:
                        regRport(94);
                        userInfo = null;
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case 5:
                        regRport(95);
                        userInfo = null;
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case 6:
                        userInfo = null;
                        setResult(RESULT_OK);
                        finish();
                        break;
                }

            }
        });
        if (!m_context.isFinishing()) {
            dlg.show();
        }
    }

    /**
     * Requests the location list for the hometown field, with no in-flight guard; the reply comes
     * as 4454 and opens ZoneDialogV2 under 4433.
     */
    private View.OnClickListener homezoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {

            HttpLoader hl = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/location/index.php?",
                    handler, 4454, -4454);
            hl.set_paraData("type", "big3");
            hl.setGet().SetCache(4454, 86400000l, true).start();
        }

    };

    /**
     * Sends a picked image to an editor. When the package named in the check is installed,
     * ACTION_EDIT with read permission is used under 1978; otherwise the in-app PhotoGDEdit
     * receives the file path under 1979. Both results set image_path in onActivityResult.
     */
    void callEdit(Uri uri) {
        chioceImage = uri;

        Intent i = new Intent(Intent.ACTION_EDIT);

        try {
            if (RareFunction.CheckPackageExist(self, "com.google.android.apps.plus")) {
                i.setDataAndType(uri, "image/*");
                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.setPackage("com.google.android.apps.plus");
                self.startActivityForResult(i, 1978);
            } else {
                i = new Intent(self, PhotoGDEdit.class);
                i.putExtra("requestCode", 1979);
                i.putExtra("BmpPath", RareFunction.getRealPathFromURI(self, uri));
                startActivityForResult(i, 1979);
            }
        } catch (Exception e) {
            Error_log.ipart_ErrProcess(e);
        }
    }

    /**
     * Parses the login reply into IPartUserInfo and ends registration by status. s equal to 1
     * saves the user config and cookies and finishes with 6666. -998 finishes with 5555 after
     * ParseUserinfo. -3 and unknown values post message 445, the latter also logging sysType and
     * sysDesc. -5 shows a non-cancelable dialog whose button posts 445.
     */
    private void parseLogin(Message msg) {
        try {
            Gson gson = new Gson();
            IPartUserInfo userinfo = gson.fromJson(msg.getData()
                    .getString("result"),
                    new TypeToken<IPartUserInfo>() {
                    }.getType());

            SharedPreferences credential = getSharedPreferences(
                    "ipart", 0);
            SharedPreferences.Editor ed = credential.edit();

            Message failMsg;
            switch (userinfo.s) {
                case 1:
                    UserConfig.getInstance().ParseUserinfo(userinfo);

                    // The OR sets only bit 0 and keeps the other bits: 2 becomes 3, and 1 stays 1.
                    UserConfig.getInstance().auth_state |= 1;
                    try {
                        UserConfig.getInstance().Save(m_context);
                        UserConfig.getInstance().SaveCookie();

                    } catch (Exception ex) {
                        Error_log.ipart_ErrProcess(ex,
                                msg.getData().getString("result"));
                    }
                    // The FB id is stored only when the login message carries a fid entry.
                    if (msg.getData().containsKey("fid")) {
                        ed.putString("fb_user_id", msg.getData().getString("fid"));
                    }
                    ed.commit();
                    Intent resultIntent = new Intent();
                    setResult(6666, resultIntent);
                    finish();

                    break;

                case -998:
                    UserConfig.getInstance().ParseUserinfo(userinfo);

                    if (m_progress != null) {
                        m_progress.dismiss();
                    }
                    resultIntent = new Intent();
                    setResult(5555, resultIntent);
                    finish();
                    break;
                case -3:
                    failMsg = new Message();
                    failMsg.what = 445;
                    handler.sendMessage(failMsg);
                    break;
                case -5:
                    AlertDialog.Builder dlg = new AlertDialog.Builder(self);
                    dlg.setTitle("galsarex_error00001935");
                    dlg.setMessage(self.getResources().getText(
                            R.string.ezdating_string00000237));
                    dlg.setNegativeButton(R.string.ezdating_string00000005,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Message msg = new Message();
                                    msg.what = 445;
                                    handler.sendMessage(msg);
                                    dialog.dismiss();

                                }
                            });
                    dlg.setCancelable(false);
                    dlg.show();
                    break;
                default:
                    if (m_progress != null) {
                        m_progress.dismiss();
                    }
                    failMsg = new Message();
                    failMsg.what = 445;
                    handler.sendMessage(failMsg);
                    Error_log.ipart_ErrMsg(this, userinfo.sysType, userinfo.sysDesc);
                    break;
            }
        } catch (ParseException e1) {
            Error_log.ipart_ErrProcess(e1, msg);
        } catch (Exception ex) {
            Error_log.ipart_ErrProcess(ex, msg);
        }
    }
}
