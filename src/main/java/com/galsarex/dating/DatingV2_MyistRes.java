package com.galsarex.dating;

/**
 * One of the user's own dates from /want_to_date/get_my_all.php, filled by Gson. All fields hold
 * the raw strings as received; type, time and pay are indexes, can_del is "1" while the date can
 * still be ended.
 */
public class DatingV2_MyistRes {

	public String msg_id;
	public String type;
	public String type_str;
	public String time;
	public String pay;
	public String people;
	public String can_del;
	public String slice_msg;
	public String msg;
	public String show_date;
	public String area_c;
	public String budget;
	public String budget_type;
}
