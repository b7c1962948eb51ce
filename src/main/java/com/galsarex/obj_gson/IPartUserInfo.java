/*
 * Serializable holder of a user's account and profile fields, all public and mutable, where
 * several numbers start at non-zero defaults such as privacy -1, actopen -2 and act -1.
 */
package com.galsarex.obj_gson;

import java.io.Serializable;

public class IPartUserInfo implements Serializable {

    public String no = "";
    public String nickname = "";
    public String img = "";
    public String gender;
    public String user_email = "";
    public String user_country;
    /**
     * Held as a String defaulting to "0", while IPCountryZone below is an int defaulting to 0.
     */
    public String PayCountryZone = "0";
    public String CCUID = "";
    public String sysType;
    public String sysDesc;

    public int p;
    public String c;
    public int m;
    public int s;
    public int i;
    public int ic;
    public int privacy = -1;
    public int IPCountryZone = 0;
    public int vip = 0;
    public int version = 0;
    public int actopen = -2;
    public int user_bigzone = 0;

    public int UserFrom = 0;
    public byte auth_state = 0;
    public byte act = -1;
    public int mobile_auth = 0;
    public int nearby_block = 0;
    public String mobile_charset;

}
