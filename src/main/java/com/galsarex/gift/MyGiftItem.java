/*
 * Holds one gift record in package-private fields with no methods: id, texts, image, type,
 * familymart_gift_* pin and dates, user profile fields, and three false-by-default flags.
 */
package com.galsarex.gift;

public class MyGiftItem {
	int gid;
	String title;
	String msg;
	String img;
	/** 禮物的種類 */
	int type;
	
	int familymart_gift_id = 0;
	String expire_dt, create_dt, familymart_gift_pin, familymart_gift_open_dt;
	
	String get_user_no;
	String user_nickname;
	String user_no;
	String user_pic;
	String user_job;
	String user_from;
	int give_online = 0;
	int give_vip_level = 0;
	String give_user_sex;
	String user_age;
	String YMD;
	
	boolean isReceive = false, recycle = false, isReply = false;
}
