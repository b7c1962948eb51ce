package com.galsarex.friend;

/**
 * One visitor row of SeemeList, filled by Gson. visible is 1 once the visitor is unlocked (real
 * photo and nickname); vip is the text "1" for a VIP.
 */
public class SeemeItem {

	public String no;
	public String data_id;
	public String nickname;
	public String img = "";
	public String gender;
	public int age;
	public String city;
	public String distance;
	public int is_online;
	public String vip;
	public int visible;
	public String visit_num;
	public String update_d;
}
