/*
 * Serializable chat user profile; its strings start empty rather than null, and its numbers start
 * at 0.
 */
package com.galsarex.imv2;

import java.io.Serializable;

public class IMV2_UserInfo implements Serializable {
	public String user_no = "";
	public String user_sex = "";
	public String user_nickname = "";
	public int vip_level;
	public int user_age;
	public String user_job = "";
	public String address = "";
	public String photo = "";
	public int isOpen;
	public int block_data;
}
