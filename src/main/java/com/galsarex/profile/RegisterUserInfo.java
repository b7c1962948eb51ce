/*
 * Mutable holder for the fields of a user registration, filled and read through public fields.
 */
package com.galsarex.profile;

public class RegisterUserInfo {
	
	public String uid, m_fid, secret, email, y_nonce, y_uId, bloodType, 
			job, job_c, race = "", race_c = "", h_country = "", h_country_c = "", h_city = "", h_zone = "",
			h_city_c = "", h_zone_c = "", sex, nickname, height, weight, birthday, addr, country, city, zone, birth,
			birth_c, password, image_path, hobby, relationship, brief;
	
	public String inviteCode ="",inviteToken = "";
	
	public double lat =0, lng =0;
	
	/**
	 * After construction, `race`, `race_c`, the `h_*` fields and both invite fields are empty
	 * strings, `lat` and `lng` are 0, and every other string is null.
	 */
	public RegisterUserInfo() {
		uid = null;
		m_fid = null;
		secret = null;
		email = null;
		y_nonce = null;
		y_uId = null;
		bloodType = null;
		job = null;
		job_c = null;
		race = "";
		race_c = "";
		h_country = "";
		h_country_c = "";
		h_city = "";
		h_zone = "";
		h_city_c = "";
		h_zone_c = "";
		sex = null;
		nickname = null;
		height = null;
		weight = null;
		birthday = null;
		addr = null;
		country = null;
		city = null;
		zone = null;
		birth = null;
		birth_c = null;
		password = null;
		image_path = null;
		hobby = null;
		relationship = null;
		brief = null;
	}
}
