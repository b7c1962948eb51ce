package backend;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The settings pages: notification settings, who may send messages, password change, account
 * deletion, the FAQ, the service centre (the members' questions and the staff's replies) and
 * mobile number verification. Other areas read messagePrivacy(no) and notificationType(no).
 */
public final class SettingsArea implements Backend.Area {
	/** The salt the app's password-change token is made with (ChangeLoginPassword: token = MD5(o_pwd + pwd + salt)). */
	static final String PWD_TOKEN_SALT = "TOKEN_SALT_PLACEHOLDER";
	private static final String[][] FAQ = {
		{ "Account", "How do I change my password?", "Open Settings and choose the password row; you log in again with the new one.",
			"How do I delete my account?", "Open Settings, choose account deletion, type the code shown and tell us why." },
		{ "Messages", "Who can send me messages?", "Everyone by default; VIP members can allow only friends or nobody, and set an age range.",
			"How do I send a greeting to many people?", "Use the greeting button on the nearby page; women have free greetings each day." },
	};
	/** dial code, country code, flag, name: the numbers the verification texts reach */
	private static final String[][] DIAL = { { "886", "TW", "\uD83C\uDDF9\uD83C\uDDFC", "Taiwan" }, { "852", "HK", "\uD83C\uDDED\uD83C\uDDF0", "Hong Kong" },
		{ "60", "MY", "\uD83C\uDDF2\uD83C\uDDFE", "Malaysia" }, { "81", "JP", "\uD83C\uDDEF\uD83C\uDDF5", "Japan" } };

	private Backend b;
	private final SecureRandom random = new SecureRandom();
	/** member no -> {notification_type, notifications, no_bother} and {no_bother_from, no_bother_to} */
	private final Map<Integer, int[]> notify = new HashMap<Integer, int[]>();
	private final Map<Integer, String[]> quiet = new HashMap<Integer, String[]>();
	/** member no -> {user_show_msg (0 nobody, 1 all, 2 friends), agef, aget} */
	private final Map<Integer, int[]> privacy = new HashMap<Integer, int[]>();
	/** member no -> the code a deletion must repeat */
	private final Map<Integer, Integer> deletionCodes = new HashMap<Integer, Integer>();
	private final Set<Integer> deleted = new HashSet<Integer>();
	/** the reasons given for each deletion: {no, r, o} */
	public final List<Object[]> deletions = new ArrayList<Object[]>();
	/** the service centre: each question {no, sc_no, sc_contents, sc_dt, reply_contents, admin_dt}, in order */
	private final List<Map<String, Object>> questions = new ArrayList<Map<String, Object>>();
	/** the verification texts sent, each {number, code}, in order */
	public final List<String[]> texts = new ArrayList<String[]>();
	/** auth_code_id -> {member no, number, code} */
	private final Map<String, String[]> pendingCodes = new HashMap<String, String[]>();
	/** member no -> verified number */
	private final Map<Integer, String> phones = new HashMap<Integer, String>();

	@Override
	public void register(Backend b) {
		this.b = b;
		b.on("/gt/me/index.php", "setting", this::setting);
		b.on("/user/app_user_mod_status.php", this::messagePrivacy);
		b.on("/api/apps/user/app_user_mod_status.php", this::messagePrivacy);
		b.on("/user/app_user_mod_pwd.php", this::password);
		b.on("/user/app_user_blockdata.php", this::deletion);
		b.on("/user/app_faq.php", this::faq);
		b.on("/user/app_user_sc.php", this::serviceCentre);
		b.on("/user/app_user_mobile.php", "get_local", this::dialCodes);
		b.on("/user/app_user_mobile.php", "get_code", this::sendCode);
		b.on("/user/app_user_mobile.php", "auth_code", this::checkCode);
	}

	// ---- notifications

	/** GET: the settings; POST: the fields sent replace them, charset becomes the member's language. */
	Object setting(Req r) {
		Account a = r.member();
		int[] n = notify.get(a.no);
		String[] q = quiet.get(a.no);
		if (n == null) {
			notify.put(a.no, n = new int[] { 7, 0, 0 });
			quiet.put(a.no, q = new String[] { "0000", "0900" });
		}
		if ("POST".equals(r.method)) {
			n[0] = r.getInt("notification_type", n[0]) & 7;
			n[1] = r.getInt("notifications", n[1]) & 31;
			n[2] = r.getInt("no_bother", n[2]) == 1 ? 1 : 0;
			for (int i = 0; i < 2; i++) {
				String hhmm = r.get(i == 0 ? "no_bother_from" : "no_bother_to", "");
				if (hhmm.matches("([01]\\d|2[0-3])[0-5]\\d"))
					q[i] = hhmm;
			}
			a.lang = r.get("charset", a.lang);
		}
		return Json.obj("s", 1, "notification_type", n[0], "notifications", n[1], "no_bother", n[2], "no_bother_from", q[0],
				"no_bother_to", q[1], "charset", a.lang);
	}

