/*
 * Runs a two-page account registration screen. Page one checks an e-mail-style account and a
 * repeated password locally, then asks the server whether the account id is free before swapping
 * in the page-two layout. Page two gathers nickname, gender, birthday, a city from a
 * server-supplied zone list, an uploaded photo and an optional invitation code, and posts them to
 * the registration endpoint. Every network call reports back through the one shared handler, keyed
 * by the message codes each HttpLoader was given, while page and the RegInfo object uInfo carry
 * state across pages and activity results. A successful registration logs in with the same
 * credentials, stores them and opens the main activity.
 */
package com.valvavia;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.galsarex.config.AppConfig;
import com.galsarex.config.LogFile;
import com.galsarex.config.UserConfig;
import com.galsarex.db.iPartDB;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.AndroidUniqueCode;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.obj_gson.IPartUserInfo;
import com.galsarex.part.IpartActivity;
import com.galsarex.part.MainActivity;
import com.galsarex.record.Error_log;
import com.galsarex.record.ZoneDialogV2;
import com.ed.mvc.controller.ImagePickerController;
import com.ed.mvc.tool.OpenGallery;
import com.ed.mvc.tool.PermissionTool;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kbeanie.multipicker.api.ImagePicker;

import galsarex.com.eddate.R;

import java.io.File;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.image.PhotoEditorActivity;

import org.json.JSONObject;

public class Ed_Reg extends IpartActivity {
    private ImagePicker imagePicker;

    /**
     * Checked by the photo-upload listener, which returns at once while this is true and sets it
     * around building its choice dialog.
     */
    boolean inProcessing=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setResult(1003);

        // The device id is stored globally so that sendDone can copy it into uInfo.regIMEI when
        // the registration request is built.
        AppConfig.PSTOKEN= AndroidUniqueCode.getDeviceUuid(self);

        imagePicker = new ImagePicker(self);
        imagePickerController = new ImagePickerController(this);

