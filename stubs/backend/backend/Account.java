package backend;

import java.util.Calendar;

/** One member, as registration and login know it. Areas keep their own data about a member keyed by no. */
public final class Account {
	public final int no;
	public String email;
	public String password;
	public String nickname;
	/** "M" or "F" */
	public String gender;
	/** yyyy/M/d as the app sends it */
	public String birth;
	/** a city id of Places */
	public String city;
	public String lang = "en";
	/** the path of the photo among the uploads, or "" */
	public String photo = "";
	public String device = "";
	public String pushToken = "";
	public String inviteCode = "";
	/** the chat listener's key, sent back at login */
	public final String ccuid;
	/** whether the member has read the privacy terms (the app asks once after login until then) */
	public boolean privacyAgreed;
	/** 1 for a VIP: nothing here takes payment, so only the VIP days that registration may award make one */
	public int vip;
	/** the last day (yyyy-MM-dd) of the VIP days awarded, or "" */
	public String vipDay = "";
	/** 1 when the nearby list shows this member blurred rows that open the store */
	public int nearbyBlock;
	/** whether the posts have muted this member (no likes or replies) */
	public boolean muted;
	/** 1 while the member is asked to verify a mobile number before greeting many (the app gates the broadcast on it); verifying one clears it */
	public int mobileAuth;
	public double lat, lng;
	public final long joined = System.currentTimeMillis();
	public long lastLogin;

	Account(int no, String ccuid) {
		this.no = no;
		this.ccuid = ccuid;
	}

	/** Whether the member uses the paid steps (chat, private photos, relations, hidden pairs) without paying: women and VIP members. */
	public boolean free() {
		return "F".equals(gender) || vip == 1;
	}

	/** Whole years since birth, or -1 when the birth date can't be read. */
	public int age() {
		return age(birth, Calendar.getInstance());
	}

	static int age(String birth, Calendar today) {
		try {
			String[] p = birth.trim().split("\\D+");
			int y = Integer.parseInt(p[0]), m = Integer.parseInt(p[1]), d = Integer.parseInt(p[2]);
			if (m < 1 || m > 12 || d < 1 || d > 31)
				return -1;
			int age = today.get(Calendar.YEAR) - y;
			int month = today.get(Calendar.MONTH) + 1;
			if (month < m || (month == m && today.get(Calendar.DAY_OF_MONTH) < d))
				age--;
			return age;
		} catch (Exception e) {
			return -1;
		}
	}
}
