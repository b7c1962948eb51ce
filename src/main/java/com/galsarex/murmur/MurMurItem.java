/*
 * Holds one message entry for display as a Serializable bag of public fields: the poster's profile
 * data, the message text, its counts, images and flags, and its reply list, with no behavior of
 * its own.
 */
package com.galsarex.murmur;

import com.galsarex.obj_class.Thumb;
import com.galsarex.obj_class.replyData;

import java.io.Serializable;
import java.util.ArrayList;

public class MurMurItem implements Serializable {

	public boolean isLoadingOver = false;
	public byte searcgType = 1;
	public int age = 99;

	public boolean isFemale = false;
	public String user_nickname;
	public String userPic_c; // 大頭照片

	// murmur
	public String murmur_id;
	public String msg;
	public String show_date;
	public String good_str; // 按讚字串
	public String city;
	public String title;
	public short reply_cnt;
	public short good_cnt;
	public short to;
	public boolean good_status = false; // 是否已經按過好
	public Thumb[] image;
	public boolean isOpen = false; // 是否已經開啟過
	public boolean isOpenMsg = true;

	public short need_open_type;
	public long time;

	public boolean isRelation = false; // 是否為功列關係
	public boolean isVip=false;//是否為VIP使用者
	/**
	 * These three strings start empty rather than null, while the other string fields and replys
	 * stay null until a caller assigns them.
	 */
	public String user_no= "";
	public String distance = "";
	public String slice_msg = "";
	public ArrayList<replyData> replys;

}