        // One progress dialog is created and reused by every request; the handler dismisses it
        // when results arrive, so it must exist before any request starts.
        if (m_progress==null)
            m_progress = new ProgressDialog(self);
        m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));

        // This replaces the 1003 set above, because the caller receives whichever code was set
        // last before finish; startMain later replaces it again with 9.
        setResult(-9);
        mContext = this;
        openGallery = new OpenGallery(this);



        // Start on page one; because each page is a separate layout set with setContentView, every
        // findViewById in this class only sees the views of the current page.
        ChangePage1();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Holds the registration data across both pages and across activity results; going back to
     * page one rebuilds its views but keeps these values.
     */
    RegInfo uInfo = new RegInfo();
    /**
     * Stays 0 until ChangePage1 runs; checkPage1, onBackPressed and the photo-editor result branch
     * all read it to decide what is allowed.
     */
    byte page = 0;
    String regname;
    /**
     * Request code for the zone picker; onActivityResult matches it to read the chosen country and
     * city.
     */
    int REQUEST_ZONE = 11;
    boolean isDialogShow =false;
    ProgressDialog m_progress=null;

    /**
     * Domain suffixes appended to whatever is typed to build extra autocomplete suggestions in
     * setTip.
     */
    final String[] base = new String[] { "@gmail.com", "@hotmail.com",
            "@yahoo.com.tw" };


    /**
     * Re-inflating the page-one layout gives empty input fields each time, so coming back from
     * page two does not restore the typed account or passwords.
     */
    void ChangePage1() {
        page = 1;
        regname = "註冊頁1";
        ga.setNowScreenName(regname);
        setContentView(R.layout.ed_regv1_p1);
        // setTip must run after setContentView because it looks up the account field of the
        // freshly inflated layout.
        setTip();

        findViewById(R.id.button_next).setOnClickListener(this.checkPage1);
        ((TextView) findViewById(R.id.notice)).setText(Html.fromHtml("<font  color='#ffffff'>" + getString(R.string.ezdating_string00000352) + "</font><font  color='#c2185b'>" + getString(R.string.ezdating_string00000353) + "</font>"));
        ((TextView) findViewById(R.id.notice)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the notice opens the terms page in an external browser through an
                // ACTION_VIEW intent.
                Uri uri = Uri.parse("http://www.regapp.example/rules_clause.php");
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(launchBrowser);
            }
        });

    }



    void setTip() {
        // Builds the account suggestions: the names of all accounts on the device first, then the
        // current text joined with each suffix in base, so the array is accounts.length plus three
        // long.
        AutoCompleteTextView ev = (AutoCompleteTextView) findViewById(R.id.ev_account);
        AccountManager manager;
        manager = AccountManager.get(self);
        Account[] accounts = manager.getAccounts();
        String[] array = new String[accounts.length + base.length];
        for (byte i = 0; i != accounts.length; i = (byte) (i + 1)) {
            array[i] = accounts[i].name;
        }
        for (byte i = 0; i != base.length; i++) {
            array[accounts.length + i] = ev.getText().toString() + base[i];
        }

        // A threshold of 1 shows the drop-down after a single typed character.
        ev.setThreshold(1);
        ev.setFilters(new InputFilter[] { filter });
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(self, android.R.layout.simple_dropdown_item_1line, array);
        ev.setAdapter(adapter);

    }

    InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence charSequence, int i, int i2, Spanned spanned, int i3, int i4) {
            // Returning null tells the InputFilter contract to accept the input unchanged; the
            // filter only watches for an inserted text of exactly one at-sign.
            String string = charSequence.toString();
            if("@".equals(string)){
                setTip();
            }
            return null;
        }
    };

    @Override
    public void onBackPressed() {
        // On page two back returns to page one inside this activity; from page one it opens the
        // login screen and then finishes this one.
        if (page == 2) {
            ChangePage1();
        } else {
            startActivity(new Intent(self, Ed_login.class));
            super.onBackPressed();

        }

    }

    View.OnClickListener checkPage1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener object lives as a field, so this guard ignores clicks unless page one
            // is showing.
            if (page != 1)
                return;

            EditText ev_a = (EditText) findViewById(R.id.ev_account);
            EditText ev_p = (EditText) findViewById(R.id.ev_pw);
            EditText ev_p2 = (EditText) findViewById(R.id.ev_pw2);
            // If the current layout lacks any of the three fields the click does nothing.
            if (ev_a == null || ev_p == null || ev_p2 == null)
                return;

            // Checks run in a fixed order and only the first failing one shows a toast: empty
            // account, bad e-mail format, password shorter than 4 characters, empty confirmation,
            // then mismatch.
            if (ev_a.getText().length() <= 0 ){
                RareFunction.ToastMsg(self, getString(R.string.ezdating_string00000091));
            }
            else if (isEmailValid(ev_a.getText().toString()) == false) {
                RareFunction.ToastMsg(self, getString(R.string.ezdating_string00000068));
            }
            else if (ev_p.getText().toString().length() < 4) {
                RareFunction.ToastMsg(self, getString(R.string.ezdating_string00000083));
            }
            else if (ev_p2.getText().length() <= 0) {
                RareFunction.ToastMsg(self, getString(R.string.ezdating_string00000029));
            }
            else if (!ev_p.getText().toString().equals(ev_p2.getText().toString())) {
                RareFunction.ToastMsg(self, getString(R.string.ezdating_string00000030));
            } else if (!"".equals(ev_a.getText().toString())) {
                // Values are copied into uInfo before the server answers so the registration
                // request on page two can reuse them.
                uInfo.account = ev_a.getText().toString();
                uInfo.pw = ev_p.getText().toString();
                uInfo.pwdc = ev_p2.getText().toString();

                m_progress.show();
                // The two codes are the handler messages this request produces: 1 carries the
                // id-check result that can open page two, and -1 shows a connection error toast.
                new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_userid_check.php?",
                        handler, 1, -1)
                        .set_paraData("uId", ev_a.getText().toString())
                        .setPost().start();
            }
        }
    };
    View.OnClickListener backtoPage1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChangePage1();

        }
    };


    /**
     * Invitation code; stays empty unless the page-two dialog sets it, and it is only sent with
     * the registration when non-empty.
     */
    String code ="";
    View.OnClickListener sendDone = new View.OnClickListener() {
        public void onClick(View v) {
            // Every missing field adds one message, separated by a newline when earlier text
            // exists, so one toast lists all problems; for example an empty nickname and no city
            // give two lines.
            StringBuffer strMSG = new StringBuffer();

            uInfo.nick = ((EditText) findViewById(R.id.edt_nick)).getText().toString();
            uInfo.regIMEI = AppConfig.PSTOKEN;

            if( "".equals(uInfo.nick) ) {
                if(strMSG.length() > 0)
                    strMSG.append( " \n" );

                strMSG.append(getString(R.string.ezdating_string00000031));
            }
            // A missing radio group is treated the same as no gender chosen.
            RadioGroup rb = ((RadioGroup) findViewById(R.id.radio_gender));
            if( rb != null ){
                switch (rb.getCheckedRadioButtonId()) {
                    case R.id.radioButton_M:
                        uInfo.gender = "M";
                        break;
                    case R.id.radioButton_F:
                        uInfo.gender = "F";
                        break;
                    default:
                        if(strMSG.length() > 0)
                            strMSG.append( " \n" );
                        strMSG.append( getString(R.string.ezdating_string00000032) );
                        break;
                }
            } else {
                if(strMSG.length() > 0)
                    strMSG.append( "\n" );
                strMSG.append( getString(R.string.ezdating_string00000032) );
            }
            // user_photo is only filled once an upload answer arrives (handler code 3001) or by
            // the 1979 result, so an empty value means no photo is on the server yet.
            if(uInfo.user_photo.length() <= 0)
            {
                if(strMSG.length() > 0)
                    strMSG.append( " \n" );
                strMSG.append( getString(R.string.ezdating_string00000027) );
            }
            // city is set only by the zone picker result in onActivityResult.
            if(uInfo.city.length() <= 0)
            {
                if(strMSG.length() > 0)
                    strMSG.append( " \n" );
                strMSG.append( getString(R.string.ezdating_string00000257) );
            }
            // birth is set only by the date picker listener.
            if(uInfo.birth.length() <= 0)
            {
                if(strMSG.length() > 0)
                    strMSG.append(" \n");
                strMSG.append( getString(R.string.ezdating_string00000085) );
            }

            if (strMSG.length() > 0) {
                RareFunction.ToastMsg(self, strMSG.toString());
            } else {
                // The progress dialog stays up after success because the handler skips its dismiss
                // for code 2 and the follow-up login keeps it showing.
                m_progress.show();

                RareFunction.debug("AiOut", "register uInfo.user_photo = " + uInfo.user_photo, 2);
                // ts is in whole seconds and the token is the MD5 of ts followed by a fixed
                // suffix; both are sent together so they describe the same moment.
                long ts = System.currentTimeMillis() / 1000L;
                String token = RareFunction.getMD5(ts + "YOUR_REG_TOKEN_SALT");
                // Success arrives at the handler as code 2, whose branch checks the server flag s
                // and starts the login.
                HttpLoader httpLoader = new HttpLoader(AppConfig.HttpProtocol
                        + AppConfig.HOST_DOMAIN + "/user/app_user_reg.php?",
                        handler, 2, -2)
                        .set_paraData("uId", uInfo.account)
                        .set_paraData("birth", uInfo.birth)
                        .set_paraData("gender", uInfo.gender)
                        .set_paraData("nick", uInfo.nick)
                        .set_paraData("pwd", uInfo.pw)
                        .set_paraData("pwdc", uInfo.pwdc)
                        .set_paraData("regIMEI", uInfo.regIMEI)
                        .set_paraData("user_photo", uInfo.user_photo)
                        .set_paraData("AGW", "G")
                        .set_paraData("ts", ts)
                        .set_paraData("token", token)
                        .set_paraData("lang",RareFunction.getLoginLang(self))// 傳送語系
                        .set_paraData("city", uInfo.city)// 傳送預設地
                        .setPost();
                // The invitation code is added after the other parameters and only when one was
                // entered.
                if (code.length() >0){
                    httpLoader.set_paraData("invitecode",code);
                }
                httpLoader.start();
            }
        }
    };


    /**
     * Requests the location list with the language of the login, and the handler opens the zone
     * picker when code 4453 arrives.
     */
    View.OnClickListener cityDialog = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String url = AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN
                    + "/gt/location/index.php?";
            HttpLoader loader = new HttpLoader(url, handler,
                    4453, -4453);
            loader.set_paraData("type", "big3");
            loader.set_paraData("lang",RareFunction.getLoginLang(self));
            // 地區資料快取一天
            loader.setGet()
                    .SetCache(4453,
                            86400000L, true).start();
        }
    };


    View.OnClickListener selectDate = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                // 預設為 18 年前, 並限制不可晚於該日
                Calendar selectDay = Calendar.getInstance();
                // If today is day D of month M in year Y, the picker opens on D, M, Y minus 18,
                // and setMaxDate below disables every later day.
                selectDay.setTimeInMillis(System.currentTimeMillis());
                selectDay.set(Calendar.YEAR, selectDay.get(Calendar.YEAR) - 18);
                DatePickerDialog pickerDialog = new DatePickerDialog(
                        self,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker datePicker, int year, int month, int day) {

                                // DatePicker months are zero-based, hence the plus one; the stored
                                // form has no zero padding, so the fifth of March becomes
                                // year/3/5.
                                uInfo.birth = year + "/" + (month + 1) + "/" + day;
                                TextView birthday = (TextView) findViewById(R.id.user_birthday);
                                if (birthday != null)
                                    birthday.setText(year + " / " + (month + 1) + " / " + day);
                                }
                        },
                            selectDay.get(Calendar.YEAR),
                            selectDay.get(Calendar.MONTH),
                            selectDay.get(Calendar.DAY_OF_MONTH));
                pickerDialog.getDatePicker().setMaxDate(selectDay.getTimeInMillis());
                pickerDialog.show();
        }
    };
        /**
         * Handles the camera flow; onActivityResult offers it every result first through
         * shouldHandle.
         */
        private ImagePickerController imagePickerController;//上傳


    boolean isUpload;
    View.OnClickListener uploadPhoto = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without the photo permission the click does nothing.
            if( inProcessing || !PermissionTool.isPhotoGrantedPermission(self) )
                return;
            inProcessing = true;
            AlertDialog.Builder build = new AlertDialog.Builder(self);
            build.setTitle(R.string.ezdating_string00000027);
            build.setItems(R.array.upload_picture_choice,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Item 0 opens the camera only when camera permission is granted, item
                            // 1 opens the gallery; their results return as 9001 and 9002 and then
                            // go through the editor as 1978 before upload.
                            switch (which) {
                                case 0: // 開啟拍照
                                    if(PermissionTool.isCameraGrantedPermission(self))
                                        imagePickerController.openCamera(9001, false);
                                    break;
                                case 1: // 從相簿選擇
                                    openGallery.openGalleryIntent(9002, imagePicker, true);
                                    break;
                            }

                            dialog.dismiss();
                        }
                    });
            build.show();
            inProcessing = false;
        }
    };

    private OpenGallery openGallery;
    private Context mContext;

    /**
     * The single receiver for all HttpLoader and login results in this class; each case matches a
     * success or failure code passed when a request was created.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            RareFunction.debug("AiOut", "register handler(" + msg.what + ")", 2);
            // Code 2 is skipped so the spinner remains during the login that follows a successful
            // registration; that branch dismisses it itself on failure.
            if( msg.what != 2 )
                m_progress.dismiss();

            switch (msg.what) {
                case 11:
                    // Code 11 is the success code given to CallLogin after registration.
                    parseLogin(msg);
                    break;
                case -4453:
                    Error_log.ipart_ErrProcess(9994,null,msg,"REG API -4453 地區資料 DIE");
                    break;
                case 4453:
                    isDialogShow = false;
                    try{
                        // The JSON is parsed only to validate it; the raw string is what the zone
                        // picker receives, and a parse failure is logged instead of opening the
                        // picker.
                        JSONObject json = new JSONObject(msg.getData()
                                .getString("result"));

                        Intent i = new Intent(mContext, ZoneDialogV2.class);
                        i.putExtra("json", msg.getData().getString("result"));
                        startActivityForResult(i, REQUEST_ZONE);
                    }catch(Exception e){
                        Error_log.ipart_ErrProcess(9994,e,msg,msg.getData().getString("result"));
                    }
                    break;
                case 2:
                    // Timing is reported in its own try so a failure here cannot stop the
                    // registration result from being handled.
                    try {
                        String ac = "[註冊](" + AppConfig.SIDE + "/user/app_user_reg.php)";
                        ga.sendUserTiming("APIResponseTiming",
                                msg.getData().getLong("usedtime"),
                                ac,"" + msg.getData().getInt("STATUSCODE_RESULT"));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    try {
                        JSONObject json = new JSONObject(msg.getData()
                                .getString("result"));
                        int s = json.getInt("s");
                        if (s == 1) {
                            RareFunction.getUserLastLocation(self);//return value on LocationListener
                            ga.sendEvent("註冊", "註冊完成",null,0);
                            // vipDesc and vipDays are kept for startMain, which passes them on
                            // only when both are set.
                            vipDesc=json.optString("vipDesc");
                            vipDays=json.optInt("vipDays");
                            AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
                            logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION,1.0, new Bundle());
                            // Logs in with the account and password from page one, with 11 and -11
                            // as its success and failure codes.
                            UserConfig.getInstance().CallLogin(self,handler,uInfo.account,uInfo.pw,11, -11);
                        } else {
                            m_progress.dismiss();
                            RareFunction.ToastMsg(self, "reg Fail s=" + json.getInt("s"));
                        }
                    } catch (Exception e) {
                        m_progress.dismiss();
                        Error_log.ipart_ErrProcess(e);
                    }
                    break;

                case -1:
                    RareFunction.ToastMsg(self,self.getString(R.string.ezdating_string00000236));
                    break;
                case 1:
                    try {
                        JSONObject json = new JSONObject(msg.getData().getString("result"));
                        int s = json.getInt("s");
                        // A flag of 1 means the id is accepted and page two opens; otherwise the
                        // server text in sysDesc is shown.
                        if( s == 1 ) {
                            ga.sendEvent("註冊", "註冊1->2",null,0);
                            ChangePage2();
                        }else{
                            RareFunction.ToastMsg(self, json.getString("sysDesc"));
                        }
                    } catch (Exception e) {
                        Error_log.ipart_ErrProcess(e);
                    }
                    break;
                case -11:
                    RareFunction.ToastMsg(self,self.getString(R.string.ezdating_string00000236));
                    break;

                case 3001: // 上傳照片
                    try {
                                // The preview is loaded from the local file rellyPhoto, while the
                                // server path from data.image_path becomes user_photo, the value
                                // sendDone sends.
                                RequestOptions requestOptions = RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop()));
                                JSONObject json = new JSONObject(msg.getData().getString("result"));
                                ImageView userPhotoBack = (ImageView) findViewById(R.id.image_back);
                                ImageView userPhoto = (ImageView) findViewById(R.id.image_photo);

                                Glide.with(userPhotoBack.getContext()).load(new File(uInfo.rellyPhoto)).apply(requestOptions).into(userPhotoBack);
                                Glide.with(userPhoto.getContext()).load(new File(uInfo.rellyPhoto)).apply(requestOptions).into(userPhoto);

                                uInfo.user_photo = json.getJSONObject("data").getString("image_path");
                                m_progress.dismiss();
                                RareFunction.debug("AiOut", "register uInfo.user_photo = " + uInfo.user_photo, 2);
                            } catch (Exception e) {
                         Error_log.ipart_ErrProcess(e);
                            }
                    break;

                case 987:
                    ((ImageBox)msg.obj).setBitmapToViewAndDestory();
                    break;
                case -3001:
                    RareFunction.ToastMsg(self, "upload photo fail,please retry");
                    m_progress.dismiss();
                    break;

            }
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The language is set again before any result is routed; the image controller gets the
        // first chance and ends the method if it claims the result.
        RareFunction.SetLang(self,AppConfig.Lang);
        RareFunction.debug("register onActivityResult resultCode : " + requestCode + ",resultCode:" + resultCode + ",data:" + data);
        if (imagePickerController.shouldHandle(requestCode, resultCode, data)) {
            return;
        }
        if (requestCode == 3111) {
            // Result 3111 is handed to imagePicker when OK; any other result code calls the cancel
            // path of openGallery.
            if (resultCode == self.RESULT_OK) {
                imagePicker.submit(data);
            } else {
                openGallery.chooseCencel();
            }

        } else if (requestCode == REQUEST_ZONE){
            // Closing the zone picker without data leaves the city unchanged.
            if( data == null ) return;
            String c = data.getStringExtra("country_c");
            String city_c = data.getStringExtra("city_c");

            TextView tv = (TextView) findViewById(R.id.edt_city);
            // The label shows country and city joined by a middle dot, while uInfo.city stores the
            // separate city extra that is sent to the server.
            String country_s = c+ "・" +city_c;
            tv.setText(country_s);

            uInfo.city =data.getStringExtra("city");
        } else if (requestCode == 1979) {
            // Only result 1001 carrying a bmp extra is used, and the upload only starts while page
            // two is showing.
            if (resultCode == 1001 && data.getExtras().containsKey("bmp")) {
                uInfo.user_photo = data.getExtras().getString("bmp");
                RareFunction.debug("returnUri: " + uInfo.user_photo, 2);
                if (page == 2) {
                    try{
                        uploadPhoto(uInfo.user_photo);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == 9001) {
            // The camera result goes straight to the editor, which returns as request 1978.
            chioceImage = data.getData();
            callEdit(chioceImage);
        } else if (requestCode == 9002) {
            if (data != null && data.getData() != null) {
                chioceImage = data.getData();
                callEdit(chioceImage);
            }
        } else if (requestCode == 1978) {
            // If the editor returns no uri, the uri stored by callEdit is used instead.
            if (data != null && data.getData() != null) {
                chioceImage = data.getData();
            }
            if (chioceImage != null) {
                // A uri that cannot be turned into a file path, or no uri at all, shows the same
                // toast and uploads nothing.
                String realPath = RareFunction.getRealPathFromURI(self, chioceImage);
                if (realPath != null && realPath.length() > 0) {
                    RequestOptions requestOptions = RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop()));
                    ImageView userPhoto = (ImageView) findViewById(R.id.image_photo);
                    Glide.with(self).load(chioceImage).apply(requestOptions).into(userPhoto);
                    // rellyPhoto is kept so the 3001 handler can draw the preview from the local
                    // file after the upload answer.
                    uInfo.rellyPhoto = realPath;
                    uploadPhoto(realPath);
                } else {
                    RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000326));
                }
            } else {
                RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000326));
            }
        }
    }

    /**
     * Last chosen image uri; set by the picker results and by callEdit, and read as a fallback
     * when the editor returns no data.
     */
    Uri chioceImage;

    /**
     * Stores the uri before launching the editor so the 1978 result can fall back to it.
     */
    void  callEdit(Uri uri){

        chioceImage = uri;
        Intent intent = new Intent(self, PhotoEditorActivity.class);
        intent.setData(uri);
        self.startActivityForResult(intent, 1978);
    }


    //上傳照片
    void uploadPhoto(String filename) {
        // Sends the file as a PUT to the upload endpoint; the answer comes back as 3001 with the
        // server path or as -3001 on failure.
        String url = "https://upload.regapp.example/binary-upload";
        HttpLoader loader = new HttpLoader(url, handler,3001, -3001);
        RareFunction.debug("p.path:" + filename, 3);
        File p = new File(filename);

        // A missing file shows a toast and closes the spinner instead of sending a request.
        if( p.exists() ){
            loader.set_paraData(p);
            loader.setPut().start();
        }else{
            RareFunction.ToastMsg(self,self.getString(R.string.ezdating_string00000326));
            m_progress.dismiss();
        }
    }


    void RegDone() {
        setResult(1002);
        finish();
    }
    /**
     * Filled from a successful registration response and read by startMain.
     */
    private String vipDesc="";
    private int vipDays=0;

    private void parseLogin(Message msg) {
        LogFile.d("dev", "parseLogin = msg" + msg.what);
        try {
            Gson gson = new Gson();
            // This local uInfo holds the login response and hides the field of the same name
            // inside this method.
            IPartUserInfo uInfo = gson.fromJson(msg.getData().getString("result"),new TypeToken<IPartUserInfo>() {}.getType());
            SharedPreferences memory = getSharedPreferences("ipart", 0);
            SharedPreferences.Editor editor = memory.edit();
            // The login flag s picks the branch: -3 and -5 show fixed messages, 1 stores the
            // session, and everything else is an error message.
            switch (uInfo.s) {

                case -3:
                    RareFunction.showMessageDialog(self, getString(R.string.ezdating_string00000285), getString(R.string.ezdating_string00000287));
                    break;
                case -5:
                    AlertDialog.Builder dialog = new AlertDialog.Builder(self);
                    dialog.setTitle(getString(R.string.ezdating_string00000285));
                    dialog.setMessage(self.getResources().getText(
                            R.string.ezdating_string00000237));
                    // The positive button opens the rules page in a browser, started for result
                    // with request code 117.
                    dialog.setPositiveButton("galsarex_error00000506",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    Uri uri = Uri
                                            .parse("http://m.memberhub.example/announce/rules_sc.php");
                                    Intent launchBrowser = new Intent(
                                            Intent.ACTION_VIEW, uri);
                                    startActivityForResult(launchBrowser,
                                            117);
                                }
                            });
                    dialog.setNegativeButton(R.string.ezdating_string00000005,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialog.setCancelable(false);
                    dialog.show();
                    break;
                case 1:
                    // ac and pw are read from the message bundle rather than from the parsed JSON.
                    String ac = msg.getData().getString("ac");
                    String pw = msg.getData().getString("pw");

                    SharedPreferences.Editor editor2 = memory.edit();
                    editor2.putString("user", ac)
                            .commit();
                    editor2 = memory.edit();
                    editor2.putString("password", pw)
                            .commit();
                    UserConfig.getInstance().account = ac;
                    UserConfig.getInstance().pwd = pw;
                    UserConfig.getInstance().ParseUserinfo(uInfo);
                    // Sets the lowest bit of auth_state and leaves its other bits as they were.
                    UserConfig.getInstance().auth_state |= 1;
                    iPartDB db = new iPartDB(self);
                    // Interest data in the local database is cleared before the new user's session
                    // starts.
                    db.DropInterestData();
                    db.close();

                    // A failure while saving the config or cookie is logged but does not stop the
                    // switch to the main screen.
                    try {
                        UserConfig.getInstance().Save(self);
                        UserConfig.getInstance().SaveCookie();
                    } catch (Exception e) {
                        Error_log.ipart_ErrProcess(e,msg.getData().getString("result"));
                    }

                    editor.putString("user", ac);
                    editor.putString("password", pw);
                    editor.commit();
                    startMain();
                    break;
                default:
                    // Codes of -10000 or lower show the server's own sysDesc text; other codes
                    // show a generic message and are logged.
                    if (uInfo.s <= -10000) {
                        RareFunction.showMessageDialog(self, getString(R.string.ezdating_string00000285), uInfo.sysDesc);
                    } else {
                        if (m_progress != null)
                            m_progress.dismiss();
                        RareFunction.showMessageDialog(self,
                                getString(R.string.ezdating_string00000285),
                                getString(R.string.ezdating_string00000288));
                        Error_log.ipart_ErrMsg(this, uInfo.sysType, uInfo.sysDesc);
                    }
                    break;
            }
        } catch (ParseException e) {
            Error_log.ipart_ErrProcess(e,msg);
        } catch (Exception e) {
            Error_log.ipart_ErrProcess(e,msg);
        }
    }

    /**
     * Closes the spinner, opens the main activity and finishes with result 9.
     */
    private void startMain() {
        if( m_progress != null)
            m_progress.dismiss();
        Intent in = new Intent(self, MainActivity.class);

        // The VIP extras are added only when the description is non-empty and the day count is
        // positive, for example vipDays 7 with a text.
        if( vipDesc.length() > 0 && vipDays > 0){
            in.putExtra("vipDesc",vipDesc);
            in.putExtra("vipDays",vipDays);
        }

        startActivity(in);
        setResult(9);
        finish();
    }

    void ChangePage2() {
        // The keyboard is closed first because the page-one fields vanish when the new layout is
        // set.
        CloseInputWindow();
        page = 2;
        setContentView(R.layout.ed_regv1_p2);
        // Listeners must be attached again on every call because setContentView creates fresh
        // views each time.
        findViewById(R.id.btn_prev).setOnClickListener(backtoPage1);
        findViewById(R.id.btn_done).setOnClickListener(sendDone);
        findViewById(R.id.rl_image).setOnClickListener(uploadPhoto);
        findViewById(R.id.user_birthday).setOnClickListener(selectDate);
        findViewById(R.id.edt_city).setOnClickListener(cityDialog);

        findViewById(R.id.entercode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(mContext.getString(R.string.ezdating_string00000350));
                final EditText editText = new EditText(mContext);
                builder.setView(editText);
                builder.setPositiveButton(mContext.getString(R.string.ezdating_string00000148), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The length is checked before trimming, so input of only spaces sets code
                        // to an empty string and no invitation code is then sent.
                        if (editText.getText().length() > 0){
                            code = editText.getText().toString().trim();
                            TextView display = (TextView) findViewById(R.id.code);
                            display.setText(": " + code);
                        }
                    }
                });
                builder.setNegativeButton(mContext.getString(R.string.ezdating_string00000005), null);
                builder.show();
            }
        });

        // The screen name is updated only after the new layout and listeners are in place.
        regname = "註冊頁2";
        ga.setNowScreenName(regname);
    }




    //判斷email格式
    private boolean isEmailValid(String email) {
        boolean isValid = false;
        String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        CharSequence inputStr = email;
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Every field starts as an empty string, so the length checks in sendDone never meet null;
     * rellyPhoto is the local file path and user_photo the path returned by the upload.
     */
    class RegInfo {
        String account = "";
        String pw = "";
        String pwdc = "";
        String birth = "";
        String nick = "";
        String gender = "";
        String user_photo = "";
        String regIMEI = "";
        String city = "";
        String rellyPhoto="";
    }

}
