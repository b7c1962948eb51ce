package com.galsarex.obj_gson;

/**
 * One row of the interest lists (who liked me, mutual), filled by Gson. intereststate is a bit set:
 * 1 liked me, 2 I said yes, 4 I said no, so 3 is mutual. role "1" marks a mutual row. appt_type is
 * -1 when the user has no date to show.
 */
public class InterestMeData {

    public String no;
    public String data_id;
    public String nickname;
    public String gender;
    public String img;
    public String job;
    public String from;
    public String city;
    public String height;
    public String weight;
    public String blood;
    public String zodiac;
    public String wish;
    public String interest;
    public String distance;
    public String role;
    public String timesticker;
    public int age;
    public int vip;
    public int visible;
    public int online;
    public short intereststate;
    public int appt_type = -1;
    public int appt_time;
    public int appt_pay;
    public String appt_text;
}
