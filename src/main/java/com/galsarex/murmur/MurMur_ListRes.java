/*
 * Serializable bag of public fields for one list entry, with counts, flags and ad fields kept
 * mostly as strings and with no behavior of its own.
 */
package com.galsarex.murmur;

import com.galsarex.obj_class.Thumb;

import java.io.Serializable;

public class MurMur_ListRes implements Serializable {

	public String no;
	public String timestamp;
	public String ts;
	public String nickname; // 昵称
	public String gender; // 性别
	public String age; // 年龄
	public String city; // 城市
	public String img;
	public String type;
	public String reply_cnt;
	public String good_cnt;
	public String good_status;
	public String msg;
	public String[] onlypic;
	public String slice_msg;
	public Thumb[] image;
	public int vip;
	public String title2;
	public String to;
	public String image_cnt;
	public String image_bucket_id;
	public boolean good_state;
	public boolean isFemale;
	public String open;
	public String user_vip_level;
	public String ad_type;
	public String ad_startpoint;
	public String ad_playword;

	/**
	 * Only ad_id is initialized explicitly; the other fields take Java defaults, so the booleans
	 * start false and vip starts at 0.
	 */
	public String ad_id=null;
	public String ad_uri;
	public String ad_package_name;
	public String need_open_type;
	public String distance;

	public boolean isOpenMsg;
}
