package com.galsarex.part;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.galsarex.Interest.Interest;
import com.galsarex.Interest.InterestEach;
import com.galsarex.Interest.InterestMe;
import com.galsarex.action.Action20140708;
import com.galsarex.action.ActionList;
import com.galsarex.action.InterestAction;
import com.galsarex.anim.MyCustomAnimation;
import com.galsarex.bill.BillChecker;
import com.galsarex.bill.Bill_Page1_v3;
import com.galsarex.config.AppConfig;
import com.galsarex.config.LogFile;
import com.galsarex.config.SearchConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.dating.DatingV2_EachList;
import com.galsarex.dating.DatingV2_One;
import com.galsarex.dating.DatingV2_RobbyList;
import com.galsarex.db.IMDB;
import com.galsarex.db.iPartDB;
import com.galsarex.friend.BadFriendList;
import com.galsarex.friend.SeemeList;
import com.galsarex.function.DialogBuilder;
import com.galsarex.function.MarketSwitch;
import com.galsarex.function.RareFunction;
import com.galsarex.gift.MyGift_V3;
import com.galsarex.gift.SendGift_V3;
import com.galsarex.gift.WishList_Boy;
import com.galsarex.gift.WishList_Girl;
import com.galsarex.location.NearByGrid;
import com.galsarex.location.NearbyList;
import com.galsarex.moudle.AndroidUniqueCode;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ImageBox;
import com.galsarex.moudle.IpartImageCenter;
import com.galsarex.moudle.PasswdLock;
import com.galsarex.moudle.ScreenAdmin;
import com.galsarex.moudle.ScreenEvent;
import com.galsarex.moudle.ThreadCenter;
import com.galsarex.murmur.MurMur_Fav;
import com.galsarex.murmur.MurMur_GoodList;
import com.galsarex.murmur.MurMur_MyList;
import com.galsarex.murmur.MurMur_Nearby;
import com.galsarex.murmur.MurMur_One;
import com.galsarex.obj_class.IMV2_UserList;
import com.galsarex.obj_class.IpartCookie;
import com.galsarex.obj_class.TsRevList;
import com.galsarex.obj_gson.ProfileInfoV2;
import com.galsarex.profile.CoinHistoryFragment;
import com.galsarex.profile.CrystalHistoryFragment;
import com.galsarex.profile.MyProfile;
import com.galsarex.profile.ProfileEditor;
import com.galsarex.record.Error_log;
import com.galsarex.record.VersionChecker;
import com.galsarex.setting.LoveBomb_v2;
import com.ed.mvc.activity.DateDialogActivity;
import com.ed.mvc.activity.EDBillActivity;
import com.ed.mvc.activity.FAQActivity;
import com.ed.mvc.activity.ShowVipDialogActivity;
import com.ed.mvc.controller.GAController;
import com.ed.mvc.controller.IMV3Controller;
import com.ed.mvc.controller.InterestController;
import com.ed.mvc.fragment.ChatEachFragment;
import com.ed.mvc.fragment.IMV3ChatListFragment;
import com.ed.mvc.fragment.IMV3_1by1Fragment;
import com.ed.mvc.fragment.InterestFragment;
import com.ed.mvc.fragment.MyDateV3Fragment;
import com.ed.mvc.fragment.MyProfileV2;
import com.ed.mvc.fragment.NearByV2;
import com.ed.mvc.fragment.OtherProfileV2;
import com.ed.mvc.fragment.PrivateListFragment;
import com.ed.mvc.model.UnreadItem;
import com.ed.mvc.tool.DialogTool;
import com.ed.mvc.tool.PermissionTool;
import com.valvavia.Ed_login;
import com.facebook.appevents.AppEventsLogger;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import galsarex.com.eddate.R;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.impl.client.BasicCookieStore;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

    /**
     * The latest instance, set in onCreate and cleared in onDestroy.
     */
    static MainActivity main;
    public static boolean ShowPassLock = false;
    private GAController ga;
    public DrawerLayout mDrawerLayout;
    public FragmentManager m_fragManager;
    MainActivity self;
    int height;
    /**
     * Reset to 0 in onCreate and incremented on each tab tap.
     */
    public static int tabChangCount = 0;
    static long updateTS = 0L;

    private View left_drawer;
    public IMV3Controller imv3;
    ImageView iv_nearby;
    ImageView iv_interest;
    ImageView iv_msg;
    ImageView iv_date;
    ImageView iv_mood;
    TextView tv_nearby;
    TextView tv_interest;
    TextView tv_msg;
    TextView tv_date;
    TextView tv_mood;
    ImageView limit_badage;

    TextView cnt_interest;
    TextView cnt_msg;
    TextView cnt_date;
    TextView cnt_mood;
    TextView seeme_badage;


    private LocationListener wifi_listen;
    private LocationListener gps_listen;
    boolean isTagVisble = true;
    /**
     * True while the location listeners are registered.
     */
    private boolean isSetGPSListen = false;
    long action_time = 0L;
    /**
     * clearData replaces this with a new empty list.
     */
    public TsRevList<IMV2_UserList> arrayList = new TsRevList<>();
    /**
     * True while a 301 request is pending.
     */
    boolean is301Loading = false;
    public static HashMap<String, String> campaignData = new HashMap<String, String>();
    /**
     * Request code passed to the Play Services error dialog.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Config is reloaded from storage only while the in-memory user is a guest.
        if (UserConfig.getInstance().isGuest()) {
            UserConfig.getInstance().Load(this);
        }
        AppConfig.PACKAGE_NAME = MainActivity.this.getApplication().getPackageName();
        tabChangCount = 0;
        // Crashlytics must be set up before logUser fills in the user fields.
        Fabric.with(this, new Crashlytics());
        self = this;
        main = this;
        logUser();
        // The message is queued, not handled here, so the dialog appears after onCreate has built
        // the layout.
        if (Build.BRAND.equalsIgnoreCase("generic")) {
            if (!UserConfig.getInstance().isGuest())
                handler.sendEmptyMessage(999);
        }

        ga = new GAController(this);
        SetGCM();
        // requestWindowFeature must come before setContentView; the platform rejects it once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // PSTOKEN is the device UUID, and System_state starts with only bit 0x01 set.
        AppConfig.PSTOKEN = AndroidUniqueCode.getDeviceUuid(self);
        AppConfig.System_state = 0x01;
        // Views and the fragment manager must exist before the login path runs, because
        // LoginSuccessInit changes icons, menus and fragments.
        initView();
        //重新讀取搜尋設定
        SearchConfig.Reload(self);

        new VersionChecker(self, handler).start();

        // Guests are sent to login, and the result comes back through onActivityResult as request
        // 117.
        if(UserConfig.getInstance().isGuest()){
            callLogin();
        }else{
            ga.sendEvent("登入", "登入成功", null,0);
            LoginSuccessInit();
        }
        // The lock screen opens on top when a password is enabled; its result also arrives as
        // request 117.
        if (self.getSharedPreferences(PasswdLock.PWD_SAVEKEY, Context.MODE_PRIVATE)
                .getBoolean(PasswdLock.PWD_ENABLE, false)) {
            Intent intent = new Intent(self, PasswdLock.class);
            intent.putExtra("CheckMode", true);
            startActivityForResult(intent, 117);
        }
        if (getIntent() != null) {
            // Both extras must be present. A missing vipDays reads as 0.
            if (getIntent().hasExtra("vipDesc")
                    && getIntent().hasExtra("vipDays")) {
                Intent intent = new Intent(self, ShowVipDialogActivity.class);
                intent.putExtra("vipDesc", getIntent().getStringExtra("vipDesc"));
                intent.putExtra("vipDays", getIntent().getIntExtra("vipDays", 0));
                startActivity(intent);
            }
        }

        // A push payload in the launch intent may open billing.
        GCMAction();
        checkInstall();
    }

    void GCMAction() {
        if (getIntent() == null) return;
        if (getIntent().getExtras() == null) return;
        Bundle bundle = getIntent().getExtras();
        RareFunction.debug("gcm", "GCMAction = " + bundle, 2);
        try {
            // The payload is a JSON string under "ps" with a name field "n", and only "Discount"
            // acts. A missing "ps" or malformed JSON is caught and printed.
            JSONObject extras = new JSONObject(bundle.getString("ps"));
            String n = extras.getString("n");
            if ("Discount".equals(n)) {
                startActivityForResult(new Intent(self, EDBillActivity.class), 117);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkInstall() {
        // The reply arrives as 5278 on success or -5278 on failure; only 5278 is acted on.
        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_install.php?", handler, 5278, -5278)
                .set_paraData("type", "install_list")
                .setGet().start();
    }

    void initView() {

        m_fragManager = getSupportFragmentManager();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        left_drawer = findViewById(R.id.left_drawer);
        seeme_badage = (TextView) findViewById(R.id.seeme_badage);

        cnt_mood = (TextView) findViewById(R.id.cnt_mood);
        cnt_date = (TextView) findViewById(R.id.cnt_date);
        cnt_interest = (TextView) findViewById(R.id.cnt_interest);
        cnt_msg = (TextView) findViewById(R.id.cnt_msg);
        iv_nearby = (ImageView) findViewById(R.id.iv_nearby);
        iv_interest = (ImageView) findViewById(R.id.iv_interest);
        iv_msg = (ImageView) findViewById(R.id.iv_msg);
        iv_date = (ImageView) findViewById(R.id.iv_date);
        iv_mood = (ImageView) findViewById(R.id.iv_mood);
        tv_nearby = (TextView) findViewById(R.id.tv_nearby);
        tv_interest = (TextView) findViewById(R.id.tv_interest);
        tv_msg = (TextView) findViewById(R.id.tv_msg);
        tv_date = (TextView) findViewById(R.id.tv_date);
        tv_mood = (TextView) findViewById(R.id.tv_mood);
        limit_badage = (ImageView) findViewById(R.id.limit_badage);
        // Each tab bumps tabChangCount before DialogTool.showGoogleScore. It then clears its own
        // unread count in both the view and UnreadCenter, switches content, highlights its icon
        // and shows the tab bar.
        findViewById(R.id.div_nearby_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ga.sendEvent("Home", "點擊Tab", "附近", 1);
                tabChangCount++;
                DialogTool.showGoogleScore(self);
                NearByClick();
                ChangeIcon(1);
                OpenTag();
            }
        });
        findViewById(R.id.div_interest_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ga.sendEvent("Home", "點擊Tab", "見面", 1);
                tabChangCount++;
                DialogTool.showGoogleScore(self);
                cnt_interest.setVisibility(View.GONE);
                UnreadCenter.getInstance(self).ClearTotal_INT();
                InterestClick();
                ChangeIcon(2);
                OpenTag();
            }
        });
        findViewById(R.id.div_date_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ga.sendEvent("Home", "點擊Tab", "約會", 1);
                tabChangCount++;
                DialogTool.showGoogleScore(self);
                cnt_date.setVisibility(View.GONE);
                UnreadCenter.getInstance(self).ClearTotal_DAT();
                DateLobbyClick();
                ChangeIcon(4);
                OpenTag();
            }
        });
        findViewById(R.id.div_message_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ga.sendEvent("Home", "點擊Tab", "聊天", 1);
                tabChangCount++;
                DialogTool.showGoogleScore(self);
                cnt_msg.setVisibility(View.GONE);
                UnreadCenter.getInstance(self).ClearChat();
                ChatListV2Click();
                ChangeIcon(3);
                OpenTag();
            }
        });
        findViewById(R.id.div_moodpost_tag).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ga.sendEvent("Home", "點擊Tab", "自拍", 1);
                tabChangCount++;
                DialogTool.showGoogleScore(self);
                cnt_mood.setVisibility(View.GONE);
                UnreadCenter.getInstance(self).ClearTotal_WAL();
                // The mood tab opens the user's own list for female users and the nearby list for
                // everyone else.
                if (UserConfig.getInstance().isFemale()) {
                    MurMur_MyClick();
                } else {
                    MurMur_NearbyClick();
                }
                ChangeIcon(5);
                OpenTag();
            }
        });
        // Startup shows the interest tab.
        Change_displayFragment(InterestFragment.newInstance());
        ChangeIcon(2);
    }

    private void initMenu() {
        // The menu is bound only after login; resumeMenu also refreshes the avatar and badges.
        findViewById(R.id.menu_profile).setOnClickListener(menuClick);
        findViewById(R.id.menu_seeme).setOnClickListener(menuClick);
        findViewById(R.id.menu_private).setOnClickListener(menuClick);
        findViewById(R.id.menu_block).setOnClickListener(menuClick);
        findViewById(R.id.menu_vip).setVisibility(View.VISIBLE);
        findViewById(R.id.menu_vip).setOnClickListener(menuClick);
        findViewById(R.id.menu_setting).setOnClickListener(menuClick);
        findViewById(R.id.menu_logout).setOnClickListener(menuClick);
        findViewById(R.id.menu_service).setOnClickListener(menuClick);
        resumeMenu();
    }

    private void resumeMenu() {
        ImageView profileIcon = (ImageView) findViewById(R.id.icn_profile);
        ImageView vipView = (ImageView) findViewById(R.id.profile_vip);
        // Errors are printed and ignored, so a failed image load or badge update cannot break
        // onResume. The VIP badge shows only for non-female users with vip 1.
        try {
            RequestOptions option = RequestOptions.bitmapTransform(new MultiTransformation<>(
                    new CenterCrop()));
            Glide.with(this).load(UserConfig.getInstance().img).apply(option).into(profileIcon);
            initBadage(UnreadCenter.getInstance(self).getUnreadItem());

            if(!UserConfig.getInstance().isFemale() && UserConfig.getInstance().vip == 1){
                vipView.setVisibility(View.VISIBLE);
            }else{
                vipView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //UPDATE CNT
    void initBadage(UnreadItem item) {
        // Interest and chat badges show the count. Date, mood and visitor badges show only "N".
        if (item.TOTAL_INT > 0) {
            cnt_interest.setVisibility(View.VISIBLE);
            cnt_interest.setText("" + item.TOTAL_INT);
        } else {
            cnt_interest.setVisibility(View.GONE);
        }
        if (item.CHAT > 0) {
            cnt_msg.setVisibility(View.VISIBLE);
            cnt_msg.setText("" + item.CHAT);
        } else {
            cnt_msg.setVisibility(View.GONE);
        }
        if (item.TOTAL_DAT > 0) {
            cnt_date.setVisibility(View.VISIBLE);
            cnt_date.setText("N");
        } else {
            cnt_date.setVisibility(View.GONE);
        }
        if (item.TOTAL_WAL > 0) {
            cnt_mood.setVisibility(View.VISIBLE);
            cnt_mood.setText("N");
        } else {
            cnt_mood.setVisibility(View.GONE);
        }
        if (item.USR_VST > 0) {
            seeme_badage.setVisibility(View.VISIBLE);
            seeme_badage.setText("N");
        } else {
            seeme_badage.setVisibility(View.GONE);
        }

        // The paid-message badge reads UnreadCenter.PAY_MSG, not the item passed in.
        if (UnreadCenter.getInstance(self).PAY_MSG > 0) {
            limit_badage.setVisibility(View.VISIBLE);
        } else {
            limit_badage.setVisibility(View.GONE);
        }

    }

    /**
     * Registered with UnreadCenter in onResume. Exceptions are swallowed, so a badge update cannot
     * crash the activity.
     */
    UnreadCenter.OnBadageInterface badageInterface = new UnreadCenter.OnBadageInterface() {
        @Override
        public void onBadageChangeListener(UnreadItem unreadItem) {
            try {
                initBadage(unreadItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    //----------------------------------------------------------------------------------
    public void logUser() {
        // String concatenation turns a null id or email into the text "null".
        Crashlytics.setUserIdentifier("" + UserConfig.getInstance().UNO);
        Crashlytics.setUserEmail("" + UserConfig.getInstance().user_email);
        Crashlytics.setUserName(UserConfig.getInstance().nickname);
    }

    public void callLogin() {
        startActivityForResult(new Intent(self, Ed_login.class), 117);
    }

    //-----------------------------------------------------------------------------------
    public void setMenuEnable(boolean enable) {
        // LOCK_MODE_LOCKED_CLOSED keeps the drawer shut and ignores swipe gestures.
        if (enable) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
        }
    }

    //----------------------------------------------------------------------------------
    View.OnClickListener menuClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // menu_vip clears the paid-message count before opening billing. The drawer closes
            // after every item, including ids not listed.
            switch (view.getId()) {
                case R.id.menu_profile:
                    ga.sendEvent("左側選單", "我的檔案", null, 1);
                    MyProfileClick();
                    break;
                case R.id.menu_seeme:
                    ga.sendEvent("左側選單", "本月訪客", null, 1);
                    SeemeListClick();
                    break;
                case R.id.menu_private:
                    ga.sendEvent("左側選單", "授權名單", null, 1);
                    PrivateListClick();
                    break;
                case R.id.menu_block:
                    ga.sendEvent("左側選單", "封鎖名單", null, 1);
                    FriendBadListClick();
                    break;
                case R.id.menu_vip:
                    ga.sendEvent("左側選單", "加值頁", null, 1);
                    UnreadCenter.getInstance(self).ClearPAY_MSG();
                    startActivityForResult(new Intent(self, EDBillActivity.class), 117);
                    break;
                case R.id.menu_setting:
                    ga.sendEvent("左側選單", "設定", null, 1);
                    SettingClick();
                    break;
                case R.id.menu_logout:
                    ga.sendEvent("左側選單", "登出", null, 1);
                    LogoutClick("menu");
                    break;
                case R.id.menu_service:
                    ga.sendEvent("左側選單", "聯絡我們", null, 1);
                    ServiceCenterClick();
                    break;
            }
            CloseMenu();
        }
    };


    void LoginSuccessInit() {

        //Check Google Score Ts
        DialogTool.setGoogleScoreTs(self);

        // Runs at startup with a stored user and after each successful login result.
        Error_log.SaveTrack("已登入");
        //send Adword
        SendAdword("Login", false);

        SearchConfig.Reload(self);

        ChangeIcon(2);
        CloseInputWindow();
        initMenu();

        ShowPassLock = true;

        // BillChecker failures are ignored, so they cannot stop the rest of the login setup.
        try {
            new BillChecker(this).start();
        } catch (Exception e) {
        }

        // privacy -1 marks the Advertising screen as handled. The flag is saved before the screen
        // is queued, so the screen is queued at most once.
        if (UserConfig.getInstance().privacy != -1) {
            UserConfig.getInstance().privacy = -1;
            UserConfig.getInstance().SaveCookie();

            Intent intent = new Intent(self, Advertising.class);
            intent.putExtra("iparttitle", "GalsaRex");
            intent.putExtra("action", "3");
            ScreenAdmin.addEvent(new ScreenEvent(self, intent));
        }

        RareFunction.debug("AiOut", "UserConfig.getInstance().actopen = " + UserConfig.getInstance().actopen, 2);

        // 檢查個人資料
        CheckSelfData(1);
        self.CheckLoveBombState();
        //更新頁面
        if (m_fragManager.findFragmentById(R.id.frag_display) != null) {
            if (m_fragManager.findFragmentById(R.id.frag_display) instanceof Interest) {
                m_fragManager.findFragmentById(R.id.frag_display).onActivityResult(777, 8, null);//Force Refresh
            }
        }


        DeepLinkProcess();
    }

    void DeepLinkProcess() {
        long ct = System.currentTimeMillis();
        long llu = updateTS;
    }

    /**
     * Shows the daily prompt at most once per slot. The slots open at 09:00 and 21:00 local time
     * today, and "LoveBombTimeMark" holds when a prompt was last triggered. Example: mark 08:30,
     * now 10:00, so the 09:00 slot fires. Mark 10:00, now 22:15, so the 21:00 slot fires. Mark
     * 22:00 the evening before, now 08:00: no slot has opened today, so nothing is shown.
     */
    public void CheckLoveBombState(){
        SharedPreferences sp = getSharedPreferences("ipart", MODE_PRIVATE);
        // A missing mark reads as 0, which is before any slot, so the first check after 09:00 on a
        // fresh install shows the prompt.
        long lt = sp.getLong("LoveBombTimeMark", 0L);

        Calendar cl = Calendar.getInstance();
        cl.setTimeInMillis(System.currentTimeMillis());
        cl.set(Calendar.HOUR_OF_DAY, 9);
        cl.set(Calendar.MINUTE, 0);
        cl.set(Calendar.SECOND, 0);
        cl.set(Calendar.MILLISECOND, 0);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long lastTime1 = cl.getTimeInMillis();

        // This reuses the same Calendar, whose minutes, seconds and milliseconds are already zero,
        // so this is 21:00:00.000 of the same day.
        cl.set(Calendar.HOUR_OF_DAY, 21);
        long lastTime2 = cl.getTimeInMillis();

        // The mark is written before the request is sent. The slot counts as used even if the
        // request later fails or returns nothing to show.
        if (lt < lastTime1 && System.currentTimeMillis() > lastTime1) {

            RareFunction.debug("handler 301 " + "今天白天還沒看過", 3);

            getSharedPreferences("ipart", MODE_PRIVATE).edit().putLong("LoveBombTimeMark", System.currentTimeMillis()).commit();
            CallLoveBomb(true, !UserConfig.getInstance().isFemale());
        } else if (lt < lastTime2 && System.currentTimeMillis() > lastTime2) {

            RareFunction.debug("handler 301 " + "今晚還沒看過", 3);
            getSharedPreferences("ipart", MODE_PRIVATE).edit().putLong("LoveBombTimeMark", System.currentTimeMillis()).commit();
            CallLoveBomb(true, !UserConfig.getInstance().isFemale());
        } else {
            // This is still called outside a slot, with the show flag off, so the response can
            // refresh AppConfig.LoveBombEnable without opening any screen.
            CallLoveBomb(false, !UserConfig.getInstance().isFemale());
            RareFunction.debug("handler 301 " + "現在不用看", 3);

            // Only female users get the date dialog, at most once per 86400000 ms (24 hours). With
            // no stored mark it opens at once and stamps the time.
            if (UserConfig.getInstance().isFemale()) {
                if (sp.contains("DateDialogMark")) {
                    // The Long.MAX_VALUE default is never read here, because contains() was
                    // checked first.
                    long date = System.currentTimeMillis()
                            - sp.getLong("DateDialogMark", Long.MAX_VALUE);
                    if (date > 86400000L) {
                        startActivity(new Intent(self, DateDialogActivity.class));
                        getSharedPreferences("ipart", MODE_PRIVATE).edit()
                                .putLong("DateDialogMark", System.currentTimeMillis()).commit();
                    }
                } else {
                    startActivity(new Intent(self, DateDialogActivity.class));
                    getSharedPreferences("ipart", MODE_PRIVATE).edit()
                            .putLong("DateDialogMark", System.currentTimeMillis()).commit();
                }
            }
        }
    }

    /**
     * Only one request is in flight at a time; both the 301 and -301 handler cases clear
     * is301Loading. The two appended flags come back in the message data and are read there under
     * the same key names, so both sides must be renamed together.
     */
    public void CallLoveBomb(boolean isShowMsgToUser, boolean isEachMode) {
        RareFunction.debug("AiOut", "handler 301 CallLoveBomb", 2);
        if (!is301Loading) {
            is301Loading = true;
            new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/chat/index.php?", handler, 301, -301)
                    .set_paraData("type", "fetchStmt")
                    .set_paraData("bomb", "auto")
                    .set_appendData("isShowMsgToUser", isShowMsgToUser)
                    .set_appendData("isEachMode", isEachMode)
                    .setGet().start();
        }
    }

    /**
     * 5 * 60 * 1000 = 300000 ms. A background stay longer than this forces a fresh login on
     * resume.
     */
    private final long reloginmin = 5 * 60 * 1000L;//5分鐘

    public void onResume() {
        super.onResume();
        RareFunction.debug("AiOut", "main onResume", 2);
        // The 288 and -288 replies fall to the default case of the handler.
        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_IMV2_DOMAIN + "/chat/init?", handler, 288, -288)
                .set_paraData("nodeAgent", HttpLoader.getNodeAgent(self))
                .setPost().start();

        resumeMenu();

        if (UserConfig.getInstance().isGuest()) {
            // Guests use the login language. The "360" market check runs after this and overrides
            // it with zh_cn.
            RareFunction.SetLang(self, RareFunction.getLoginLang(self));
        }

        //360特殊方案
        if(MarketSwitch.is360()){
            RareFunction.SetLang(self, "zh_cn");
        }

        try {
            SharedPreferences sp = getSharedPreferences("ipart", MODE_PRIVATE);
            // Credentials saved in "ipart" win when they are non-empty; otherwise the in-memory
            // account and pwd are used.
            String username = sp.getString("user", "").length() > 0 ? //
                    sp.getString("user", "") : UserConfig
                    .getInstance().account;
            String password = sp.getString("password", "").length() > 0 ? sp
                    .getString("password", "") : UserConfig.getInstance().pwd;
            // onPause stamps "INBACKGUOUNDMIN" only when the app has left the foreground. Example:
            // stamped, back after 6 minutes gives 360000 > 300000, so login runs again. Storing
            // Long.MAX_VALUE afterwards makes the difference negative, so no further relogin
            // happens until the next stamp.
            if (sp.contains("INBACKGUOUNDMIN")) {
                long time = System.currentTimeMillis()
                        - sp.getLong("INBACKGUOUNDMIN", Long.MAX_VALUE);
                if (time > reloginmin) {
                    UserConfig.CallLogin(self, null, username, password, 1, -1);
                    sp.edit().putLong("INBACKGUOUNDMIN", Long.MAX_VALUE).commit();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // UnreadCenter runs only for logged-in users and is started once; later calls only
        // re-attach the badge listener.
        if (!UserConfig.getInstance().isGuest()) {
            UnreadCenter.getInstance(self).setMainListener(badageInterface);
            if (!UnreadCenter.getInstance(self).isRun()) {
                UnreadCenter.getInstance(self).start();
            }
            imv3 = IMV3Controller.getInstance(self);
            imv3.RunListen();
        }
        // The user agent string is computed once per process.
        if (AppConfig.USER_AGENT_STR == null) {
            AppConfig.USER_AGENT_STR = RareFunction.getUserAgentString(self);
        }

        try {
            AppEventsLogger.activateApp(self, getString(R.string.facebook_app_id));
            AppEventsLogger.newLogger(self);
        } catch (Exception e) {
            Error_log.ipart_ErrProcess(e, "FB SDK ERROR");
        }

        if (MarketSwitch.isQQ() || MarketSwitch.is360()) {
            RareFunction.debug("進入騰訊方", 3);
        }

        // Location listeners are registered only when permission is granted.
        if (PermissionTool.isLocationGrantedPermission(self)) {
            checkGpsListen();
        }

        // fragment onresume
        try {
            // The framework also resumes these fragments, so their onResume may run more than once
            // per activity resume.
            Fragment alldisplay = m_fragManager.findFragmentById(R.id.frag_alldisplay);
            if (alldisplay != null) {
                alldisplay.onResume();
            }
            Fragment display = m_fragManager.findFragmentById(R.id.frag_display);
            if (display != null) {
                display.onResume();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onBackPressed() {
        LogFile.d("ethan", "onBackPressed");
        // Back is handled in this order: close the overlay, step back in the event page, pop the
        // back stack, show the hidden tab bar, and only then ask to exit.
        Fragment alldisplay = m_fragManager.findFragmentById(R.id.frag_alldisplay);
        Fragment display = m_fragManager.findFragmentById(R.id.frag_display);
        if (alldisplay != null) {
            ClosedisplayALLFragment();
        } else if (display != null && display instanceof Action20140708) {
            // When goBack() reports false, the fragment closes and the tab bar reappears.
            if (!((Action20140708) display).webview.goBack()) {
                ClosedisplayFragment();
                self.OpenTag();
            }
        } else if (display != null && m_fragManager.getBackStackEntryCount() > 0) {
            ClosedisplayFragment();
        } else if (!isTagVisble) {
            OpenTag();
        } else {
            final DialogBuilder talk = new DialogBuilder(self, 0);
            talk.setMessage(getString(R.string.ezdating_string00000271))
                    .setYesClick(getString(R.string.ezdating_string00000148), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Finishing alone would leave the process running. The track entry is
                            // saved, then the process is killed and the VM exited.
                            self.finish();
                            Error_log.SaveTrack("CloseApp");
                            android.os.Process.killProcess(android.os.Process.myPid());
                            System.exit(0);
                        }
                    }).setNoClick(getString(R.string.ezdating_string00000005), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            talk.dismiss();
                        }
                    }).show();

        }

    }

    public void Exit() {
        RareFunction.killSelf();
    }

    public void NearByClick() {
        // This always replaces the screen, even when the nearby grid is already shown.
        Error_log.SaveTrack("附近縮圖");
        Change_displayFragment(NearByV2.getInstance());
        self.OpenTag();
    }

    public void NearByListClick() {
        if (m_fragManager.findFragmentById(R.id.frag_display) instanceof NearbyList == false) {
            Error_log.SaveTrack("附近列表");
            Change_displayFragment(NearbyList.newInstance());
        }
        self.OpenTag();
    }

    public void MyProfileClick() {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            if (m_fragManager.findFragmentById(R.id.frag_display) instanceof MyProfileV2 == false) {
                Error_log.SaveTrack("我的檔案");
                Change_displayFragment(MyProfileV2.newInstance(), "stack");
            }
            CloseTag();
        }
    }

    public void MyGiftListClick() {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            Fragment alldisplay = m_fragManager.findFragmentById(R.id.frag_alldisplay);
            if (alldisplay == null) {
                Error_log.SaveTrack("我的禮物");
                Change_displayALLFragment(MyGift_V3.newInstance(), true);
            } else {
                // From a send-gift or wish-list screen, the gift list replaces that screen without
                // a new back-stack entry. From any other overlay it stacks.
                if (alldisplay instanceof MyGift_V3 == false) {
                    if (alldisplay instanceof SendGift_V3 || alldisplay instanceof WishList_Girl || alldisplay instanceof WishList_Boy) {
                        Error_log.SaveTrack("我的禮物");
                        Change_displayALLFragment(MyGift_V3.newInstance(), false);
                    } else {
                        Error_log.SaveTrack("我的禮物");
                        Change_displayALLFragment(MyGift_V3.newInstance(), true);
                    }
                }
            }
        }
    }

    public void SendGiftListClick() {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {

            Fragment alldisplay = m_fragManager.findFragmentById(R.id.frag_alldisplay);
            if (alldisplay == null) {
                Error_log.SaveTrack("送禮列表");
                Change_displayALLFragment(SendGift_V3.newInstance(), false);
            } else {
                if (alldisplay instanceof SendGift_V3 == false) {
                    Error_log.SaveTrack("送禮列表");
                    Change_displayALLFragment(SendGift_V3.newInstance(), false);
                }
            }

        }
    }

    public void Gift_WishList() {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            Fragment alldisplay = m_fragManager.findFragmentById(R.id.frag_alldisplay);
            if (UserConfig.getInstance().isFemale()) {
                if (alldisplay == null) {
                    Error_log.SaveTrack("許願列表(F)");
                    Change_displayALLFragment(WishList_Girl.newInstance(), false);
                } else {
                    if (alldisplay instanceof WishList_Girl == false) {
                        Error_log.SaveTrack("許願列表(F)");
                        Change_displayALLFragment(WishList_Girl.newInstance(), false);
                    }
                }

            } else {
                if (alldisplay == null) {
                    Error_log.SaveTrack("許願列表(M)");
                    Change_displayALLFragment(WishList_Boy.newInstance(), false);
                } else {
                    if (alldisplay instanceof WishList_Boy == false) {
                        Error_log.SaveTrack("許願列表(M)");
                        Change_displayALLFragment(WishList_Boy.newInstance(), false);
                    }
                }
            }
        }
    }

    public void FriendBadListClick() {
        RareFunction.debug("AiOut", "FriendBadListClick ", 2);
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            // The tab bar hides at once, without animation.
            CloseTag(false);
            if (m_fragManager.findFragmentById(R.id.frag_display) instanceof BadFriendList == false) {
                Error_log.SaveTrack("壞友名單");
                Change_displayFragment(BadFriendList.newInstance());
            }
        }

    }

    public void PrivateListClick() {
        RareFunction.debug("AiOut", "FriendBadListClick ", 2);
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            CloseTag(false);
            if (m_fragManager.findFragmentById(R.id.frag_display) instanceof PrivateListFragment == false) {
                Error_log.SaveTrack("壞友名單");
                Change_displayFragment(PrivateListFragment.newInstance());
            }
        }

    }


    public void SettingClick() {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            Error_log.SaveTrack("設定頁");
            startActivityForResult(new Intent(self, SettingV2.class), 117);
        }
    }

    public void ServiceCenterClick() {
        startActivity(new Intent(self, FAQActivity.class));
    }

    public void SeemeListClick() {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            // The visitor count is cleared even when the list is already showing.
            UnreadCenter.getInstance(self).ClearUSR_VST();
            if (m_fragManager.findFragmentById(R.id.frag_display) instanceof SeemeList == false) {
                Error_log.SaveTrack("誰來看我");
                Change_displayFragment(SeemeList.newInstance(), "stack");
            }
            CloseTag();
        }

    }

    public void MurMur_NearbyClick() {
        if (m_fragManager.findFragmentById(R.id.frag_display) instanceof MurMur_Nearby == false) {
            Error_log.SaveTrack("附近心情貼");
            Change_displayFragment(MurMur_Nearby.newInstance());
        }
        ChangeIcon(5);
        OpenTag();
    }

    // 互感心情貼
    public void MurMur_FavClick() {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            if (m_fragManager.findFragmentById(R.id.frag_display) instanceof MurMur_Fav == false) {
                Error_log.SaveTrack("互感心情貼");
                Change_displayFragment(MurMur_Fav.newInstance());
            }
            ChangeIcon(5);
            OpenTag();
        }

    }

    public void MurMur_MyClick() {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            if (m_fragManager.findFragmentById(R.id.frag_display) instanceof MurMur_MyList == false) {
                Error_log.SaveTrack("我的心情貼");
                Change_displayFragment(MurMur_MyList.newInstance());
            }
            ChangeIcon(5);
            OpenTag();
        }

    }

    public void MurMur_OtherClick(int tno, boolean openProfile) {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            Fragment alldisplay = m_fragManager.findFragmentById(R.id.frag_alldisplay);
            if (alldisplay == null) {
                Error_log.SaveTrack("他人心情貼");
                Change_displayALLFragment(MurMur_MyList.newInstance(tno, openProfile), true);
            } else {
                if (alldisplay instanceof MurMur_MyList == false) {
                    Error_log.SaveTrack("他人心情貼");
                    Change_displayALLFragment(MurMur_MyList.newInstance(tno, openProfile), true);
                }
            }

        }
    }

    public void MurMur_OneClick(String murmur_no, String uno) {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            if (m_fragManager.findFragmentById(R.id.frag_display) instanceof MurMur_One == false) {
                self.CloseTag(false);
                Error_log.SaveTrack("心情貼內頁");
                Change_displayFragment(MurMur_One.newInstance(murmur_no, uno), "stack");
            }
        }
    }

    public void MurMur_OneALlClick(String murmur_no, String uno, MurMur_Nearby fr, int position) {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            Error_log.SaveTrack("心情貼內頁");
            Change_displayALLFragment(
                    MurMur_One.newInstance(murmur_no, uno, 2, fr, position), true);
        }
    }

    public void MurMur_OneALlClick(String murmur_no, String uno, MurMur_Fav fr, int position) {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            Error_log.SaveTrack("心情貼內頁");
            Change_displayALLFragment(
                    MurMur_One.newInstance(murmur_no, uno, 2, fr, position), true);
        }
    }

    public void MurMur_OneALlClick(String murmur_no, String uno, MurMur_MyList fr, int position) {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            Error_log.SaveTrack("心情貼內頁");
            Change_displayALLFragment(
                    MurMur_One.newInstance(murmur_no, uno, 2, fr, position), true);
        }
    }

    public void MurMur_OneALlClick(String murmur_no, String uno) {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            Error_log.SaveTrack("心情貼內頁");
            Change_displayALLFragment(
                    MurMur_One.newInstance(murmur_no, uno, 2), true);
        }
    }

    public void MurMur_OneALlClick(String murmur_no, String uno, String Limit) {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            Error_log.SaveTrack("心情貼內頁");
            Change_displayALLFragment(
                    MurMur_One.newInstance(murmur_no, uno, 2), true);
        }
    }

    /**
     * 見面列表
     */
    public void InterestClick() {
        // Guests get a fresh interest screen every time. Logged-in users get one only when another
        // screen is showing.
        if (UserConfig.getInstance().isGuest()) {
            Change_displayFragment(InterestFragment.newInstance());
            ChangeIcon(2);
        } else {
            if (m_fragManager.findFragmentById(R.id.frag_display) == null) {
                Error_log.SaveTrack("感興趣");
                Change_displayFragment(InterestFragment.newInstance());
            } else {
                if (m_fragManager.findFragmentById(R.id.frag_display) instanceof Interest == false) {
                    Error_log.SaveTrack("感興趣");
                    Change_displayFragment(InterestFragment.newInstance());
                }
            }
            ChangeIcon(2);
        }
    }

    /**
     * 我跟感興趣的人
     */
    public void InterestMeClickForce() {
        Error_log.SaveTrack("感興趣列表");
        Change_displayFragment(InterestMe.newInstance());
    }

    /**
     * 我跟感興趣的人
     */
    public void InterestMeClick() {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            // Nothing happens while no display fragment exists.
            if (m_fragManager.findFragmentById(R.id.frag_display) == null) {
                return;
            }
            if (m_fragManager.findFragmentById(R.id.frag_display) instanceof InterestMe == false) {
                Error_log.SaveTrack("感興趣列表");
                Change_displayFragment(InterestMe.newInstance());
            }
        }
    }

    /**
     * 該我，跟感興趣的人
     */
    public void InterestEachClick() {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            if (m_fragManager.findFragmentById(R.id.frag_display) == null) {
                return;
            }
            if (m_fragManager.findFragmentById(R.id.frag_display) instanceof InterestEach == false) {
                Change_displayFragment(InterestEach.newInstance());
            }
        }
    }


    /**
     * 約會大廳
     */
    public void DateLobbyClick() {

        if (m_fragManager.findFragmentById(R.id.frag_display) == null) {
            Error_log.SaveTrack("約會大廳");
            Change_displayFragment(DatingV2_RobbyList.newInstance());
        } else {
            if (m_fragManager.findFragmentById(R.id.frag_display) instanceof DatingV2_RobbyList == false) {
                Error_log.SaveTrack("約會大廳");
                Change_displayFragment(DatingV2_RobbyList.newInstance());
            }
        }
        ChangeIcon(4);
    }

    /**
     * 我的約會
     */
    public void DateMyClick(boolean isEditable) {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            if (isEditable) {
                Change_displayFragment(MyDateV3Fragment.newInstance(false));
            } else if (m_fragManager.findFragmentById(R.id.frag_display) == null) {
            } else if (m_fragManager.findFragmentById(R.id.frag_display) instanceof MyDateV3Fragment == false) {
                Error_log.SaveTrack("我的約會");
                Change_displayFragment(MyDateV3Fragment.newInstance(isEditable));
            }
        }
    }

    public void DateMyClickInTask(boolean isEditable) {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            Fragment alldisplay = m_fragManager.findFragmentById(R.id.frag_alldisplay);
            if (alldisplay == null) {
                Change_displayALLFragment(MyDateV3Fragment.newInstance(isEditable), true);
            } else {
                if (alldisplay instanceof MyDateV3Fragment == false) {
                    Change_displayALLFragment(MyDateV3Fragment.newInstance(isEditable), true);
                }
            }

        }
    }

    /**
     * 我的約會
     */
    public void DateMyClick() {
        DateMyClick(false);
    }

    /**
     * 約會互感
     */
    public void DateEachClick() {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            if (m_fragManager.findFragmentById(R.id.frag_display) == null) {
                return;
            }
            if (m_fragManager.findFragmentById(R.id.frag_display) instanceof DatingV2_EachList == false) {
                Error_log.SaveTrack("互感約會");
                Change_displayFragment(DatingV2_EachList.newInstance());
            }
        }
    }

    /**
     * 單則約會
     */
    public void DateOneClick(String dating_no, String authode, int openUpdateID) {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            Fragment alldisplay = m_fragManager.findFragmentById(R.id.frag_alldisplay);
            if (alldisplay == null) {
                Error_log.SaveTrack("單則約會");
                Change_displayALLFragment(DatingV2_One.newInstance(dating_no, authode, openUpdateID));
            } else {
                if (alldisplay instanceof DatingV2_One == false) {
                    Error_log.SaveTrack("單則約會");
                    Change_displayALLFragment(DatingV2_One.newInstance(dating_no, authode, openUpdateID));
                }
            }

        }

    }

    /**
     * 單則約會
     */
    public void DateOneProfileClick(String datingno, String authode) {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            Fragment alldisplay = m_fragManager.findFragmentById(R.id.frag_alldisplay);
            if (alldisplay == null) {
                Error_log.SaveTrack("單則約會");
                Change_displayALLFragment(DatingV2_One.newInstance("otherProfile",
                        datingno, authode));
            } else {
                if (alldisplay instanceof DatingV2_One == false) {
                    Error_log.SaveTrack("單則約會");
                    Change_displayALLFragment(DatingV2_One.newInstance("otherProfile",
                            datingno, authode));
                }
            }

        }

    }

    public void iCoinHistoryClick() {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            Fragment alldisplay = m_fragManager.findFragmentById(R.id.frag_alldisplay);
            if (alldisplay == null) {
                Error_log.SaveTrack("I幣使用紀錄");
                Change_displayALLFragment(CoinHistoryFragment.newInstance());
            } else {
                if (alldisplay instanceof CoinHistoryFragment == false) {
                    Error_log.SaveTrack("I幣使用紀錄");
                    Change_displayALLFragment(CoinHistoryFragment.newInstance());
                }
            }

        }
    }

    public void CrystalHistoryClick() {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            Fragment alldisplay = m_fragManager.findFragmentById(R.id.frag_alldisplay);
            if (alldisplay == null) {
                Error_log.SaveTrack("水晶使用紀錄");
                Change_displayALLFragment(CrystalHistoryFragment.newInstance());
            } else {
                if (alldisplay instanceof CrystalHistoryFragment == false) {
                    Error_log.SaveTrack("水晶使用紀錄");
                    Change_displayALLFragment(CrystalHistoryFragment.newInstance());
                }
            }

        }
    }

    public void EditProfile(String tno, ProfileInfoV2 selfDate) {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            Fragment alldisplay = m_fragManager.findFragmentById(R.id.frag_alldisplay);
            if (alldisplay == null) {
                Error_log.SaveTrack("修改檔案");
                Change_displayALLFragment(ProfileEditor.newInstance(tno, selfDate));
            } else {
                if (alldisplay instanceof ProfileEditor == false) {
                    Error_log.SaveTrack("修改檔案");
                    Change_displayALLFragment(ProfileEditor.newInstance(tno, selfDate));
                }
            }

        }
    }

    /**
     * 開啟聊天室列表V2
     */
    public void ChatListV2Click() {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            // A new chat list replaces the current screen on every call, without the duplicate
            // check the other tabs use.
            Error_log.SaveTrack("聊天室V2");
            Change_displayFragment(new IMV3ChatListFragment());
        }
    }

    public void Chat1by1V2Click(String tno, int isClosed, String showname, boolean flag) {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            Error_log.SaveTrack("聊天室1對1 V2");
            IMV3_1by1Fragment f = new IMV3_1by1Fragment();
            Bundle bundle = new Bundle();
            // The receiving fragment reads these keys, so they must match its own names.
            bundle.putString("tno", tno);
            bundle.putInt("close_by_user", isClosed);
            bundle.putString("name", showname);
            bundle.putBoolean("isopen", flag);

            f.setArguments(bundle);
            Change_displayALLFragment(f);
        }
    }


    /**
     * 開啟活動列表
     */
    public void ActionListClick() {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            // ActionTs in SYSTEM_STATIC_DATA is stamped on every call by a logged-in user, even
            // when the list is already showing.
            getSharedPreferences("SYSTEM_STATIC_DATA", MODE_PRIVATE).edit().putLong("ActionTs", System.currentTimeMillis()).commit();
            if (m_fragManager.findFragmentById(R.id.frag_display) == null) {
                Error_log.SaveTrack("活動列表");
                Change_displayFragment(ActionList.newInstance(), "stack");
            } else {
                if (m_fragManager.findFragmentById(R.id.frag_display) instanceof ActionList == false) {
                    Error_log.SaveTrack("活動列表");
                    Change_displayFragment(ActionList.newInstance(), "stack");
                }
            }
        }
    }

    /**
     * 開瀏覽器
     *
     * @param url
     * @param title
     */
    public void ActionNewWindowClick(String url, String title, boolean hasBackBtn) {
        if (m_fragManager.findFragmentById(R.id.frag_display) == null) {
            Error_log.SaveTrack("活動細項:" + title);

            Change_displayFragment(Action20140708.newInstance(url, title, hasBackBtn), "stack");

        } else {
            if (m_fragManager.findFragmentById(R.id.frag_display) instanceof Action20140708 == false) {
                Error_log.SaveTrack("活動細項:" + title);
                Change_displayFragment(Action20140708.newInstance(url, title, hasBackBtn), "stack");
            }
        }
    }

    /**
     * 開啟心情貼更多讚
     *
     * @param murNo
     */
    public void MurMurGoodListClick(String murNo) {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            if (m_fragManager.findFragmentById(R.id.frag_alldisplay) == null) {
                Error_log.SaveTrack("心情貼按讚列表");
                Change_displayALLFragment(MurMur_GoodList.newInstance(murNo));
            } else {
                if (m_fragManager.findFragmentById(R.id.frag_alldisplay) instanceof MurMur_GoodList == false) {
                    Error_log.SaveTrack("心情貼按讚列表");
                    Change_displayALLFragment(MurMur_GoodList.newInstance(murNo));
                }
            }
        }
    }

    /**
     * 他人檔案
     *
     * @param tno
     * @param inStack 是否要放入堆疊
     */
    public void OtherProfileClick(int tno, boolean inStack) {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            OtherProfileV2 f = new OtherProfileV2();
            Bundle bundle = new Bundle();
            // The profile id is passed under "Tno", capital T.
            bundle.putInt("Tno", tno);
            f.setArguments(bundle);
            Change_displayALLFragment(f, inStack);
        }
    }

    /**
     * 他人檔案
     */
    public void OtherProfileClick(int tno) {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            OtherProfileV2 f = new OtherProfileV2();
            Bundle bundle = new Bundle();
            bundle.putInt("Tno", tno);
            f.setArguments(bundle);
            Change_displayALLFragment(f);
        }
    }

    /**
     * 他人檔案
     *
     * @param tno
     */
    public void OtherProfileClick(int tno, long lastdate) {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            OtherProfileV2 f = new OtherProfileV2();
            Bundle bundle = new Bundle();
            bundle.putInt("Tno", tno);
            f.setArguments(bundle);
            Change_displayALLFragment(f);
        }
    }

    /**
     * 登出
     */
    public void LogoutClick(String from) {
        // Callers other than "menu", "delete_account" and "setting" log out only when the stored
        // config also says guest; if a user is still saved, the call returns without changes. from
        // must not be null: equals is called on it, and only UnsupportedEncodingException is
        // caught.
        Error_log.SaveTrack("登出");
        try {
            if (!from.equals("menu") && !from.equals("delete_account") && !from.equals("setting")) {
                UserConfig.getInstance().Load(self);
                if (!UserConfig.getInstance().isGuest()) {
                    return;
                }
            }
            ga.sendEvent("強制登出", from, null, 1);

            if (m_progress == null) {
                m_progress = new ProgressDialog(self);
            }
            m_progress.setMessage(getResources().getString(R.string.ezdating_string00000259));
            m_progress.show();

            // Local state is cleared before the server call, so the device is logged out even if
            // the request never returns.
            InterestController ctrl = InterestController.getInstance();
            ctrl.setContent(self, null);
            ctrl.clear();
            NearByGrid.dataArray.clear();
            NearByGrid.nxtUri = null;

            IMV3Controller.getInstance(self).clearDB();
            UnreadCenter.getInstance(this).End();
            getSharedPreferences("ipart", 0).edit().clear().commit();
            UserConfig.getInstance().clear(self);

            // The push token is URL-encoded as UTF-8 into the query string, and "imei" carries the
            // device UUID.
            new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_user_logout.php?" +
                    "pt=" + URLEncoder.encode(RareFunction.getGCM_TOKEN(self), "UTF-8"),
                    handler, 4433, -4433)
                    .set_paraData("imei", AndroidUniqueCode.getDeviceUuid(self))
                    .setGet().start();

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Login opens and this activity finishes at once, without waiting for the 4433 reply.
        if (m_progress != null) {
            m_progress.dismiss();
        }
        callLogin();
        this.finish();
    }

    /**
     * Public entry point, so other classes can route a result through the same dispatch below.
     */
    public void onactivityEvent(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 117 is shared by login, the password lock, billing, settings and the store page,
        // so any result code below may come from any of them.
        if (requestCode == 117) {
            switch (resultCode) {
                // Code 9 clears and reloads the search settings, then reruns the post-login setup.
                case 9:
                    SearchConfig.clear();
                    SearchConfig.Reload(self);
                    if (getIntent() != null) {
                        LoginSuccessInit();
                    } else {
                        finish();
                    }
                    break;
                // Code 117 passes the code up to the caller and closes this activity.
                case 117:
                    setResult(117);
                    finish();
                    break;
                // Activity.RESULT_OK is -1, so a plain OK result lands here and does nothing.
                // RESULT_CANCELED (0) falls through to default.
                case -2:
                case -1:

                    break;
                case -9:
                    finish();
                    break;
                case -99:
                    Restart();
                    break;
                // The login password changed (ChangeLoginPassword through SettingV2): log in again.
                case 819:
                    LogoutClick("setting");
                    break;
                // Codes 3613 and 7734 carry "tno" as a string. A parse failure is dropped for 3613
                // and logged for 7734.
                case 3613:
                    try {
                        RareFunction.debug("tno:" + data.getStringExtra("tno"), 3);
                        OtherProfileClick(Integer.parseInt(data.getStringExtra("tno")));
                    } catch (Exception e) {
                    }
                    break;
                case 3614:
                    try {
                        self.MurMur_FavClick();
                    } catch (Exception e) {
                    }
                    break;
                case 3615:
                    try {
                        self.MurMur_OneALlClick(data.getStringExtra("murmur_id"), data.getStringExtra("uno"));
                    } catch (Exception e) {
                    }
                    break;
                case 777:
                    if (m_fragManager.findFragmentById(R.id.frag_display) != null) {
                        m_fragManager.findFragmentById(R.id.frag_display).onActivityResult(requestCode, resultCode, data);//Force Refresh
                    }
                    break;
                case 7734:
                    try {
                        OtherProfileClick(Integer.parseInt(data.getStringExtra("tno")));
                    } catch (NumberFormatException e) {
                        Error_log.ipart_ErrProcess(e);
                    } catch (Exception e) {
                    }
                    break;
                // Code 889 pops every back-stack entry, then makes sure the interest tab is
                // showing.
                case 889:
                    Fragment fragment = m_fragManager.findFragmentById(R.id.frag_display);
                    ClosedisplayALLFragmentForce();
                    if (fragment == null) {
                        Change_displayFragment(InterestFragment.newInstance());
                    } else if (!(m_fragManager.findFragmentById(R.id.frag_display) instanceof Interest)) {
                        Change_displayFragment(InterestFragment.newInstance());
                    }
                    ChangeIcon(2);
                    break;
                default:
                    // A display fragment is created first if none exists, so the result still has
                    // a receiver.
                    if (m_fragManager.findFragmentById(R.id.frag_display) == null) {
                        Change_displayFragment(InterestFragment.newInstance());
                        ChangeIcon(2);
                    }
                    if (m_fragManager.findFragmentById(R.id.frag_display) != null) {
                        m_fragManager.findFragmentById(R.id.frag_display).onActivityResult(requestCode, resultCode, data);
                    }
                    if (m_fragManager.findFragmentById(R.id.frag_alldisplay) != null) {
                        m_fragManager.findFragmentById(R.id.frag_alldisplay).onActivityResult(requestCode, resultCode, data);
                    }
                    break;

            }
        } else if (requestCode == 7788) {
            // Request 7788 differs from 117 at code 9: search settings are cleared but not
            // reloaded.
            switch (resultCode) {
                case 0:
                    break;
                case -9:
                    finish();
                    break;
                case 9:
                    SearchConfig.clear();
                    if (getIntent() != null) {
                        LoginSuccessInit();
                    } else {
                        finish();
                    }
                    break;
                case 117:
                    setResult(117);
                    finish();
                    break;
                default:
                    if (m_fragManager != null && m_fragManager.findFragmentById(R.id.frag_display) != null) {
                        m_fragManager.findFragmentById(R.id.frag_display).onActivityResult(requestCode, resultCode, data);
                    } else {
                        Change_displayFragment(InterestFragment.newInstance());
                        ChangeIcon(2);
                    }
                    break;
            }
        } else {
            // Any other request goes first to the overlay fragment and then to the display
            // fragment.
            if (m_fragManager != null && m_fragManager.findFragmentById(R.id.frag_alldisplay) != null) {
                m_fragManager.findFragmentById(R.id.frag_alldisplay).onActivityResult(requestCode, resultCode, data);
                RareFunction.debug("Main requestCode 2: " + requestCode + "  resultCode: " + resultCode, 2);
            }
            if (m_fragManager != null && m_fragManager.findFragmentById(R.id.frag_display) != null) {
                m_fragManager.findFragmentById(R.id.frag_display).onActivityResult(requestCode, resultCode, data);
                RareFunction.debug("Main requestCode 3: " + requestCode + "  resultCode: " + resultCode, 2);
            } else {
                DeepLinkProcess();
            }
        }
    }


    /**
     * 開啟見面對象
     */
    public void ChatEachClick() {
        if (UserConfig.getInstance().isGuest()) {
            callLogin();
        } else {
            if (m_fragManager.findFragmentById(R.id.frag_display) == null) {
                return;
            }
            if (m_fragManager.findFragmentById(R.id.frag_display) instanceof ChatEachFragment == false) {
                Error_log.SaveTrack("見面對象");
                Change_displayFragment(ChatEachFragment.getInstance());
            }
        }
    }

    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        // NameNotFoundException means the package is not installed.
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //-----------------------------------------------------------------------------------
    ProgressDialog m_progress = null;

    public Handler handler = new Handler() {
        // This handler is created on the main thread, so every case runs there. Any exception
        // escaping a case is caught and printed, so one bad response does not stop later messages.
        public void handleMessage(Message msg) {
            if (msg.what == 5278 || msg.what == 5279)
                RareFunction.debug("install", "handler(" + msg.what + ") = " + msg.getData(), 2);
            try {
                switch (msg.what) {
                    case 301:
                        is301Loading = false;
                        try {
                            // UNO is 0 after clearData, and the response is dropped then.
                            // Returning here also skips the CheckScreen call at the end of this
                            // case.
                            if(UserConfig.getInstance().UNO == 0){
                                return;
                            }
                            String result = msg.getData().getString("result");
                            JSONObject data = new JSONObject(result);
                            int m_status = data.getInt("s");
                            int m_left = 0;
                            // An "s" of 1 turns the feature on; any other value turns it off and
                            // shows nothing. A missing or null "left" counts as 0.
                            if (m_status == 1) {
                                AppConfig.LoveBombEnable = true;
                                if (!data.isNull("left")) {
                                    m_left = data.getInt("left");
                                }
                                if (UserConfig.getInstance().isFemale()) {
                                    boolean showMsgToUser = msg.getData().getBoolean(
                                            "isShowMsgToUser");
                                    // For female users a positive "left" queues the LoveBomb_v2
                                    // screen; zero or less only shows a toast.
                                    if (showMsgToUser) {
                                        if (m_left > 0) {
                                            Intent bombIntent = new Intent(self, LoveBomb_v2.class);
                                            bombIntent.putExtra("pay_item", data.optInt("pay_type"));
                                            bombIntent.putExtra("stmt", data.optString("stmt"));
                                            bombIntent.putExtra("num", data.optString("num"));
                                            bombIntent.putExtra("stmt_custom", data.optString("stmt_custom"));
                                            bombIntent.putExtra("stmt_custom_status", data.optInt("stmt_custom_status"));
                                            bombIntent.putExtra("left", m_left);
                                            // The screen is queued through ScreenAdmin and shown
                                            // by CheckScreen, so it waits behind any screen
                                            // already queued.
                                            ScreenAdmin.addEvent(new ScreenEvent(self, bombIntent));
                                            ScreenAdmin.CheckScreen();
                                        } else if (UserConfig.getInstance().isFemale()) {
                                            RareFunction.ToastMsg(self, self.getString(R.string.ezdating_string00000296));
                                        } else {
                                            Intent bombIntent = new Intent(self, LoveBomb_v2.class);
                                            bombIntent.putExtra("pay_item", data.optInt("pay_type"));
                                            bombIntent.putExtra("stmt", data.optString("stmt"));
                                            bombIntent.putExtra("num", data.optString("num"));
                                            bombIntent.putExtra("stmt_custom", data.optString("stmt_custom"));
                                            bombIntent.putExtra("stmt_custom_status", data.optInt("stmt_custom_status"));
                                            bombIntent.putExtra("left", m_left);
                                            ScreenAdmin.addEvent(new ScreenEvent(self, bombIntent));
                                            ScreenAdmin.CheckScreen();
                                        }
                                    }
                                } else {
                                    boolean showMsgToUser = msg.getData().getBoolean(
                                            "isShowMsgToUser");
                                    if (showMsgToUser) {
                                        boolean isEachMode = msg.getData().getBoolean(
                                                "isEachMode");
                                        // In each mode only the first entry of "eachs" is shown.
                                        // An empty array shows nothing. A missing array throws
                                        // JSONException, which is logged.
                                        if (isEachMode) {
                                            JSONArray eachs = data.getJSONArray("eachs");
                                            if (eachs.length() > 0) {
                                                JSONObject each = eachs.getJSONObject(0);
                                                Intent intent = new Intent(self, InterestAction.class);
                                                intent.putExtra("no", each.optString("no"));
                                                intent.putExtra("data_id", each.optString("data_id"));
                                                intent.putExtra("visible", each.optString("visible"));
                                                intent.putExtra("img", each.optString("img"));
                                                intent.putExtra("nickname", each.optString("nickname"));
                                                intent.putExtra("gender", each.optString("gender"));
                                                intent.putExtra("age", each.optString("age"));
                                                intent.putExtra("from", each.optString("from"));
                                                ScreenAdmin.addEvent(new ScreenEvent(self, intent));
                                                ScreenAdmin.CheckScreen();
                                            }
                                        } else {
                                            Intent bombIntent = new Intent(self, LoveBomb_v2.class);
                                            bombIntent.putExtra("pay_item", data.optInt("pay_type"));
                                            bombIntent.putExtra("stmt", data.optString("stmt"));
                                            bombIntent.putExtra("num", data.optString("num"));
                                            bombIntent.putExtra("stmt_custom", data.optString("stmt_custom"));
                                            bombIntent.putExtra("stmt_custom_status", data.optInt("stmt_custom_status"));
                                            bombIntent.putExtra("left", m_left);
                                            ScreenAdmin.addEvent(new ScreenEvent(self, bombIntent));
                                            ScreenAdmin.CheckScreen();
                                        }
                                    }
                                }
                                is301Loading = false;
                            } else {
                                AppConfig.LoveBombEnable = false;
                            }

                        } catch (JSONException e) {
                            Error_log.ipart_ErrProcess(e);
                        } catch (NumberFormatException e) {
                            Error_log.ipart_ErrProcess(e);
                        } catch (Exception e) {
                            Error_log.ipart_ErrProcess(e, msg);
                        }
                        // This runs after every parsed 301 response, even when nothing was queued.
                        ScreenAdmin.CheckScreen();
                        break;
                    case -301:
                        is301Loading = false;
                        break;
                    case 987:
                        final ImageBox load_obj = (ImageBox) msg.obj;
                        load_obj.setBitmapToViewAndDestory();
                        break;
                    // Success and failure of the logout request both end in clearData, so local
                    // data is wiped even when the server call fails.
                    case 4433:
                    case -4433:
                        if (m_progress != null) {
                            m_progress.dismiss();
                        }
                        clearData();
                        break;
                    case 302:
                        try {
                            JSONObject data = new JSONObject(msg.getData().getString("result"));
                            int m_status = data.getInt("s");
                            if (m_status == 1) {
                                if (!data.isNull("promotion")) {
                                    AppConfig.promotion = data.getString("promotion");
                                } else {
                                    AppConfig.promotion = null;
                                }
                                if (!data.isNull("lb_banner")) {
                                    // A null, missing or empty "lb_banner" is stored as "Default".
                                    if ("".equals(data.getString("lb_banner"))) {
                                        getSharedPreferences("ipart", MODE_PRIVATE).edit()
                                                .putString("lb_banner", "Default").commit();
                                    } else {
                                        getSharedPreferences("ipart", MODE_PRIVATE).edit()
                                                .putString("lb_banner", data.getString("lb_banner")).commit();
                                    }
                                } else {
                                    getSharedPreferences("ipart", MODE_PRIVATE).edit()
                                            .putString("lb_banner", "Default").commit();
                                }
                                if (!data.isNull("ts")) {
                                    // "ts" arrives in seconds. Multiplying by 1000L makes the
                                    // product a long: a value near 2,000,000,000 times 1000 would
                                    // not fit in an int, whose maximum is 2147483647.
                                    action_time = data.getInt("ts") * 1000L;
                                }
                            } else {
                                AppConfig.promotion = null;
                            }

                        } catch (JSONException e) {
                            Error_log.ipart_ErrProcess(e, msg);
                        } catch (NumberFormatException e) {
                            Error_log.ipart_ErrProcess(e, msg);
                        } catch (Exception e) {
                            Error_log.ipart_ErrProcess(e, msg);
                        }

                        break;
                    case 5578:
                        // Clears only the lowest bit of ic. Example: ic 5 (binary 101) becomes 4
                        // (100); the other bits stay.
                        UserConfig.getInstance().ic &= ~1;
                        UserConfig.getInstance().SaveCookie();
                        break;
                    case 99865:
                        oldVer_process(msg.getData());
                        break;
                    case 5278:
                        final String install_request = msg.getData().getString("result");
                        // The package checks run off the main thread, one PackageManager lookup
                        // per row. Each row becomes {"id": id, "s": "1" if installed, else "0"}.
                        // An empty list sends nothing. The 5279 and -5279 replies are only logged
                        // at the top of this handler.
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    JSONObject json = new JSONObject(install_request);
                                    JSONArray data = json.getJSONArray("d");
                                    JSONArray new_list = new JSONArray();
                                    for (int i = 0; i < data.length(); i++) {
                                        JSONObject row = data.getJSONObject(i);
                                        String id = row.getString("id");
                                        String package_name = row.getString("name");
                                        boolean is_installed = isPackageInstalled(package_name, getPackageManager());
                                        JSONObject obj = new JSONObject();
                                        obj.put("id", id);
                                        if (is_installed)
                                            obj.put("s", "1");
                                        else
                                            obj.put("s", "0");
                                        new_list.put(obj);
                                        RareFunction.debug("install", "package_name :" + package_name + " - " + is_installed, 2);
                                    }
                                    RareFunction.debug("install", "list :" + new_list.toString(), 2);
                                    if (new_list.length() > 0) {
                                        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_install.php?", handler, 5279, -5279)
                                                .set_paraData("imei", AndroidUniqueCode.getDeviceUuid(self))
                                                .set_paraData("list", new_list.toString()).setPost().start();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }).start();
                        break;
                    case 3344:
                        String result = msg.getData().getString("result");
                        try {
                            JSONObject json = new JSONObject(result);
                            // A "LocalMode" of 0 sets isSea. A missing "CNLocalMode" leaves isCN
                            // false instead of throwing.
                            AppConfig.isSea = json.getInt("LocalMode") == 0;
                            if (json.isNull("CNLocalMode")) {//CNLocalMode may be missing
                                AppConfig.isCN = false;
                            } else {
                                AppConfig.isCN = json.getInt("CNLocalMode") == 1;
                            }

                            if (AppConfig.isCN) Bill_Page1_v3.select_region_val = "cn";
                            else Bill_Page1_v3.select_region_val = "tw";

                            // The CountryCode check has its own try, so a non-numeric code keeps
                            // the region chosen above. A match sets the region to "my" and clears
                            // isSea.
                            try {
                                if (!json.isNull("CountryCode")
                                        && Integer.parseInt(json.getString("CountryCode")) == 170001) {
                                    AppConfig.isSea = false;
                                    Bill_Page1_v3.select_region_val = "my";
                                }
                            } catch (Exception e) {
                                Error_log.ipart_ErrProcess(e, msg);
                            }

                        } catch (JSONException e) {
                            Error_log.ipart_ErrProcess(e, msg, result);
                        } catch (ParseException e) {
                            Error_log.ipart_ErrProcess(e, msg, result);
                        } catch (Exception e) {
                            Error_log.ipart_ErrProcess(8000, e, msg, result);
                        }
                        break;

                    // This is sent from onCreate when the device brand is "generic" and a user is
                    // logged in. The dialog's only button finishes the activity.
                    case 999:
                        DeviceEnableDialog();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public void oldVer_process(Bundle data) {
        RareFunction.debug("AiOut", "Version Checker");
        try {
            AlertDialog.Builder ad = new AlertDialog.Builder(self);
            ad.setTitle(R.string.ezdating_string00000041);
            ad.setMessage(R.string.ezdating_string00000377);
            ad.setIcon(R.drawable.ipart_24x24);
            ad.setPositiveButton(R.string.ezdating_string00000378, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Opens the store page for this package, then finishes the activity.
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    self.startActivityForResult(it, 117);
                    finish();
                }
            });
            // The dismiss button is added only when "isForce" is false. The dialog cannot be
            // cancelled and swallows the search key.
            if (!data.getBoolean("isForce", false))
                ad.setNegativeButton(R.string.ezdating_string00000005, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            ad.setCancelable(false);
            ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                    if (arg1 == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    }
                    return false;
                }
            });
            ad.show();
        } catch (Exception e) {
            Error_log.ipart_ErrProcess(e, "");
        }
    }

    void Restart() {
        // Starts a new MainActivity with "isRestart" set, then finishes this one.
        self.CloseTag();
        Intent it = new Intent(self, MainActivity.class);
        it.putExtra("isRestart", true);
        startActivity(it);
        finish();
    }

    public void SendAdword(String label, boolean isRepeatable) {
        AdWordsConversionReporter.reportWithConversionId(self, getString(R.string.adword_id),
                getString(R.string.adword_token), label, isRepeatable);
    }

    public void MenuClick() {
        OpenLeftMenu();
    }

    //-----------------------------------------------------------------------------------
    boolean isAnimRunning = false;

    public void OpenTag() {
        View div = findViewById(R.id.div_tag);
        // Ignored while the bar is already visible or an animation is running. isTagVisble flips
        // at the start, not when the animation ends.
        if (!isTagVisble && !isAnimRunning) {
            isAnimRunning = true;
            isTagVisble = true;
            MyCustomAnimation anim = new MyCustomAnimation(div, 200, 0);
            // The bar height is 70dp, converted to pixels for this screen.
            anim.setHeight(RareFunction.dip2px(self, 70));
            div.startAnimation(anim);

            // isAnimRunning is cleared from a background thread after 200 ms, the same value
            // passed to MyCustomAnimation.
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... none) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    isAnimRunning = false;
                    return null;
                }
            }.execute();

        }
    }

    public void CloseTag() {
        CloseTag(true);
    }

    public void CloseTag(boolean isAnimation) {
        View div = findViewById(R.id.div_tag);
        if (isTagVisble) {
            if (isAnimation && !isAnimRunning) {
                isAnimRunning = true;
                isTagVisble = false;
                MyCustomAnimation anim = new MyCustomAnimation(div, 200, 1);
                height = anim.getHeight();
                div.startAnimation(anim);
                new AsyncTask<Void, Void, Void>() {
                    protected Void doInBackground(Void... none) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        isAnimRunning = false;
                        return null;
                    }
                }.execute();
            } else {
                // Without animation the bar hides at once, and isAnimRunning is not checked.
                isTagVisble = false;
                MyCustomAnimation anim = new MyCustomAnimation(div, 0, 1);
                height = anim.getHeight();
                div.startAnimation(anim);
            }
        }
    }

    public void CloseMenu() {
        if (mDrawerLayout != null && left_drawer != null) {
            mDrawerLayout.closeDrawer(left_drawer);
        }
    }

    //-----------------------------------------------------------------------------------
    public void OpenLeftMenu() {
        if (mDrawerLayout != null && left_drawer != null) {
            mDrawerLayout.openDrawer(left_drawer);
        }
    }

    public void Change_displayFragment(Fragment nextFragment) {
        Change_displayFragment(nextFragment, null);
    }

    public void Change_displayFragment(Fragment nextFragment, String id) {
        // Pending image loads for the old screen are dropped first. A non-null id adds a named
        // back-stack entry; null replaces in place. commitAllowingStateLoss avoids an exception
        // after the state is saved, but the change may then be lost on restore. Nothing is
        // committed once the activity is finishing.
        IpartImageCenter.clearOnlineQuene();
        FragmentTransaction ft = m_fragManager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.replace(R.id.frag_display, nextFragment, null);
        if (id != null)
            ft.addToBackStack(id);
        if (!self.isFinishing()) {
            ft.commitAllowingStateLoss();
        }
    }

    //-----------------------------------------------------------------------------------
    public void CloseInputWindow() {
        try {
            InputMethodManager imm = (InputMethodManager) MainActivity.this
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // 2 is InputMethodManager.HIDE_NOT_ALWAYS. With no focused view, getCurrentFocus()
            // returns null and the exception is swallowed.
            if (imm != null && imm.isActive()) {
                imm.hideSoftInputFromWindow(
                        getCurrentFocus().getWindowToken(), 2);
            }
        } catch (Exception e) {
        }
    }

    public void Change_displayALLFragment(Fragment nextFragment) {
        // Overlay screens stack by default.
        Change_displayALLFragment(nextFragment, true);
    }

    public void ClosedisplayFragment() {
        // popBackStack only queues the pop, so the count read below still includes the entry being
        // popped.
        Fragment frag = m_fragManager.findFragmentById(R.id.frag_display);
        if (frag != null) {
            m_fragManager.popBackStack();
            m_fragManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(frag).commitAllowingStateLoss();
        }
        if (m_fragManager.getBackStackEntryCount() == 0) {
            Change_displayFragment(InterestFragment.newInstance());
            ChangeIcon(2);
        }
        CloseInputWindow();
        ScreenAdmin.CheckScreen();

    }

    public void ClosedisplayFragmentForce() {
        // Pops every entry immediately. frag is read once before the loop and removed on each
        // pass.
        Fragment frag = m_fragManager.findFragmentById(R.id.frag_display);
        while (m_fragManager.getBackStackEntryCount() > 0) {
            m_fragManager.popBackStackImmediate();
            m_fragManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(frag).commitAllowingStateLoss();
        }
    }

    public void ClosedisplayALLFragmentForce() {
        // Same loop as ClosedisplayFragmentForce, but frag comes from the overlay container and
        // the keyboard is hidden afterwards.
        Fragment frag = m_fragManager.findFragmentById(R.id.frag_alldisplay);
        while (m_fragManager.getBackStackEntryCount() > 0) {
            m_fragManager.popBackStackImmediate();
            m_fragManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(frag).commitAllowingStateLoss();
        }
        CloseInputWindow();
    }

    public void ClosedisplayALLFragment() {
        Fragment frag = m_fragManager.findFragmentById(R.id.frag_alldisplay);
        if (frag != null) {

            m_fragManager.popBackStack();
            m_fragManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).remove(frag).commitAllowingStateLoss();

        }
        CloseInputWindow();

    }

    public void Change_displayALLFragment(Fragment nextFragment, boolean addStack) {
        // The overlay container is made visible before the transaction. With addStack true, Back
        // can pop it.
        findViewById(R.id.frag_alldisplay).setVisibility(View.VISIBLE);
        FragmentTransaction ft = m_fragManager.beginTransaction();
        ft.replace(R.id.frag_alldisplay, nextFragment, null);
        if (addStack) {
            ft.addToBackStack(null);
        }
        ft.commitAllowingStateLoss();
    }

    public void updateChatList(Intent data) {
        updateChatList(data, 9999);
    }

    public void updateChatList(Intent data, int resultcode) {
        Fragment frag = m_fragManager.findFragmentById(R.id.frag_display);
        // Results reach the chat list only while it is the display fragment, always as request
        // 9999. The one-argument form also uses 9999 as the result code.
        if (frag != null && frag instanceof IMV3ChatListFragment) {
            frag.onActivityResult(9999, resultcode, data);
        }
    }

    public void ChangeIcon(int i) {
        // 1 is nearby, 2 interest, 3 chat, 4 date and 5 mood; any other value clears every
        // highlight.
        switch (i) {
            case 1: // nearby
                iv_nearby.setImageResource(R.drawable.bottom_menu_1_on);
                iv_interest.setImageResource(R.drawable.bottom_menu_2);
                iv_msg.setImageResource(R.drawable.bottom_menu_11);
                iv_date.setImageResource(R.drawable.bottom_menu_4);
                iv_mood.setImageResource(R.drawable.bottom_menu_5);
                tv_nearby.setTextColor(getResources().getColor(R.color.font_red_3));
                tv_interest.setTextColor(getResources().getColor(R.color.font_888));
                tv_msg.setTextColor(getResources().getColor(R.color.font_888));
                tv_date.setTextColor(getResources().getColor(R.color.font_888));
                tv_mood.setTextColor(getResources().getColor(R.color.font_888));
                break;
            case 2: // meets
                iv_nearby.setImageResource(R.drawable.bottom_menu_1);
                iv_interest.setImageResource(R.drawable.bottom_menu_2_on);
                iv_msg.setImageResource(R.drawable.bottom_menu_11);
                iv_date.setImageResource(R.drawable.bottom_menu_4);
                iv_mood.setImageResource(R.drawable.bottom_menu_5);
                tv_nearby.setTextColor(getResources().getColor(R.color.font_888));
                tv_interest.setTextColor(getResources().getColor(R.color.font_red_3));
                tv_msg.setTextColor(getResources().getColor(R.color.font_888));
                tv_date.setTextColor(getResources().getColor(R.color.font_888));
                tv_mood.setTextColor(getResources().getColor(R.color.font_888));
                break;
            case 3: // msg
                iv_nearby.setImageResource(R.drawable.bottom_menu_1);
                iv_interest.setImageResource(R.drawable.bottom_menu_2);
                iv_msg.setImageResource(R.drawable.bottom_menu_11_on);
                iv_date.setImageResource(R.drawable.bottom_menu_4);
                iv_mood.setImageResource(R.drawable.bottom_menu_5);
                tv_nearby.setTextColor(getResources().getColor(R.color.font_888));
                tv_interest.setTextColor(getResources().getColor(R.color.font_888));
                tv_msg.setTextColor(getResources().getColor(R.color.font_red_3));
                tv_date.setTextColor(getResources().getColor(R.color.font_888));
                tv_mood.setTextColor(getResources().getColor(R.color.font_888));
                break;
            case 4: // date
                iv_nearby.setImageResource(R.drawable.bottom_menu_1);
                iv_interest.setImageResource(R.drawable.bottom_menu_2);
                iv_msg.setImageResource(R.drawable.bottom_menu_11);
                iv_date.setImageResource(R.drawable.bottom_menu_4_on);
                iv_mood.setImageResource(R.drawable.bottom_menu_5);
                tv_nearby.setTextColor(getResources().getColor(R.color.font_888));
                tv_interest.setTextColor(getResources().getColor(R.color.font_888));
                tv_msg.setTextColor(getResources().getColor(R.color.font_888));
                tv_date.setTextColor(getResources().getColor(R.color.font_red_3));
                tv_mood.setTextColor(getResources().getColor(R.color.font_888));
                break;
            case 5: // mood
                iv_nearby.setImageResource(R.drawable.bottom_menu_1);
                iv_interest.setImageResource(R.drawable.bottom_menu_2);
                iv_msg.setImageResource(R.drawable.bottom_menu_11);
                iv_date.setImageResource(R.drawable.bottom_menu_4);
                iv_mood.setImageResource(R.drawable.bottom_menu_5_on);
                tv_nearby.setTextColor(getResources().getColor(R.color.font_888));
                tv_interest.setTextColor(getResources().getColor(R.color.font_888));
                tv_msg.setTextColor(getResources().getColor(R.color.font_888));
                tv_date.setTextColor(getResources().getColor(R.color.font_888));
                tv_mood.setTextColor(getResources().getColor(R.color.font_red_3));
                break;
            default: // none selected
                iv_nearby.setImageResource(R.drawable.bottom_menu_1);
                iv_interest.setImageResource(R.drawable.bottom_menu_2);
                iv_msg.setImageResource(R.drawable.bottom_menu_11);
                iv_date.setImageResource(R.drawable.bottom_menu_4);
                iv_mood.setImageResource(R.drawable.bottom_menu_5);
                tv_nearby.setTextColor(getResources().getColor(R.color.font_888));
                tv_interest.setTextColor(getResources().getColor(R.color.font_888));
                tv_msg.setTextColor(getResources().getColor(R.color.font_888));
                tv_date.setTextColor(getResources().getColor(R.color.font_888));
                tv_mood.setTextColor(getResources().getColor(R.color.font_888));
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppEventsLogger.deactivateApp(self, getString(R.string.facebook_app_id));
        // Location updates stop on every pause. onResume registers them again because
        // remove_LocationListen resets isSetGPSListen.
        remove_LocationListen(this);

        // The foreground check runs again 3000 ms later. A state that clears within that time is
        // not stamped; only a move to the background that lasts is.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!RareFunction.isAppInTopView(self)) {
                    SharedPreferences sp = getSharedPreferences("ipart", MODE_PRIVATE);
                    RareFunction.debug("RELOGIN~~SET~~~");
                    sp.edit().putLong("INBACKGUOUNDMIN", System.currentTimeMillis()).commit();
                }
            }
        }, 3000);
        // ShowPassLock follows the immediate check, not the delayed one.
        if (!RareFunction.isAppInTopView(self)) {
            ShowPassLock = true;
        } else {
            ShowPassLock = false;
        }
    }

    @Override
    protected void onDestroy() {
        Error_log.SaveTrack("onDestroy");
        // main is cleared so that getMain returns null after destruction, unless a newer
        // instance (Restart) has taken its place.
        if (main == this)
            main = null;
        remove_LocationListen(this);
        super.onDestroy();
    }

    public static MainActivity getMain() {
        // Callers must handle null.
        if (main != null)
            return main;
        else
            return null;
    }

    //-----------------------------------------------------------------------------------
    public void remove_LocationListen(Context context) {
        // A listener is null only before the first registration, so there is nothing to remove
        // yet.
        LocationManager m_locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (wifi_listen != null)
            m_locMan.removeUpdates(wifi_listen);
        if (gps_listen != null)
            m_locMan.removeUpdates(gps_listen);
        isSetGPSListen = false;
    }

    public void set_LocationListen(Context context) {

        // Bits in AppConfig.System_state: 0x01 is network location and 0x02 is GPS. A GPS fix sets
        // both (0x01 + 0x02 = 0x03).
        LocationManager m_locMan = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        //Try get last.....
        Location last = m_locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        try {
            AppConfig.lat = last.getLatitude();
            AppConfig.lng = last.getLongitude();
            RareFunction.debug("GPS", "last.lat:" + AppConfig.lat);
            RareFunction.debug("GPS", "last.lng:" + AppConfig.lng);
        } catch (Exception e) {
            AppConfig.lat = 0;
            AppConfig.lng = 0;
        }
        RareFunction.debug("GPS", "N P:" + LocationManager.NETWORK_PROVIDER, 2);

        try {
            wifi_listen = new LocationListener() {

                public void onLocationChanged(Location location) {
                    try {
                        // A fix at exactly 0.0 latitude or longitude is treated as no fix and
                        // leaves the stored position and GPS_UPTIME unchanged.
                        if (location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
                            AppConfig.lat = location.getLatitude();
                            AppConfig.lng = location.getLongitude();
                            AppConfig.GPS_UPTIME = System.currentTimeMillis();
                        }
                        AppConfig.System_state |= 0x01;
                        RareFunction.debug("GPS", "WIFI AppConfig.lat:" + AppConfig.lat);
                        RareFunction.debug("GPS", "WIFI AppConfig.lng:" + AppConfig.lng);
                    } catch (Exception e) {
                    }
                }

                // Provider被disable时触发此函数，比如GPS被关闭
                public void onProviderDisabled(String provider) {
                    RareFunction.debug("GPS", "WIFI CLOSE");
                    AppConfig.System_state &= ~0x01;
                }

                // Provider被enable时触发此函数，比如GPS被打开
                public void onProviderEnabled(String provider) {
                    if (m_locMan.isProviderEnabled(provider)) {
                        RareFunction.debug("GPS", "WIFI OPEN");
                        AppConfig.System_state |= 0x01;
                    }
                }

                // Provider的转态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    switch (status) {
                        case LocationProvider.OUT_OF_SERVICE:
                            RareFunction.debug("GPS", "WIFI OUT_OF_SERVICE");
                            break;
                        case LocationProvider.TEMPORARILY_UNAVAILABLE:
                            RareFunction.debug("GPS", "WIFI TEMPORARILY_UNAVAILABLE");
                            break;
                        case LocationProvider.AVAILABLE:
                            AppConfig.System_state |= 0x01;
                            RareFunction.debug("GPS", "WIFI AVAILABLE");
                            break;
                    }
                }

            };
            m_locMan.removeUpdates(wifi_listen);
            // Updates arrive at most every 15000 ms, with no minimum distance.
            m_locMan.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 15000, 0, wifi_listen);
        } catch (Exception e) {
            e.printStackTrace();

        }

        try {
            gps_listen = new LocationListener() {

                public void onLocationChanged(Location location) {
                    try {
                        if (location.getLatitude() != 0.0 && location.getLongitude() != 0.0) {
                            AppConfig.lat = location.getLatitude();
                            AppConfig.lng = location.getLongitude();
                            AppConfig.GPS_UPTIME = System.currentTimeMillis();
                            AppConfig.System_state |= 0x01 + 0x02;
                        }

                    } catch (Exception e) {
                    }

                    try {
                        RareFunction.debug("GPS", "GPS AppConfig.lat:" + AppConfig.lat);
                        RareFunction.debug("GPS", "GPS AppConfig.lng:" + AppConfig.lng);
                    } catch (Exception e) {
                    }

                }

                // Provider被disable时触发此函数，比如GPS被关闭
                public void onProviderDisabled(String provider) {
                    RareFunction.debug("GPS", "GPS NOT OPEN", 2);
                    AppConfig.System_state &= ~0x02;
                }

                // Provider被enable时触发此函数，比如GPS被打开
                public void onProviderEnabled(String provider) {
                    if (m_locMan.isProviderEnabled(provider)) {
                        AppConfig.System_state |= 0x02;
                        RareFunction.debug("GPS", "GPS OPEN", 2);
                    }
                }

                // Provider的转态在可用、暂时不可用和无服务三个状态直接切换时触发此函数
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    switch (status) {
                        case LocationProvider.OUT_OF_SERVICE:
                            RareFunction.debug("GPS", "GPS OUT_OF_SERVICE");
                            break;
                        case LocationProvider.TEMPORARILY_UNAVAILABLE:
                            RareFunction.debug("GPS", "GPS TEMPORARILY_UNAVAILABLE");
                            break;
                        case LocationProvider.AVAILABLE:
                            RareFunction.debug("GPS", "GPS AVAILABLE");
                            AppConfig.System_state |= 0x02;
                            break;
                    }
                }

            };
            m_locMan.requestLocationUpdates(LocationManager.GPS_PROVIDER, 15000, 0, gps_listen);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (m_locMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            RareFunction.debug("GPS", "NETWORK_PROVIDER OPEN");
            AppConfig.System_state |= 0x01;
            try {
                Location network = m_locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (network != null) {
                    try {
                        if (network.getLatitude() != 0.0 && network.getLongitude() != 0.0) {
                            AppConfig.lat = network.getLatitude();
                            AppConfig.lng = network.getLongitude();
                            AppConfig.GPS_UPTIME = System.currentTimeMillis();
                        }
                    } catch (Exception e) {
                    }
                    RareFunction.debug("GPS", "WIFI OPEN");
                    AppConfig.System_state |= 0x01;
                } else {
                    RareFunction.debug("GPS", "WIFI NOT OPEN");
                }
            } catch (Exception e) {
            }
        } else {
            AppConfig.System_state &= ~0x01;
            RareFunction.debug("GPS", "NETWORK_PROVIDER CLOSE");
        }

        try {
            // The cast to ContextWrapper holds for an Activity. Any failure in this block is
            // logged as "GPS ERROR".
            if (Settings.Secure.isLocationProviderEnabled(((ContextWrapper) context).getBaseContext().getContentResolver(), LocationManager.GPS_PROVIDER)) {
                AppConfig.System_state |= 0x02;
            }
            if (m_locMan.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Location gps = m_locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (gps != null) {
                    gps.getLatitude();
                    gps.getLongitude();
                    if (gps.getLatitude() != 0.0 && gps.getLongitude() != 0.0) {
                        AppConfig.lat = gps.getLatitude();
                        AppConfig.lng = gps.getLongitude();
                        AppConfig.GPS_UPTIME = System.currentTimeMillis();
                    }
                    RareFunction.debug("GPS", "GPS OPEN");
                    AppConfig.System_state |= 0x02;
                } else {
                    RareFunction.debug("GPS", "GPS NOT OPEN");
                }
            }
        } catch (Exception e) {
            Error_log.ipart_ErrProcess(e, "GPS ERROR");
        }
    }


    void checkGpsListen() {
        // Registers only once; remove_LocationListen resets the flag.
        if (!isSetGPSListen) {
            set_LocationListen(MainActivity.this);
            isSetGPSListen = true;
        }
    }

    public void clearData() {
        // The saved user name, FB_LOGIN flag and login language are read before the preferences
        // are wiped, and the first two are written back afterwards, so they survive the wipe.
        boolean fb_login = getSharedPreferences("ipart", MODE_PRIVATE).getBoolean("FB_LOGIN", false);
        String user_name = getSharedPreferences("ipart", MODE_PRIVATE).getString("user", "");
        String lang = RareFunction.getLoginLang(self);
        ThreadCenter.stopAllThread();
        SharedPreferences sp = getSharedPreferences("ipart", MODE_PRIVATE);
        arrayList = new TsRevList<>();
        SharedPreferences.Editor editor = sp.edit();
        SearchConfig.clear();
        UserConfig.getInstance().clearLoginCache(self);
        editor.clear();
        editor.commit();
        UserConfig.getInstance().UNO = 0;
        // The cookie store is dropped and then rebuilt, leaving only the mobile_charset cookie,
        // set to the captured login language.
        HttpLoader.m_cookieStore = null;
        Error_log.no_login_count = 0;
        iPartDB db2 = new iPartDB(self);
        IMDB imdb = new IMDB(self);
        db2.clearAllData();
        db2.DropInterestData();
        db2.close();
        imdb.clearAllData();
        imdb.close();
        getSharedPreferences(PasswdLock.PWD_SAVEKEY, MODE_PRIVATE).edit().clear().commit();
        getSharedPreferences("ipart", MODE_PRIVATE).edit().clear().commit();
        getSharedPreferences("ipart", MODE_PRIVATE).edit().putString("user", user_name).putBoolean("FB_LOGIN", fb_login).commit();
        if (HttpLoader.m_cookieStore == null) {
            HttpLoader.m_cookieStore = new BasicCookieStore();
            HttpLoader.m_cookieStore.addCookie(new IpartCookie(
                    "app.example",
                    "/",
                    "mobile_charset",
                    lang
            ));
        }
        // The password is removed while the user name stays.
        self.getSharedPreferences("ipart", 0).edit().remove("password").commit();
        UserConfig.getInstance().UNO = 0;
        // This ends on the interest tab, the same default as at startup.
        Change_displayFragment(InterestFragment.newInstance());
        ChangeIcon(2);
    }

    public void SetGCM() {
        // Only Google Play builds register. register() blocks, so it runs in doInBackground. The
        // id is saved with token_type "gcm" in SYSTEM_STATIC_DATA. An IOException is printed and
        // leaves the saved id unchanged.
        if (MarketSwitch.isGooglePlay()) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(self);
                    if (checkPlayServices()) {
                        // If this check succeeds, proceed with normal processing.
                        // Otherwise, prompt user to get valid Play Services APK.
                        try {
                            String gcm_id = gcm.register("YOUR_GCM_SENDER_ID");
                            RareFunction.debug("GCM_ID: " + gcm_id, 3);
                            SharedPreferences.Editor editor = self.getSharedPreferences("SYSTEM_STATIC_DATA", Context.MODE_PRIVATE).edit();
                            editor.putString("register_id", gcm_id);
                            editor.putString("token_type", "gcm");
                            editor.commit();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                    return null;
                }

            }.execute();
        }

    }

    public void DeviceEnableDialog() {
        // The dialog cannot be cancelled, and its only button finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(self);
        builder.setTitle(R.string.ezdating_string00000285);
        builder.setMessage(R.string.ezdating_string00000389);
        builder.setPositiveButton(R.string.ezdating_string00000148, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                self.finish();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private boolean checkPlayServices() {
        try {
            // A recoverable error shows the platform's fix dialog with request 9000, whose result
            // reaches the generic branch of onActivityResult. Any other failure returns false.
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if (resultCode != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                            PLAY_SERVICES_RESOLUTION_REQUEST).show();
                }
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    public boolean CheckSelfData(int mode) {
        // Always returns true; mode is not read.
        return true;
    }
}
