/*
 * Serializable holder of public fields for one reply entry: message, posting user, replied-to
 * user, date and profile flags.
 */
package com.galsarex.obj_class;

import java.io.Serializable;

public class replyData implements Serializable {
    public int age;
    public boolean isFemale = false;
    public boolean isOpen = false;
    public boolean isVip = false;

    public String city;
    public String id;
    public String msg;
    public int notice_type;
    public String oid;
    public int reply_to_user_no;
    public String show_date;
    public String target_no;
    public String user_nickname;
    public String user_no;
    /**
     * Starts as an empty string, like title, while the other String fields start null.
     */
    public String reply_to_user_name = "";
    public String userPic_c;
    public String title = "";
}
