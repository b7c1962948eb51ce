/*
 * Serializable holder for one dating-list entry, with public fields assigned directly. Nearly all
 * are strings; only `vip` and `apply_can` are ints. `apply_can` defaults to 1 and
 * `interest_relation` to "1", and the rest are null until set.
 */
package com.galsarex.dating;

import java.io.Serializable;

public class RobbyListRes implements Serializable {

	public String show_date;
	public String no;
	public int vip;
	public String nickname;
	public String age;
	public String pay;
	public String distance;
	public String title;
	public String time;
	public String relation;
	public String apply_flag;
	public String can_post;
	public String budget;
	public String budget_type;
	public String is_online;
	public String has_online_post;
	public String msg;
	public String slice_msg;
	public String title2;
	public String img;
	public String img_big;
	public String msg_id;
	public String gender;
	public String area_c;
	public String type;
	public String userPic_b;

	public String userPic_c;
	public int apply_can = 1;
	public String people;
	public String interest_relation = "1";

}
