package backend;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Accounts: registration with its e-mail check, login, logout, forgotten password, privacy consent and the place picker. */
public final class AccountArea implements Backend.Area {
	/** The salt the app's registration token is made with (Ed_Reg: token = MD5(ts + salt)). */
	static final String REG_TOKEN_SALT = "YOUR_REG_TOKEN_SALT";
	private static final Pattern EMAIL = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE);

	private Backend b;
	/** the addresses a password-reset mail went to, in order */
	public final List<String> resetMails = new ArrayList<String>();

	@Override
	public void register(Backend b) {
		this.b = b;
		b.on("/user/app_user_login.php", this::login);
		b.on("/user/app_user_login_360xg.php", this::login);
		b.on("/user/app_userid_check.php", this::checkId);
		b.on("/user/app_user_reg.php", this::registration);
		b.on("/user/app_user_forget_pw.php", this::forgotPassword);
		b.on("/user/app_user_logout.php", this::logout);
		b.on("/user/app_user_authorize.php", this::authorize);
		b.on("/gt/location/index.php", "big3", this::places);
	}

	/** uId and token (the password): the member's data (IPartUserInfo) and a new session, or s -3 with the reason. */
	Object login(Req r) {
		Account a = b.byEmail(r.get("uId"));
		if (a == null || !a.password.equals(r.get("token")))
			return Json.obj("s", -3, "sysType", "login", "sysDesc", "The e-mail or the password is wrong");
		a.device = r.get("mId", a.device);
		a.pushToken = r.get("push_token", a.pushToken);
		a.lang = r.get("lang", a.lang);
		double x = r.getDouble("x", 0), y = r.getDouble("y", 0);
		if (x != 0 || y != 0) {
			a.lat = x;
			a.lng = y;
		}
		a.lastLogin = System.currentTimeMillis();
		b.openSession(r, a);
		Map<String, Object> m = Json.obj("s", 1, "no", String.valueOf(a.no), "nickname", a.nickname, "img", r.url(a.photo),
				"gender", a.gender, "user_email", a.email, "user_country", Places.country(a.city),
				"PayCountryZone", Places.payZone(a.city), "CCUID", a.ccuid, "vip", a.vip, "ic", 0,
				"privacy", a.privacyAgreed ? -1 : 0, "IPCountryZone", 1, "actopen", 0,
				"act", b.area(SettingsArea.class).notificationType(a.no), "mobile_auth", a.mobileAuth,
				"nearby_block", a.nearbyBlock, "mobile_charset", a.lang);
		try {
			m.put("user_bigzone", Integer.parseInt(Places.country(a.city)));
		} catch (NumberFormatException e) {
			m.put("user_bigzone", 0);
		}
		return m;
	}

	/** uId: s 1 when it is an e-mail no member uses yet. */
	Object checkId(Req r) {
		String id = r.get("uId", "").trim();
		if (!EMAIL.matcher(id).matches())
			return Json.obj("s", -1, "sysDesc", "Please enter a valid e-mail address");
		if (b.byEmail(id) != null)
			return Json.obj("s", -2, "sysDesc", "This e-mail is already registered");
		return Json.obj("s", 1);
	}

	/** The new member's form; s 1 with the VIP days the backend awards (none unless set), -3 for a taken e-mail, -1 otherwise. */
	Object registration(Req r) throws Exception {
		String id = r.get("uId", "").trim();
		String why = null;
		if (!md5(r.get("ts", "") + REG_TOKEN_SALT).equals(r.get("token")))
			why = "The request is out of date, please try again";
		else if (!EMAIL.matcher(id).matches())
			why = "Please enter a valid e-mail address";
		else if (b.byEmail(id) != null)
			return Json.obj("s", -3, "sysDesc", "This e-mail is already registered");
		else if (r.get("pwd", "").length() < 4 || !r.get("pwd").equals(r.get("pwdc")))
			why = "The passwords differ or are too short";
		else if (r.get("nick", "").trim().length() == 0)
			why = "Please enter a nickname";
		else if (!"M".equals(r.get("gender")) && !"F".equals(r.get("gender")))
			why = "Please choose a gender";
		else if (Account.age(r.get("birth", ""), java.util.Calendar.getInstance()) < 18)
			why = "Members must be 18 or older";
		else if (!Places.exists(r.get("city", "")))
			why = "Please choose your city";
		if (why != null)
			return Json.obj("s", -1, "sysType", "reg", "sysDesc", why);
		Account a = b.addAccount(id);
		a.password = r.get("pwd");
		a.nickname = r.get("nick").trim();
		a.gender = r.get("gender");
		a.birth = r.get("birth");
		a.city = r.get("city");
		a.lang = r.get("lang", a.lang);
		a.device = r.get("regIMEI", "");
		a.inviteCode = r.get("invitecode", "");
		String photo = r.get("user_photo", "");
		if (b.upload(photo) != null)
			a.photo = photo;
		if (b.vipDays > 0) {
			a.vip = 1;
			a.vipDay = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(System.currentTimeMillis() + b.vipDays * 86400000L));
			return Json.obj("s", 1, "no", a.no, "vipDesc", b.vipDesc, "vipDays", b.vipDays);
		}
		return Json.obj("s", 1, "no", a.no, "vipDesc", "", "vipDays", 0);
	}

	/** uId: s 1 with mail_msg once the reset mail is out, -1 with sysDesc for an unknown e-mail. */
	Object forgotPassword(Req r) {
		Account a = b.byEmail(r.get("uId"));
		if (a == null)
			return Json.obj("s", -1, "sysDesc", "No member uses this e-mail");
		resetMails.add(a.email);
		return Json.obj("s", 1, "mail_msg", "A mail to reset your password has been sent to " + a.email);
	}

	Object logout(Req r) {
		Account a = r.user();
		if (a != null && a.pushToken.equals(r.get("pt")))
			a.pushToken = "";
		b.closeSession(r);
		return Json.obj("s", 1);
	}

	/** t=auth: the member has read the privacy terms. */
	Object authorize(Req r) {
		Account a = r.member();
		if ("auth".equals(r.get("t")))
			a.privacyAgreed = true;
		return Json.obj("s", 1);
	}

	/** f empty: the countries; f=country: its cities; f=country,city: the city's zones; each as {id: name} in d. */
	Object places(Req r) {
		String[] f = r.get("f", "").split(",");
		String parent = f[f.length - 1].trim();
		List<Object> d = new ArrayList<Object>();
		if (parent.length() == 0 || Places.exists(parent)) {
			for (String[] p : Places.children(parent))
				d.add(Json.obj(p[0], p[1]));
		}
		return Json.obj("s", 1, "d", d);
	}

	static String md5(String s) throws Exception {
		byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
		return String.format("%032x", new BigInteger(1, d));
	}
}
