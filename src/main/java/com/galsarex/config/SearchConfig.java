/*
 * Keeps the user's search filters in static fields shared by the whole process and stores them in
 * the "TAG_SEARCHCONFIG" SharedPreferences file. Save writes every field and can clear the cache
 * first. Reload reads the fields back, taking some defaults from the logged-in profile in
 * UserConfig. clear resets the fields in memory only. Save and Reload both return at once for a
 * guest, so a guest's filters are never stored or restored. UserConfig.ParseUserinfo also
 * overwrites SearchSex after each profile parse.
 */
package com.galsarex.config;

import android.app.Activity;
import android.content.SharedPreferences;

import com.galsarex.function.CommonFunction;
import com.galsarex.function.RareFunction;

public class SearchConfig {
    public static boolean DATE_SEARCH_ALL = true;

    public static int AgeStart = 0;
    public static int AgeEnd = 99;
    public static byte SearchSex = 0;
    public static int DATE_TYPE, DATE_TIME, DATE_PAY;
    public static int NearByOption = 8;
    public static int AreaCountry = 0;
    public static int AreaCity = 0;
    public static int InterestL1 = 1;
    public static int InterestL2 = 0;
    public static String DateCountry = "";
    public static String DateCity = "";
    public static String InterestCountry = "";
    public static String InterestCity = "";
    public static String InterestTitle = "";

    /**
     * Any SearchSex other than 1 counts as searching for females, so 0 and unexpected values both
     * return true.
     */
    public static boolean isSearchFemale() {
        return SearchSex != 1;
    }

    public final static String TAG_SEARCHCONFIG = "TAG_SEARCHCONFIG";

    public static void Save(Activity act) {
        Save(act, true);
    }

    /**
     * A failure in CommonFunction.CleanCache is caught and printed, so the preferences are still
     * written. commit() writes synchronously on the calling thread.
     */
    public static void Save(Activity act, boolean cleancache) {
        if (UserConfig.getInstance().isGuest())
            return;
        try {
            if (cleancache)
                CommonFunction.CleanCache(act);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RareFunction.debug("InterestL1:" + InterestL1, 2);
        RareFunction.debug("InterestL2:" + InterestL2, 2);
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences.Editor edit = act.getSharedPreferences(TAG_SEARCHCONFIG, 0).edit();
        // Background
        edit.putInt("AgeStart", AgeStart);
        edit.putInt("AgeEnd", AgeEnd);
        edit.putString("InterestTitle", InterestTitle);
        edit.putInt("SearchSex", SearchSex);
        // Region
        edit.putInt("NearByOption", NearByOption);

        edit.putInt("InterestL1", InterestL1);
        edit.putInt("InterestL2", InterestL2);
        // Date
        edit.putInt("DATE_TYPE", DATE_TYPE);
        edit.putInt("DATE_TIME", DATE_TIME);
        edit.putInt("DATE_PAY", DATE_PAY);
        edit.putString("InterestCountry", InterestCountry);
        edit.putString("InterestCity", InterestCity);
        edit.putString("DateCountry", DateCountry);
        edit.putString("DateCity", DateCity);
        edit.putBoolean("DATE_SEARCH_ALL", DATE_SEARCH_ALL);

        edit.putInt("AreaCountry", AreaCountry);
        edit.putInt("AreaCity", AreaCity);
        edit.commit();
    }

    /**
     * Nothing is written until Save is called.
     */
    public static void clear() {
        AgeStart = 0;
        AgeEnd = 99;
        InterestTitle = "";
        DateCountry = DateCity = InterestCountry = InterestCity = "";
        // SearchSex follows the user's own gender: a female user gets 1, so isSearchFemale then
        // returns false.
        SearchSex = (byte) (UserConfig.getInstance().isFemale() ? 1 : 0);
        DATE_SEARCH_ALL = false;
        NearByOption = 8;

        AreaCountry = AreaCity = InterestL1 = InterestL2 = 0;
        DATE_TYPE = 1;
                DATE_TIME = 2;
                DATE_PAY = 3;

    }

    public static void Reload(Activity act) {
        if (UserConfig.getInstance().isGuest())
            return;
        SharedPreferences pref = act.getSharedPreferences(TAG_SEARCHCONFIG, 0);
        // Background
        AgeStart = pref.getInt("AgeStart", 0);
        AgeEnd = pref.getInt("AgeEnd", 0);

        // The default matches clear, 1 for a female user and 0 otherwise. The stored int is
        // narrowed to a byte.
        SearchSex = (byte) pref.getInt("SearchSex", UserConfig.getInstance().isFemale() ? 1 : 0);
        // Region
        NearByOption = pref.getInt("NearByOption", 8);
        AreaCountry = pref.getInt("AreaCountry", 0);
        AreaCity = pref.getInt("AreaCity", 0);
        InterestTitle = pref.getString("InterestTitle", "");
        // If user_country is null or not numeric, parseInt throws and the default stays the
        // current in-memory InterestL1. For example, a user_country of "12" makes 12 the default
        // when no InterestL1 has been saved.
        int interestL1Default = InterestL1;
        try {
            interestL1Default = Integer.parseInt(UserConfig.getInstance().user_country);
        } catch (Exception ex) {
        }
        InterestL1 = pref.getInt("InterestL1", interestL1Default);
        InterestL2 = pref.getInt("InterestL2", UserConfig.getInstance().user_bigzone);

        // Missing keys read as 0 here, while clear sets these to 1, 2 and 3.
        DATE_TYPE = pref.getInt("DATE_TYPE", 0);
        DATE_TIME = pref.getInt("DATE_TIME", 0);
        DATE_PAY = pref.getInt("DATE_PAY", 0);

        InterestCity = pref.getString("InterestCity", "");
        InterestCountry = pref.getString("InterestCountry", "");
        DateCountry = pref.getString("DateCountry", "");
        DateCity = pref.getString("DateCity", "");
        DATE_SEARCH_ALL = pref.getBoolean("DATE_SEARCH_ALL", false);
    }
}