	/** Member no's notification_type (a bit per switch of the settings page, 7 all on), which login hands the app as "act". */
	public int notificationType(int no) {
		synchronized (b) {
			int[] n = notify.get(no);
			return n == null ? 7 : n[0];
		}
	}

	// ---- who may send messages

	/**
	 * t=get: the setting with the member's VIP level; t=set: user_show_msg, agef, aget (0,0 for any
	 * age), which only VIP members may narrow; t=forceMsg: messages from all again (the interest
	 * cards' like limit asks it), with the like limit gone.
	 */
	Object messagePrivacy(Req r) {
		Account a = r.member();
		int[] p = privacy.get(a.no);
		if (p == null)
			privacy.put(a.no, p = new int[] { 1, 0, 0 });
		if ("set".equals(r.get("t"))) {
			int show = r.getInt("user_show_msg", -1), from = r.getInt("agef", 0), to = r.getInt("aget", 0);
			if (show < 0 || show > 2 || !(from == 0 && to == 0 || 18 <= from && from <= to && to <= 99))
				return Json.obj("s", -1, "sysDesc", "The setting is not valid");
			if (show != 1 && a.vip != 1)
				return Json.obj("s", -2, "sysDesc", "Only VIP members can limit who sends them messages");
			p[0] = show;
			p[1] = from;
			p[2] = to;
			return Json.obj("s", 1);
		}
		if ("forceMsg".equals(r.get("t"))) {
			privacy.put(a.no, new int[] { 1, 0, 0 });
			return Json.obj("s", 1, "limit_status", b.area(InterestArea.class).limitStatus(a));
		}
		return Json.obj("s", 1, "data", Json.obj("user_show_msg", p[0], "vip_level", a.vip, "lock", 0, "lock_dt", "", "agef", p[1], "aget", p[2]));
	}

	/** {user_show_msg (0 nobody, 1 all, 2 friends), agef, aget} of member no. */
	public int[] messagePrivacy(int no) {
		synchronized (b) {
			int[] p = privacy.get(no);
			return p == null ? new int[] { 1, 0, 0 } : p.clone();
		}
	}

	// ---- password

	/** o_pwd (the current password), pwd (4 to 16 characters) and token: s 1 once changed, -1 wrong password, -2 bad new one, -3 bad token. */
	Object password(Req r) throws Exception {
		Account a = r.member();
		String old = r.get("o_pwd", ""), pwd = r.get("pwd", "");
		if (!AccountArea.md5(old + pwd + PWD_TOKEN_SALT).equals(r.get("token")))
			return Json.obj("s", -3, "sysDesc", "The request is not valid");
		if (!old.equals(a.password))
			return Json.obj("s", -1, "sysDesc", "The current password is wrong");
		if (pwd.length() < 4 || pwd.length() > 16)
			return Json.obj("s", -2, "sysDesc", "A password has 4 to 16 characters");
		a.password = pwd;
		return Json.obj("s", 1);
	}

	// ---- account deletion

	/** t=apply: a code to repeat, the title and the reasons (ids are bits); t=block with code, r (the reasons) and o (id 1's text) deletes the account. */
	Object deletion(Req r) {
		Account a = r.member();
		if ("block".equals(r.get("t"))) {
			Integer code = deletionCodes.get(a.no);
			int why = r.getInt("r", 0);
			if (code == null || code != r.getInt("code", -1))
				return Json.obj("s", -1, "sysDesc", "The code is wrong");
			if (why <= 0 || (why & 1) == 1 && r.get("o", "").trim().length() == 0)
				return Json.obj("s", -2, "sysDesc", "Please tell us why you leave");
			deletionCodes.remove(a.no);
			deleted.add(a.no);
			deletions.add(new Object[] { a.no, why, r.get("o", "") });
			b.closeSession(r);
			b.removeAccount(a.no);
			return Json.obj("s", 1);
		}
		int code = 1000 + random.nextInt(9000);
		deletionCodes.put(a.no, code);
		return Json.obj("s", 1, "code", code, "title", "Why are you leaving?", "reason", new Object[] {
			Json.obj("id", 2, "txt", "I met someone"), Json.obj("id", 4, "txt", "I get too many messages"),
			Json.obj("id", 8, "txt", "I don't find people I like"), Json.obj("id", 1, "txt", "Something else") });
	}

