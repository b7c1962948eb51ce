/*
 * Serializable holder of a user's profile data as public string fields, plus a cover flag that
 * defaults to false, a pid that defaults to -1, and name, invite, access-token and business-group
 * strings that default to empty.
 */
package com.galsarex.profile;

import java.io.Serializable;

public class FB_User implements Serializable {
    public String about_me;
    public String birthday_date;
    public String email;
    public String friend_count;
    public String graph_fid;
    public String height;
    public String image_path;
    public String pic_big;
    public String sex;
    public String uid;
    public String weight;
    public boolean isHaveCover = false;
    public int pid = -1;
    public String name = "";
    public String   inviteCode = "";
    public String   inviteToken = "";
    public String   accessToken = "";
    public String business_group="";
}
