/*
 * Plain holder of one member's listing data in public fields, with no behaviour. Age and the three
 * date fields start at -1, and img, mutterIds and dateId start at "", while the other strings
 * start null and the other ints start at 0.
 */
package com.galsarex.obj_class;

public class FriendInfo {

	public boolean FromCache = false; //是否為Cache的資料

	public String no; // 會員編
	public String data_id;
	public String nickname;
	public int age = -1;
	public String city;
	public String from;
	public String zodiac;
	public String img = "";
	public int vip;
	public int is_online;
	public String height;
	public String weight;
	public String gender;
	public String initial;
	public String wish;
	public String interest;
	public String distance;
	public String mutterMsg; //Mutter
	public String mutterIds = ""; //Mutter

	public int date_type = -1; // 約會類型
	public int date_time = -1; // 約會時間
	public int date_pay = -1;  // 約會付費

	public String dateId = ""; // 約會訊息id

	public int interested;
	public String dateText; // 約會內容
	public int visible;
	public String signature;
	public String blood;
	public String job;
	public String brief;

	public boolean isLike = false;
	public int show;
}
