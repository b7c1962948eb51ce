/*
 * Plain holder of twelve public String fields and no methods; nulls and parsing are left to its
 * users.
 */
package com.galsarex.dating;

public class DatingV2_AddMyDateRes {
	public String Time;
	public String Msg;
	public String title;
	public String chose;
	public String no;
	public String nickname;
	public String age;
	public String img;
	public String show_date;
	public String userPic_c;
	public String sliceMsg;
	public String gender;

}
