/*
 * Keeps a buffered list of candidate profiles for a yes/no matching screen and sends each yes/no
 * choice to the interest endpoint. Every request goes through HttpLoader, and every reply comes
 * back to the one shared handler, which picks a branch by msg.what. Profile pages are fetched with
 * Load or init. Later pages follow the server's nxtUri through next(), which runs whenever the
 * buffer drops to ten profiles or fewer. setContent must run before YES, NO or any
 * preference-backed method, because it creates sp, ga and the listener they use. Runs of yes
 * answers without a no are counted in per-user preferences and reported to the server at most once
 * a day.
 */
package com.ed.mvc.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.galsarex.config.AppConfig;
import com.galsarex.config.SearchConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.obj_class.Profile;
import com.galsarex.obj_gson.ProfileInfoV2;
import com.galsarex.record.Error_log;
import com.ed.mvc.activity.EDBillActivity;
import com.ed.mvc.listener.InterestListener;
import com.ed.mvc.model.CusStmtModel;

import galsarex.com.eddate.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterestController {

    /**
     * Per-user preference file opened in setContent. It holds the chosen custom statement, the
     * statement dialog timestamp and the violation counters.
     */
    private SharedPreferences sp;

    private Context mContext;
    private GAController ga;
    private InterestListener listener;
    /**
     * Next-page URL taken from the last successful reply's nxtUri. It is null before any page
     * arrives and an empty string once the server sends none. isEnd and next() both depend on that
     * difference.
     */
    private String nxtUrl;


    /**
     * Buffer of profiles received so far. YES(Profile) and NO(Profile) remove the answered
     * profile, and the handler appends each new page.
     */
    private ArrayList<Profile> profiles_static = new ArrayList<Profile>();

    /**
     * Created on the first getInstance call and then shared, so the buffer, nxtUrl and listener
     * stay in place across screens until clear() or a reset load.
     */
    private static InterestController instance = null;
    public static InterestController getInstance()
    {
        if(instance==null)
        {
            instance = new InterestController();
        }

        return instance;
    }

    /**
     * Shared by every caller and filled by the 301 reply. While it is null, getCusStmt will fetch
     * and showCusStmtDialog returns false.
     */
    public static ArrayList<CusStmtModel> cusStmtModels;

    /**
     * Replaces the context and listener on every call, so replies to requests already in flight go
     * to the most recent listener.
     */
    public void setContent(Context mContext, InterestListener listener) {
        this.mContext = mContext;

        //init Global Data Here
        ga = new GAController(mContext);

        // The key is scoped to the user number, so each account gets its own counters and
        // statement choice; for example, UNO 123 gives "123_InterestFilter".
        String sp_key = UserConfig.getInstance().UNO + "_InterestFilter";
        sp = mContext.getSharedPreferences(sp_key, 0);

        this.listener = listener;

        // UNO 0 skips the re-filter. The preference file is still opened under the
        // "0_InterestFilter" key.
        if(UserConfig.getInstance().UNO != 0){

            RareFunction.debug("Interest", " SP KEY = " + sp_key);

            ArrayList<Profile> temp = new ArrayList<Profile>();
            for (Profile i : profiles_static) {
                if (isAddable(i)) temp.add(i);
            }

            profiles_static = new ArrayList<Profile>(temp);
        }
    }

    /**
     * Forgets the statement list so getCusStmt fetches it again, and empties the buffer. nxtUrl
     * and the violation counters are kept.
     */
    public void clear() {
        cusStmtModels = null;
        profiles_static.clear();
    }

    /**
     * Fetches the first page of 30 using the searched gender from SearchConfig. It sets no
     * isFirstLoad flag, so the handler reports this page with isFirstLoad false.
     */
    public void init() {

        profiles_static.clear();

        // Reply code 1 sends the response to the msg.what == 1 branch of handler.
        HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/interest/index.php?", handler, 1).
                set_paraData("type", "interestPublic").
                set_paraData("gender", SearchConfig.isSearchFemale() ? "F" : "M").
                set_paraData("page", 0).
                set_paraData("size", 30);
        if(SearchConfig.AgeStart != 0) loader.set_paraData("age_s",SearchConfig.AgeStart);
        if(SearchConfig.AgeEnd != 0) loader.set_paraData("age_e",SearchConfig.AgeEnd);
        // A city filter is sent only when a country is set, because the city check sits inside the
        // country check.
        if(SearchConfig.InterestCountry.length() > 0){
            loader.set_paraData("country", SearchConfig.InterestCountry);
            if(SearchConfig.InterestCity.length() > 0){
                loader.set_paraData("city", SearchConfig.InterestCity);
            }
        }

        loader.setGet().start();
    }

    /**
     * On reset, it discards the buffer and fetches a 30-profile first page. Without a reset, it
     * hands the buffered profiles to the listener straight away and sends no request; if the
     * buffer is empty, it fetches a 40-profile first page. Unlike init, the gender sent here is
     * the opposite of the user's own.
     */
    public void Load(boolean isReset) {

        if(isReset){
            profiles_static.clear();

            // Set before the request so that next() cannot start a second fetch until the handler
            // clears it on reply or error.
            isLoading = true;
            HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/interest/index.php?", handler, 1).
                    set_paraData("type", "interestPublic").
                    set_paraData("gender", UserConfig.getInstance().isFemale() ? "M" : "F").
                    set_paraData("page", 0).
                    set_paraData("size", 30);
            if(SearchConfig.AgeStart != 0) loader.set_paraData("age_s",SearchConfig.AgeStart);
            if(SearchConfig.AgeEnd != 0) loader.set_paraData("age_e",SearchConfig.AgeEnd);
            if(SearchConfig.InterestCountry.length() > 0){
                loader.set_paraData("country", SearchConfig.InterestCountry);
                if(SearchConfig.InterestCity.length() > 0){
                    loader.set_paraData("city", SearchConfig.InterestCity);
                }
            }

            // Carried back in the reply bundle; the handler reads it and passes it to
            // onLoadProfileComplete.
            loader.set_appendData("isFirstLoad", true);
            loader.setGet().start();
        }
        else if (profiles_static.size() > 0) {


            ArrayList<Profile> temp = new ArrayList<Profile>();
            for (Profile i : profiles_static) {
                if (isAddable(i)) temp.add(i);
            }
            // Replays the buffer as a first load, and the listener gets a new list rather than the
            // buffer itself.
            if (listener != null) {
                listener.onLoadProfileComplete(temp, true);
            }
        } else {

            isLoading = true;
            HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/interest/index.php?", handler, 1).
                    set_paraData("type", "interestPublic").
                    set_paraData("gender", UserConfig.getInstance().isFemale() ? "M" : "F").
                    set_paraData("page", 0).
                    set_paraData("size", 40);
            if(SearchConfig.AgeStart != 0) loader.set_paraData("age_s",SearchConfig.AgeStart);
            if(SearchConfig.AgeEnd != 0) loader.set_paraData("age_e",SearchConfig.AgeEnd);
            if(SearchConfig.InterestCountry.length() > 0){
                loader.set_paraData("country", SearchConfig.InterestCountry);
                if(SearchConfig.InterestCity.length() > 0){
                    loader.set_paraData("city", SearchConfig.InterestCity);
                }
            }

            loader.set_appendData("isFirstLoad", true);
            loader.setGet().start();
        }
    }

    private boolean isLoading = false;
    private final long filterMill = 1000l * 60l * 60l * 72l;
    /**
     * Does nothing while a fetch is running or before nxtUrl is known. It also does nothing once
     * the server has sent an empty nxtUri, so repeated calls cannot stack requests.
     */
    public void next() {
        if (nxtUrl != null && nxtUrl.length() > 0 && !isLoading) {
            isLoading = true;
            new HttpLoader(nxtUrl, handler, 1).setGet().start();
        }
    }

    /**
     * A plain card (panel_card 0) sends interestYes with the profile's bidding_likes and counts
     * toward the violation limit. A date card first posts an application for its message id (reply
     * 9944), then posts interestYes with that id; that path does not touch the violation counter.
     * Either way, the profile leaves the buffer, and the next page is requested once ten or fewer
     * profiles remain.
     */
    public void YES(Profile profile) {

        ga.sendEvent("想見面嗎", "Yes", "UserId[" + profile.uno + "]", 1);
        if(profile.panel_card == 0) {
            HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/interest/index.php?", handler, 9744).
                    set_paraData("type", "interestYes").
                    set_paraData("bidding_likes", profile.bidding_likes).
                    set_paraData("target_no", profile.uno);

            // The stored statement id is attached only for VIP or female users with a non-empty
            // saved choice; the same check appears in the other YES overloads.
            if(sp.getString("CusStmt","").length() > 0 && (UserConfig.getInstance().vip == 1 || UserConfig.getInstance().isFemale()))
            {
                loader.set_paraData("sid", sp.getString("CusStmt",""));
            }

            // The Profile travels in the reply bundle so that the 9944 branch can read apply_cost
            // from it.
            loader.set_appendData("profile", profile);
            loader.setPost();
            loader.start();

            add_violation();
        }
        else{

            //發送訊息
            new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/want_to_date/add_apply.php?", handler, 9944).
                    set_paraData("mid", profile.wantToDate.msg_id).
                    set_appendData("profile", profile).
                    setPost().
                    start();

            HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/interest/index.php?", handler, 9744).
                    set_paraData("type", "interestYes").
                    set_paraData("target_no", profile.uno).
                    set_paraData("mid", profile.wantToDate.msg_id);
            loader.set_appendData("uno", profile.uno);
            loader.set_appendData("profile", profile);
            loader.setPost();
            loader.start();
        }

        profiles_static.remove(profile);

        if (profiles_static.size() <= 10) {
            next();
        }

        RareFunction.debug("Interest", "nxtUrl = " + nxtUrl + "\n profiles_static.size() " + profiles_static.size());

        RareFunction.debug("Interest", "YES UNO = " + profile.uno);
    }

    /**
     * Sends the same plain interestYes as the panel_card 0 path, but for a ProfileInfoV2. It
     * removes nothing from the buffer, so the ten-or-fewer check only sees what other calls left
     * there.
     */
    public void YES(ProfileInfoV2 profile) {

        ga.sendEvent("想見面嗎", "Yes", "UserId[" + profile.no + "]", 1);

        HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/interest/index.php?", handler, 9744).
                set_paraData("type", "interestYes").
                set_paraData("bidding_likes", profile.bidding_likes).
                set_paraData("target_no", profile.no);

        if(sp.getString("CusStmt","").length() > 0 && (UserConfig.getInstance().vip == 1 || UserConfig.getInstance().isFemale()))
        {
            loader.set_paraData("sid", sp.getString("CusStmt",""));
        }
        loader.setPost();
        loader.start();

        add_violation();

        if (profiles_static.size() <= 10) {
            next();
        }
    }

    /**
     * Sends interestYes by user number alone, without bidding_likes, and counts toward the
     * violation limit like the other plain yes paths.
     */
    public void YES(String uno)
    {

        ga.sendEvent("想見面嗎", "Yes", "UserId[" + uno + "]", 1);
        HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/interest/index.php?", handler, 9744).
                set_paraData("type", "interestYes").
                set_paraData("target_no", uno);

        if(sp.getString("CusStmt","").length() > 0 && (UserConfig.getInstance().vip == 1 || UserConfig.getInstance().isFemale()))
        {
            loader.set_paraData("sid", sp.getString("CusStmt",""));
        }
        loader.setPost();
        loader.start();

        add_violation();

        if (profiles_static.size() <= 10) {
            next();
        }
    }

    /**
     * Passes a null handler, so the reply is not processed. A no resets the consecutive-yes count
     * to zero.
     */
    public void NO(String uno) {

        ga.sendEvent("想見面嗎", "No", "UserId[" + uno + "]", 1);
        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/interest/index.php?", null, 1).
                set_paraData("type", "interestNo").
                set_paraData("target_no", uno).
                setPost().start();

        clear_violation();

        if (profiles_static.size() <= 10) {
            next();
        }

        RareFunction.debug("Interest", "NO UNO = " + uno);
    }

    /**
     * Same request as NO(String), but it also drops the profile from the buffer before checking
     * whether to fetch the next page.
     */
    public void NO(Profile p) {

        ga.sendEvent("想見面嗎", "No", "UserId[" + p.uno + "]", 1);
        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/interest/index.php?", null, 1).
                set_paraData("type", "interestNo").
                set_paraData("target_no", p.uno).
                setPost().start();

        profiles_static.remove(p);

        clear_violation();
        
        if (profiles_static.size() <= 10) {
            next();
        }

        RareFunction.debug("Interest", "NO UNO = " + p.uno);
    }

    /**
     * Returns false before any page has loaded (nxtUrl null) and true only after a successful
     * reply with no nxtUri, because optString then gives "".
     */
    public boolean isEnd() {

        RareFunction.debug("Interest", "isEnd nxtUrl = " + nxtUrl + "\n profiles_static.size() " + profiles_static.size());

        return nxtUrl != null && nxtUrl.length() == 0;
    }

    /**
     * Parses the "d" array of a reply into Profiles. If one entry fails, such as a non-numeric
     * "no" or a date card without a wantToDate object, only that entry is skipped. It returns null
     * only when the whole text is not JSON or has no "d" array.
     */
    public ArrayList<Profile> ProfilesPauser(String d) {
        try {

            JSONObject jsonObject = new JSONObject(d);

            ArrayList<Profile> result = new ArrayList<Profile>();

            JSONArray data = jsonObject.getJSONArray("d");

            for (int i = 0; i < data.length(); i++) {
                try {
                    JSONObject single = data.getJSONObject(i);

                    RareFunction.debug("AiOut", "interest stype = " + single.optInt("stype"), 2);

                    Profile new_one = new Profile(Integer.parseInt(single.getString("no")));

                    new_one.nickname = single.optString("nickname");

                    new_one.gender = single.optString("gender");

                    new_one.img = single.optString("img");

                    new_one.job = single.optString("job");
                    new_one.address = single.optString("city");
                    new_one.age = single.optInt("age");
                    new_one.height = single.optString("height");
                    new_one.weight = single.optString("weight");
                    new_one.vip = single.optInt("vip");
                    new_one.blood = single.optString("blood");
                    new_one.zodiac = single.optString("zodiac");
                    new_one.isOnline = single.optInt("is_online") == 1;
                    // When the reply has no signature field, the sign becomes "-1".
                    new_one.sign = single.optString("signature", "-1");



                    // interest wantToDate
                    new_one.panel_card = single.optInt("panel_card", 0);

                    // Defaults to 1 when the field is absent, and YES sends this value as
                    // bidding_likes.
                    new_one.bidding_likes = single.optInt("bidding_likes", 1);

                    // A JSON null distance becomes "" instead of the text optString would give for
                    // null.
                    if (single.isNull("distance"))
                    {
                        new_one.distance = "";
                    }
                    else
                    {
                        new_one.distance = single.optString("distance");
                    }

                    // Only date cards read wantToDate, and getJSONObject throws if it is missing,
                    // which drops the entry.
                    if(new_one.panel_card == 1){
                        JSONObject wantTodate = single.getJSONObject("wantToDate");
                        new_one.wantToDate = new Profile.WantToDate();
                        new_one.wantToDate.apply_cost = wantTodate.optInt("apply_cost");
                        new_one.wantToDate.msg_id =  wantTodate.optString("msg_id");
                        new_one.wantToDate.ori_content = wantTodate.optString("ori_content");
                        new_one.wantToDate.time =wantTodate.optString("time");
                        new_one.wantToDate.type_str = wantTodate.optString("type_str");
                        new_one.wantToDate.city = wantTodate.optString("city");
                    }

                    if (isAddable(new_one)) {
                        result.add(new_one);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            return result;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private boolean isAddable(Profile p) {
        return true;
    }

    /**
     * Runs every reply on the thread whose Looper it was created with. Any exception not caught
     * inside a branch reaches the outer catch and reports a load error to the listener, even for
     * the statement, apply and violation replies.
     */
    Handler handler = new Handler() {


        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            RareFunction.debug("AiOut", "interest handler(" + msg.what + ") = " + msg.getData(), 2);

            try {

                // A failed request clears isLoading so that next() can try again.
                if (msg.what == -1) {
                    isLoading = false;
                    if (listener != null) listener.onLoadError();
                }else if (msg.what == 1) {
                    // Cleared before parsing, so an s value other than 1 or a parse failure still
                    // allows a later next().
                    isLoading = false;

                    try {
                        String GA_UA = "[感興趣](" + AppConfig.SIDE + "/gt/interest/index.php?type=interestPublic)";

                        long timeSpend = msg.getData().getLong("usedtime");

                        ga.sendUserTiming("APIResponseTiming", timeSpend, GA_UA, "" + msg.getData().getInt("STATUSCODE_RESULT"));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    boolean isFirstLoad = msg.getData().getBoolean("isFirstLoad", false);
                    String temp = msg.getData().getString("result");

                    JSONObject json = new JSONObject(temp);

                    if(json.optInt("s") == 1)
                    {
                        // Stored before parsing, so next() below already uses this reply's next
                        // page.
                        nxtUrl = json.optString("nxtUri");

                        RareFunction.debug("AiOut", "interest nxtUrl  = " + nxtUrl, 2);

                        ArrayList<Profile> new_profiles = ProfilesPauser(temp);

                        if (new_profiles != null) {
                            // A short page starts the following page at once. For example, a page
                            // of 4 usable profiles triggers next(), and the buffer still grows by
                            // those 4.
                            if (new_profiles.size() < 10) {
                                next();
                            }
                            profiles_static.addAll(new_profiles);

                            if (listener != null) {
                                listener.onLoadProfileComplete(new_profiles, isFirstLoad);
                            }
                        }
                    }
                    else if(json.optInt("s") == -10)
                    {
                        RareFunction.ToastMsg(mContext, json.optString("sysDesc"));
                        mContext.startActivity(new Intent(mContext, EDBillActivity.class));
                    }
                    else
                    {
                        if (listener != null) listener.onLoadError();
                    }
                } else if (msg.what == 301) {
                    try {
                        JSONObject json = new JSONObject(msg.getData().getString("result"));
                        JSONArray j_array = json.optJSONArray("stmt_custom");

                        // Rebuilt from each 301 reply, and every item needs seq_id, word and
                        // status or the loop stops at that item.
                        cusStmtModels = new ArrayList<CusStmtModel>();

                        for (int i = 0; i < j_array.length(); i++) {
                            JSONObject cusStmt = j_array.getJSONObject(i);
                            CusStmtModel new_cusStmt = new CusStmtModel();
                            new_cusStmt.seq_id = cusStmt.getInt("seq_id");
                            new_cusStmt.word = cusStmt.getString("word");
                            new_cusStmt.status = cusStmt.getLong("status");
                            cusStmtModels.add(new_cusStmt);
                        }
                        RareFunction.debug("stmt cusStmtModels.size = " + cusStmtModels.size());
                    } catch (JSONException e) {

                        Error_log.ipart_ErrProcess(e);

                    } catch (NumberFormatException e) {

                        Error_log.ipart_ErrProcess(e);

                    } catch (Exception e) {

                        Error_log.ipart_ErrProcess(e, msg);
                    }
                } else if(msg.what == 9944){
                    try {
                        JSONObject json = new JSONObject(msg.getData().getString("result"));

                        Profile new_profile = (Profile) msg.getData().getSerializable("profile");

                        RareFunction.debug("interestDate", "" + json);

                        // Success toasts one fixed message when the card's apply_cost is 0.
                        // Otherwise the toast fills #1# with the cost and #2# with the reply's
                        // likes; for example, cost 5 and likes "12" replace those markers with 5
                        // and 12. The returns skip the sysDesc toast below.
                        if(json.optString("s").equals("1")) {

                            if(new_profile.wantToDate.apply_cost == 0)
                            {
                                RareFunction.ToastMsg(mContext, mContext.getString(R.string.ezdating_string00000154));
                            }
                            else {
                                String likes = json.optString("likes","0");
                                String cost = "" + new_profile.wantToDate.apply_cost;
                                RareFunction.ToastMsg(mContext, mContext.getString(R.string.ezdating_string00000980).replace("#1#", cost).replace("#2#", likes));
                            }

                            return;
                        }
                        else if(json.optInt("s") == -10)
                        {
                            RareFunction.ToastMsg(mContext, json.optString("sysDesc"));
                            mContext.startActivity(new Intent(mContext, EDBillActivity.class));
                            return;
                        }

                        if(json.has("sysDesc")) RareFunction.ToastMsg(mContext, json.optString("sysDesc"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if(msg.what == 8888)
                {
                    JSONObject json = new JSONObject(msg.getData().getString("result"));

                    // Status 1 means the report was accepted: the count restarts, and the server's
                    // limit (default 10) and the report time are stored. Status 0 only updates the
                    // limit, so the count and the last report time stay as they were.
                    if(json.optInt("s") == 1)
                    {
                        clear_violation();
                        int limit_count = json.optInt("counts", 10);
                        sp.edit().putInt("violation_limit_count", limit_count).commit();
                        sp.edit().putLong("last_violation_ts", System.currentTimeMillis()).commit();
                    } else if(json.optInt("s") == 0)
                    {
                        int limit_count = json.optInt("counts", 10);
                        sp.edit().putInt("violation_limit_count", limit_count).commit();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (listener != null) listener.onLoadError();
            }
        }
    };

    /**
     * Requests the custom statement list only while cusStmtModels is null; clear() makes it fetch
     * again. The 301 reply code selects the statement branch of handler.
     */
    public void getCusStmt() {

        if (cusStmtModels != null)
            return;

        new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_user_mod_stmt_custom.php?", handler, 301, -301).
                set_paraData("t", "get").
                setGet().
                start();
    }

    /**
     * Saved in the per-user preferences; the YES overloads send it as sid for VIP or female users.
     */
    public void setCusStmtId(String id)
    {
        sp.edit().putString("CusStmt", id).commit();
    }

    public String getCusStmtId()
    {
        return sp.getString("CusStmt","");
    }

    /**
     * Compared against System.currentTimeMillis in showCusStmtDialog, so the value is an absolute
     * time in milliseconds.
     */
    public void setCusStmtShowNext(long next)
    {
        sp.edit().putLong("CusStmt_Ts",next).commit();
    }

    /**
     * True only when the statement list is loaded, the user is VIP or female, no statement is
     * saved and the stored show time has passed. The Long.MIN_VALUE default means a user who never
     * set a time passes the time check.
     */
    public boolean showCusStmtDialog()
    {
        if(cusStmtModels == null)
            return false;

        if(UserConfig.getInstance().vip != 1 && !UserConfig.getInstance().isFemale())
            return false;

        try {
            if(sp.getLong("CusStmt_Ts", Long.MIN_VALUE) < System.currentTimeMillis() && sp.getString("CusStmt","").length() == 0)
            {
                return true;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Called from every plain yes path. It increments the stored consecutive-yes count, then
     * checks whether a report is due.
     */
    private void add_violation()
    {
        int i = sp.getInt("violation_count", 0);
        sp.edit().putInt("violation_count", ++i).commit();

        check_violation();
    }

    /**
     * Removing the key makes later reads fall back to 0.
     */
    private void clear_violation()
    {
        sp.edit().remove("violation_count").commit();
    }

    /**
     * Reports only when the count has reached the limit (default 10) and more than 86,400,000 ms
     * have passed since the last accepted report. For example, with a limit of 10 the tenth
     * consecutive yes sends the report; if a report was accepted 20 hours earlier, it waits. Until
     * a status 1 reply clears the count, every further yes checks and may send again.
     */
    private void check_violation()
    {
        int limit_count = sp.getInt("violation_limit_count", 10);
        long last_violation_ts = sp.getLong("last_violation_ts", 0);
        int count = sp.getInt("violation_count", 0);

        RareFunction.debug("violation", "limit_count = "+limit_count+" count = "+count+" last_violation_ts = "+last_violation_ts+" time = "+ (System.currentTimeMillis() - last_violation_ts));

        if(count >= limit_count)
        {
            // report at most once a day
            if(System.currentTimeMillis() - last_violation_ts <= 24 * 60 * 60 * 1000)
                return;

            RareFunction.debug("violation", "Send Api");

            // Send_Api
            HttpLoader loader = new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/gt/interest/index.php?", handler, 8888).
                    set_paraData("type", "violation").
                    set_paraData("counts", limit_count);

            loader.setGet();
            loader.start();
        }
    }
}