	/** Whether member no deleted the account (Backend no longer knows it, so no one logs in with it). */
	public boolean isDeleted(int no) {
		synchronized (b) {
			return deleted.contains(no);
		}
	}

	// ---- FAQ and service centre

	Object faq(Req r) {
		List<Object> data = new ArrayList<Object>();
		for (String[] f : FAQ) {
			List<Object> sub = new ArrayList<Object>();
			for (int i = 1; i + 1 < f.length; i += 2)
				sub.add(Json.obj("question", f[i], "answer", f[i + 1]));
			data.add(Json.obj("title", f[0], "sub_data", sub));
		}
		return Json.obj("s", 1, "data", data);
	}

	/** type=ins: a question (sc_contents, with mname, vn, os); type=sel: the member's questions and replies, latest first. */
	Object serviceCentre(Req r) {
		Account a = r.member();
		if ("ins".equals(r.get("type"))) {
			String text = r.get("sc_contents", "").trim();
			if (text.length() == 0)
				return Json.obj("s", -1, "sysDesc", "Please write your question");
			questions.add(Json.obj("no", a.no, "sc_no", questions.size() + 1, "sc_contents", text, "sc_dt", now(), "reply_contents", "",
					"admin_dt", "", "device", r.get("mname", "") + " " + r.get("vn", "") + " " + r.get("os", "")));
			return Json.obj("s", 1);
		}
		List<Object> d = new ArrayList<Object>();
		for (int i = questions.size() - 1; i >= 0; i--) {
			if (a.no == (Integer) questions.get(i).get("no"))
				d.add(questions.get(i));
		}
		return Json.obj("s", 1, "d", d);
	}

	/** The staff's reply to question scNo (the order it came in, from 1). */
	public void reply(int scNo, String text) {
		synchronized (b) {
			Map<String, Object> q = questions.get(scNo - 1);
			q.put("reply_contents", text);
			q.put("admin_dt", now());
		}
	}

	/** The questions sent so far, in order. */
	public List<Map<String, Object>> questions() {
		synchronized (b) {
			return new ArrayList<Map<String, Object>>(questions);
		}
	}

	// ---- mobile number verification

	Object dialCodes(Req r) {
		List<Object> d = new ArrayList<Object>();
		for (String[] c : DIAL)
			d.add(Json.obj("code", c[1], "emoji", c[2], "dialCode", c[0], "name", c[3]));
		return Json.obj("s", 1, "d", d);
	}

	/** prefix and mobile: texts a six-digit code to the number, unless another member verified it. */
	Object sendCode(Req r) {
		Account a = r.member();
		String prefix = r.get("prefix", ""), mobile = r.get("mobile", "").replaceAll("[\\s-]", "").replaceFirst("^0", "");
		String[] dial = null;
		for (String[] c : DIAL) {
			if (c[0].equals(prefix))
				dial = c;
		}
		if (dial == null || !mobile.matches("\\d{6,12}"))
			return Json.obj("s", -1, "sysDesc", "Please enter a valid mobile number");
		String number = "+" + prefix + mobile;
		for (Map.Entry<Integer, String> e : phones.entrySet()) {
			if (e.getValue().equals(number) && e.getKey() != a.no)
				return Json.obj("s", -2, "sysDesc", "Another member verified this number");
		}
		String code = String.valueOf(100000 + random.nextInt(900000)), id = b.token(4);
		pendingCodes.put(id, new String[] { String.valueOf(a.no), number, code });
		texts.add(new String[] { number, code });
		return Json.obj("s", 1, "number", number, "auth_code_id", id, "auth_uno", String.valueOf(a.no), "country_prefix", prefix,
				"country_code", dial[1]);
	}

	/** auth_code_id and auth_code: s 1, the number is the member's and the verification asked at login is done; -1 for a wrong code. */
	Object checkCode(Req r) {
		Account a = r.member();
		String[] p = pendingCodes.get(r.get("auth_code_id", ""));
		if (p == null || !p[0].equals(String.valueOf(a.no)) || !p[2].equals(r.get("auth_code", "").trim()))
			return Json.obj("s", -1, "sysDesc", "The code is wrong");
		pendingCodes.remove(r.get("auth_code_id"));
		phones.put(a.no, p[1]);
		a.mobileAuth = 0;
		return Json.obj("s", 1, "sysDesc", "Your number " + p[1] + " is verified");
	}

	/** The verified mobile number of member no, or null. */
	public String phone(int no) {
		synchronized (b) {
			return phones.get(no);
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
