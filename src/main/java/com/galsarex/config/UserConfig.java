/*
 * Holds the logged-in user's profile in one lazily created instance and moves it between server
 * data, SharedPreferences and the static HTTP cookie store. After CallLogin sends a login request,
 * ParseUserinfo copies the returned IPartUserInfo into fields. Save stores part of the profile in
 * the "UserConfig" preferences and copies cookies into the persistent store. Load restores those
 * fields and attaches the persistent store as HttpLoader.m_cookieStore. Guest status depends on
 * both UNO and that static store holding cookies. clearLoginCache wipes files, preferences,
 * cookies and many fields; clear drops the preferences and the instance.
 */
package com.galsarex.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;

import com.galsarex.function.MarketSwitch;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.AndroidUniqueCode;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.obj_gson.IPartUserInfo;
import com.galsarex.part.IpartApp;
import com.galsarex.record.Error_log;
import com.ed.mvc.tool.PersistentCookieStore;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.cookie.Cookie;

public class UserConfig implements Serializable {
    /**
     * getInstance creates this on first call, and clear sets it back to null so the next call
     * builds a fresh object.
     */
    private static UserConfig mInstance;

    public final static String ACCOUNT_KEY = "user";
    public final static String PASSWORD_KEY = "password";

    public String account;
    public String pwd;
    public String gender, img = "", user_email;
    public String nickname = "", mobile_charset;
    /**
     * privacy -1 and actopen -2 are the starting values that clearLoginCache also restores.
     */
    public int ic, user_bigzone, privacy = -1, vip, actopen = -2, age;
    public int auth_state, UserFrom, mobile_auth, nearby_block;
    public String CCUID;
    /**
     * isGuest treats a UNO of 0 as a guest.
     */
    public int UNO = 0, IPCountryZone = 1, PayCountryZone = 1;
    public int act = -1;
    public String user_country;
    public String c;
    private IPartUserInfo userInfo;

    /**
     * gender is null until a profile is parsed or loaded. The NullPointerException from equals is
     * caught, so the method returns false.
     */
    public boolean isFemale() {
        try {
            return gender.equals(SEX_FEMALE);
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * A user with a known UNO is still a guest once the static cookie store is null or empty.
     */
    public boolean isGuest() {
        return UNO == 0 || HttpLoader.m_cookieStore == null
                || HttpLoader.m_cookieStore.getCookies().size() == 0;
    }

    /**
     * Only a non-female user whose vip is not 1 gets true.
     */
    public boolean souldBuyVip() {
        return !isFemale() && vip != 1;
    }

    /**
     * True for every PayCountryZone except 1 and 4. isTW is true only for 1, so zone 4 is neither.
     */
    public boolean isSea() {
        return !(PayCountryZone == 1
                || PayCountryZone == 4);
    }

    public boolean isTW() {
        return PayCountryZone == 1;
    }

    public String cookie = null;

    public final static String SEX_MALE = "M";
    public final static String SEX_FEMALE = "F";
    public final static String[] cookie_reg = {
            "REF", "NICK", "SID" };

    private UserConfig() {

    }

    public static UserConfig getInstance() {
        if (mInstance == null) {
            mInstance = new UserConfig();
        }
        return mInstance;
    }

    /**
     * parseInt on data.no is not guarded. A null or non-numeric value throws out of this method
     * after userInfo has already been replaced.
     */
    public void ParseUserinfo(IPartUserInfo data) {
        RareFunction.debug("UNO: " + data.no, 2);
        userInfo = data;
        UNO = Integer.parseInt(data.no);

        gender = data.gender;
        nickname = data.nickname;
        img = data.img;
        vip = data.vip;
        mobile_charset = data.mobile_charset;

        act = data.act;
        ic = data.ic;
        user_email = data.user_email;
        user_country = data.user_country;
        actopen = data.actopen;
        privacy = data.privacy;
        user_bigzone = data.user_bigzone;
        IPCountryZone = data.IPCountryZone;
        mobile_auth = data.mobile_auth;
        CCUID = data.CCUID;
        nearby_block = data.nearby_block;
        // UserFrom comes from the "c_UserFrom" cookie. If the cookie is missing or not numeric,
        // the previous value is kept.
        try {
            UserFrom = Integer.parseInt(RareFunction.getCookie("c_UserFrom"));
        } catch (Exception ex) {
        }
        try {
            PayCountryZone = Integer.parseInt(data.PayCountryZone);
        } catch (Exception ex) {
        }
        // This also runs when UserFrom was never parsed and is still 0.
        if (UserFrom == 0)
            ic |= 0x8000;
        // The mask 0x17 (binary 10111) keeps bits 0, 1, 2 and 4. For example, act 0x3F becomes
        // 0x17.
        act = act & 0x17;

        // Every profile parse resets the search gender to the user's own gender.
        SearchConfig.SearchSex = (byte) (isFemale() ? 1 : 0);
    }

    /**
     * Saves the credentials in the "ipart" preferences, then posts the login request. method and
     * key are passed unchanged to HttpLoader, which reports through handler.
     */
    public static void CallLogin(Context context, Handler handler, String ac,
                                 String pw, int method, int key) throws UnsupportedEncodingException {
        SharedPreferences prefs = context
                .getSharedPreferences("ipart", 0/* Context.MODE_PRIVATE */);
        // Index 0 is sent as x and index 1 as y.
        double[] latlng = RareFunction.getUserLastLocation(context);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("user", ac);
        edit.putString("password", pw);
        edit.commit();
        String post_url = "/user/app_user_login.php?";
        // QQ and 360 market builds post to a different login endpoint.
        if (MarketSwitch.isQQ() || MarketSwitch.is360()) {
            post_url = "/user/app_user_login_360xg.php?";
        }
        String url = AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN
                + post_url;
        HttpLoader httpLoader = new HttpLoader(url, handler, method, key);
        httpLoader.set_paraData("mId",
                AndroidUniqueCode.getDeviceUuid(context));
        httpLoader.set_paraData("uId", ac);
        httpLoader.set_paraData("nonce", "0806449");
        httpLoader.set_paraData("token", pw);
        httpLoader.set_paraData("x", latlng[0]);
        httpLoader.set_paraData("y", latlng[1]);
        httpLoader.set_paraData("push_token",
                RareFunction.getGCM_TOKEN(context));
        httpLoader.set_paraData("mname",
                URLEncoder.encode(Build.MODEL, "UTF-8"));
        httpLoader.set_paraData("version", AppConfig.VerNum);
        httpLoader.set_paraData("AGW", "G");

        // The offset is sent in whole hours, truncated toward zero. For example, 19800000 ms
        // (UTC+5:30) sends "5", and -12600000 ms sends "-3".
        httpLoader
                .set_paraData(
                        "timezone",
                        String.valueOf(TimeZone.getDefault().getRawOffset() / (1000 * 60 * 60)));
        httpLoader.set_paraData("useDaylightTime",
                TimeZone.getDefault().useDaylightTime() ? "1" : "0");
        httpLoader.set_paraData("lang", RareFunction.getLoginLang(context));

        // cache
        httpLoader.set_appendData("ac", ac);
        httpLoader.set_appendData("pw", pw);
        httpLoader.setUpdateCookie();
        httpLoader.setPost();
        httpLoader.start();
    }

    /**
     * Adds each live cookie to the persistent store. If m_cookieStore is null, the
     * NullPointerException is caught and printed, and it is also sent to Error_log on SDK versions
     * above 10.
     */
    public void SaveCookie() {
        try {
            PersistentCookieStore pcs = IpartApp
                    .getPersistentCookieStore();
            if (pcs != null) {
                List<Cookie> cookies = HttpLoader.m_cookieStore.getCookies();
                for (Cookie cookie : cookies) {
                    pcs.addCookie(cookie);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (Build.VERSION.SDK_INT > 10) {
                Error_log.ipart_ErrProcess(ex);
            }
        }
    }

    /**
     * Makes the persistent store the live HTTP cookie store, so cookies saved earlier are used for
     * requests.
     */
    public void LoadCookie() {
        try {
            PersistentCookieStore pcs = IpartApp
                    .getPersistentCookieStore();
            if (pcs != null)
                HttpLoader.m_cookieStore = pcs;
        } catch (Exception ex) {
            ex.printStackTrace();
            if (Build.VERSION.SDK_INT > 10) {
                Error_log.ipart_ErrProcess(ex);
            }
        }
    }

    /**
     * privacy, UserFrom, mobile_charset and auth_state are not stored, so Load cannot restore
     * them. The cookies are saved after the preferences commit.
     */
    public void Save(Context context) {
        try {
            // Context.MODE_PRIVATE
            SharedPreferences sp = context.getSharedPreferences("UserConfig",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("UNO", UNO);

            editor.putString("gender", gender);

            editor.putString("nickname", nickname);
            editor.putString("img", img);
            editor.putInt("vip", vip);
            editor.putInt("act", act);
            editor.putInt("age", age);
            editor.putInt("user_bigzone", user_bigzone);
            editor.putInt("ic", ic);
            editor.putString("user_country", user_country);
            editor.putInt("PayCountryZone", PayCountryZone);
            editor.putInt("IPCountryZone", IPCountryZone);
            editor.putInt("actopen", actopen);
            editor.putString("user_email", user_email);
            editor.putString("CCUID", CCUID);
            editor.putInt("mobile_auth", mobile_auth);
            editor.putInt("nearby_block", nearby_block);
            editor.commit();
            SaveCookie();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (Build.VERSION.SDK_INT > 10) {
                Error_log.ipart_ErrProcess(ex);
            }
        }
    }

    /**
     * Cookies are left in place. This object keeps its field values, so callers must call
     * getInstance again to get a blank profile.
     */
    public void clear(Context context) {
        SharedPreferences sp = context.getSharedPreferences("UserConfig",
                Context.MODE_PRIVATE);
        IpartApp.getPersistentCookieStore();
        sp.edit().clear().commit();
        mInstance = null;
    }

    /**
     * Fields are overwritten even when the method returns false. vip defaults to -1, so a profile
     * that never went through Save fails the final check.
     */
    public boolean Load(Context context) {
        try {
            // Context.MODE_PRIVATE
            SharedPreferences sp = context.getSharedPreferences("UserConfig",
                    Context.MODE_PRIVATE);

            UNO = sp.getInt("UNO", 0);

            gender = sp.getString("gender", "");

            nickname = sp.getString("nickname", nickname);
            img = sp.getString("img", img);
            vip = sp.getInt("vip", -1);
            act = sp.getInt("act", 0);
            age = sp.getInt("age", 0);
            user_bigzone = sp.getInt("user_bigzone", 0);
            ic = sp.getInt("ic", 0);
            // Defaults to "0", which SearchConfig.Reload parses as a number.
            user_country = sp.getString("user_country", "0");
            PayCountryZone = sp.getInt("PayCountryZone", 0);
            IPCountryZone = sp.getInt("IPCountryZone", 0);
            actopen = sp.getInt("actopen", 0);
            user_email = sp.getString("user_email", "");
            CCUID = sp.getString("CCUID", "");
            mobile_auth = sp.getInt("mobile_auth", 0);
            nearby_block = sp.getInt("nearby_block", 0);

            // The persistent store is attached only when no live store is set, so the current
            // session's store is not replaced.
            if (HttpLoader.m_cookieStore == null)
                LoadCookie();

            // true needs a nonzero UNO, a non-empty CCUID and a stored vip.
            if (UNO != 0 && CCUID.length() > 0 && vip != -1)
                return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            Error_log.ipart_ErrProcess(ex);
        }
        return false;
    }

    /**
     * Deletes the profile and cookie files from both cache directories, then clears the
     * preferences and the persistent cookies. In memory, gender, CCUID and user_country keep their
     * values.
     */
    public void clearLoginCache(Context context) {
        File file = new File(AppConfig.CACHE_DIR, "UserConfig");
        if (file.exists()) {
            file.delete();
        }
        file = new File(AppConfig.CACHE_DIR, "UserCookie");
        if (file.exists()) {
            file.delete();
        }
        file = new File(AppConfig.OLD_CACHE_DIR, "UserConfig");
        if (file.exists()) {
            file.delete();
        }
        file = new File(AppConfig.OLD_CACHE_DIR, "UserCookie");
        if (file.exists()) {
            file.delete();
        }
        SharedPreferences sp = context.getSharedPreferences("UserConfig",
                Context.MODE_PRIVATE);
        sp.edit().clear().commit();

        PersistentCookieStore pcs = IpartApp
                .getPersistentCookieStore();
        if (pcs != null) {
            pcs.clear();
        }
        // With no live cookie store, isGuest returns true from here on, whatever UNO holds.
        HttpLoader.m_cookieStore = null;
        UNO = 0;
        user_email = null;
        nickname = "";
        img = "";
        privacy = -1;
        actopen = -2;
        UserFrom = 0;
        auth_state = 0;
        act = -1;
        vip = 0;
        isDipDucket = false;
    }

    public boolean isDipDucket = false;
}
