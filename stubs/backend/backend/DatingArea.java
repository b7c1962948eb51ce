package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Dates ("want to date"): the lobby and its filters, one date, posting and ending dates, applying
 * and the applicants, with the points they cost a man: a man posts one date a day free and pays for
 * more, and pays to apply. Women post and apply free. The points are the shop's, which grants
 * none.
 */
public final class DatingArea implements Backend.Area {
	/** What a man pays to post another date within a day of his last, and to apply to one. */
	static final int POST_COST = 30, APPLY_COST = 30;
	static final long DAY = 24 * 60 * 60 * 1000L;

	/** One posted date. */
	public static final class Dating {
		public final int id, owner;
		public final long posted = System.currentTimeMillis();
		public String country, city, budgetType, content;
		public int type, time, pay, budget;
		public boolean noticeInterest, open = true;
		/** applicant no -> when they applied, in order */
		public final Map<Integer, Long> applicants = new LinkedHashMap<Integer, Long>();

		Dating(int id, int owner) {
			this.id = id;
			this.owner = owner;
		}
	}

	private Backend b;
	private int nextId = 1;
	/** every date, in the order posted */
	public final List<Dating> dates = new ArrayList<Dating>();

	@Override
	public void register(Backend b) {
		this.b = b;
		b.on("/want_to_date/get_msg_all.php", this::lobby);
		b.on("/want_to_date/get_msg_one.php", this::one);
		b.on("/want_to_date/init_date.php", this::costs);
		b.on("/want_to_date/add_date.php", this::post);
		b.on("/want_to_date/get_my_all.php", this::mine);
		b.on("/want_to_date/get_apply_all.php", this::applicants);
		b.on("/want_to_date/add_apply.php", this::apply);
		b.on("/want_to_date/del_date.php", this::end);
		b.on("/want_to_date/open_msg_relation.php", this::openRelation);
		b.on("/want_to_date/open_each_relation.php", this::openRelation);
		b.on("/gt/location/index.php", "bigZone", r -> b.area(AccountArea.class).places(r));
		b.on("/gt/location/bigzone_with_all.php", this::countries);
	}

	/** The countries, after an "all" entry. */
	@SuppressWarnings("unchecked")
	Object countries(Req r) {
		Map<String, Object> m = (Map<String, Object>) b.area(AccountArea.class).places(r);
		((List<Object>) m.get("d")).add(0, Json.obj("all", "All"));
		return m;
	}

	/** A member's points, as the shop keeps them. */
	int points(Account a) {
		return b.area(ShopArea.class).points(a);
	}

	int postCost(Account a) {
		if ("F".equals(a.gender))
			return 0;
		for (Dating d : dates) {
			if (d.owner == a.no && d.posted > System.currentTimeMillis() - DAY)
				return POST_COST;
		}
		return 0;
	}

	/** can_post "0" while the member may not post, as post refuses them, with can_post_ts the second a day after their last date; else "1". */
	Map<String, Object> canPost(Account a) {
		if (points(a) >= postCost(a))
			return Json.obj("can_post", "1", "can_post_ts", "0");
		long last = 0;
		for (Dating d : dates) {
			if (d.owner == a.no)
				last = Math.max(last, d.posted);
		}
		return Json.obj("can_post", "0", "can_post_ts", String.valueOf((last + DAY) / 1000));
	}

	static int applyCost(Account a) {
		return "F".equals(a.gender) ? 0 : APPLY_COST;
	}

	/** "1" when the viewer may reach the poster (a woman, a VIP or the poster); a man's relation is opened only by paying. */
	static String relation(Account viewer, Dating d) {
		return viewer != null && (viewer.free() || viewer.no == d.owner) ? "1" : "0";
	}

	/** Date id, or null (also when its poster is no longer a member). */
	public Dating dating(int id) {
		for (Dating d : dates) {
			if (d.id == id && b.account(d.owner) != null)
				return d;
		}
		return null;
	}

	/**
	 * The open dates of members of sex s (M/F) where neither side blocks the other, filtered by the
	 * poster's age (af..at), place (country/city, or the interest region c/a), type ty, time ti and
	 * pay pa; sort "" puts posters who are online first, "t" the newest first, "p" the most applied
	 * first. Pages of pd rows from "from", with nxtUri for the next one ("" at the end).
	 */
	Object lobby(Req r) {
		Account viewer = r.user();
		List<Dating> found = new ArrayList<Dating>();
		PeopleArea people = b.area(PeopleArea.class);
		for (Dating d : dates) {
			Account p = b.account(d.owner);
			if (p == null)
				continue;
			int age = p.age();
			boolean blocked = viewer != null && (people.blocks(viewer.no, p.no) || people.blocks(p.no, viewer.no));
			if (d.open && !blocked && (r.get("s") == null || r.get("s").equals(p.gender))
					&& age >= r.getInt("af", 0) && age <= r.getInt("at", 999)
					&& inPlace(d, r.get("country")) && inPlace(d, r.get("city")) && inPlace(d, r.get("c")) && inPlace(d, r.get("a"))
					&& r.getInt("ty", d.type) == d.type && r.getInt("ti", d.time) == d.time && r.getInt("pa", d.pay) == d.pay)
				found.add(d);
		}
		Collections.reverse(found);
		final String sort = r.get("sort", "");
		Collections.sort(found, new Comparator<Dating>() {
			public int compare(Dating x, Dating y) {
				if (sort.equals("p"))
					return y.applicants.size() - x.applicants.size();
				if (sort.equals("t"))
					return 0;
				return Boolean.compare(b.loggedIn(b.account(y.owner)), b.loggedIn(b.account(x.owner)));
			}
		});
		int from = Math.max(0, r.getInt("from", 0)), pd = Math.max(1, r.getInt("pd", 50));
		List<Object> rows = new ArrayList<Object>();
		for (Dating d : Req.slice(found, from, pd))
			rows.add(row(d, viewer, r));
		String next = from + pd < found.size() ? r.next("from", from + pd) : "";
		Map<String, Object> m = Json.obj("s", 1, "nxtUri", next, "data", rows);
		m.putAll(viewer == null ? Json.obj("can_post", "1", "can_post_ts", "0") : canPost(viewer));
		return m;
	}

	/** Whether the date lies in the place (a country or a city); none, "all" or "0" is everywhere. */
	static boolean inPlace(Dating d, String place) {
		return place == null || place.length() == 0 || place.equals("all") || place.equals("0")
				|| place.equals(d.city) || place.equals(d.country);
	}

	/** mid: the date as the viewer sees it, or s -1. */
	Object one(Req r) {
		Dating d = dating(r.getInt("mid", 0));
		if (d == null)
			return Json.obj("s", -1, "sysDesc", "This date does not exist");
		return Json.obj("s", 1, "data", row(d, r.user(), r));
	}

	/** The member's points, what posting costs them, and (data) what applying to uno's date costs them. */
	Object costs(Req r) {
		Account me = r.member();
		return Json.obj("s", 1, "likes", points(me), "post_cost", postCost(me), "data", Json.obj("apply_cost", applyCost(me)));
	}

	/**
	 * country, city (the member's own place when absent or "all"), type 1-12, time 1-4, pay 1-3,
	 * budget_type, budget (a man picks 1-5; women give none), notice_interest, content. The new date
	 * ends the member's open one. s 0 when a man has too few points.
	 */
	Object post(Req r) {
		Account me = r.member();
		int type = r.getInt("type", 0), time = r.getInt("time", 0), pay = r.getInt("pay", 0), budget = r.getInt("budget", 0);
		String why = null;
		if (r.get("content", "").trim().length() == 0)
			why = "Please write something about the date";
		else if (type < 1 || type > 12 || time < 1 || time > 4 || pay < 1 || pay > 3)
			why = "Please choose the kind, the time and who pays";
		else if (!"F".equals(me.gender) && (budget < 1 || budget > 5))
			why = "Please choose a budget";
		if (why != null)
			return Json.obj("s", -1, "sysDesc", why);
		if (points(me) < postCost(me))
			return Json.obj("s", 0, "sysDesc", "You need " + postCost(me) + " points to post another date today");
		Dating d = add(me, r.get("city", ""), type, time, pay, budget, r.get("budget_type", ""), r.get("content"));
		d.noticeInterest = "1".equals(r.get("notice_interest"));
		if (d.noticeInterest) { // news for the "meet" dates badge of those who said yes to the poster
			for (Account a : b.accounts()) {
				if (b.area(InterestArea.class).liked(a.no, me.no))
					b.area(ShellArea.class).bump(a.no, "DAT_NEW");
			}
		}
		return Json.obj("s", 1, "msg_id", String.valueOf(d.id));
	}

	/** Posts the member's date in the city (in their own city when that is no place), ending their open one. */
	public Dating add(Account me, String city, int type, int time, int pay, int budget, String budgetType, String content) {
		for (Dating old : dates) {
			if (old.owner == me.no)
				old.open = false;
		}
		Dating d = new Dating(nextId++, me.no);
		d.city = Places.exists(city) ? city : me.city;
		d.country = Places.country(d.city);
		d.type = type;
		d.time = time;
		d.pay = pay;
		d.budget = "F".equals(me.gender) ? 0 : budget;
		d.budgetType = budgetType;
		d.content = content;
		dates.add(d);
		return d;
	}

	/** The member's dates, newest first. */
	Object mine(Req r) {
		Account me = r.member();
		List<Object> rows = new ArrayList<Object>();
		for (int i = dates.size() - 1; i >= 0; i--) {
			Dating d = dates.get(i);
			if (d.owner == me.no) {
				Map<String, Object> m = row(d, me, r);
				m.put("can_del", d.open ? "1" : "0");
				rows.add(m);
			}
		}
		Map<String, Object> m = Json.obj("s", 1, "data", rows);
		m.putAll(canPost(me));
		return m;
	}

	/** mid (one of the member's dates), pd: its applicants, the latest first. */
	Object applicants(Req r) {
		Account me = r.member();
		Dating d = dating(r.getInt("mid", 0));
		if (d == null || d.owner != me.no)
			return Json.obj("s", -1, "sysDesc", "This is not your date");
		List<Object> rows = new ArrayList<Object>();
		List<Integer> nos = new ArrayList<Integer>(d.applicants.keySet());
		Collections.reverse(nos);
		nos.removeIf(no -> b.account(no) == null);
		for (int no : Req.slice(nos, 0, Math.max(1, r.getInt("pd", 200)))) {
			Account a = b.account(no);
			rows.add(Json.obj("no", String.valueOf(a.no), "nickname", a.nickname, "age", String.valueOf(a.age()), "gender", a.gender,
					"title", Places.name(a.city) + "," + a.age(), "img", b.area(PeopleArea.class).photoUrl(r, a), "show_date", when(d.applicants.get(no))));
		}
		return Json.obj("s", 1, "data", rows);
	}

	/**
	 * mid: the member applies to an open date of someone else, which is news for the poster's "my
	 * dates" badge; a man needs the relation and the points.
	 */
	Object apply(Req r) {
		Account me = r.member();
		Dating d = dating(r.getInt("mid", 0));
		if (d == null || !d.open || d.owner == me.no)
			return Json.obj("s", -1, "sysDesc", "You cannot apply to this date");
		if (!d.applicants.containsKey(me.no)) {
			if ("0".equals(relation(me, d)))
				return Json.obj("s", -2, "sysDesc", "Open the way to this member first");
			if (points(me) < applyCost(me))
				return Json.obj("s", 0, "sysDesc", "You need " + applyCost(me) + " points to apply");
			d.applicants.put(me.no, System.currentTimeMillis());
			b.area(ShellArea.class).bump(d.owner, "DAT_MIN");
		}
		return Json.obj("s", 1);
	}

	/** mid: the member ends one of their dates. */
	Object end(Req r) {
		Account me = r.member();
		Dating d = dating(r.getInt("mid", 0));
		if (d == null || d.owner != me.no)
			return Json.obj("s", -1, "sysDesc", "This is not your date");
		d.open = false;
		return Json.obj("s", 1);
	}

	/** Opening the way to a poster is paid with points (p_type 1) or crystals (2), which nothing here grants. */
	Object openRelation(Req r) {
		return Json.obj("s", 0, "sysDesc", b.area(ShopArea.class).unpaid(r.member(), r.getInt("p_type", 1) == 2 ? "crystal" : "ipoint"));
	}

	/** One date as the lobby and the date page read it. */
	Map<String, Object> row(Dating d, Account viewer, Req r) {
		Account p = b.account(d.owner);
		String msg = d.content, img = b.area(PeopleArea.class).photoUrl(r, p);
		return Json.obj("msg_id", String.valueOf(d.id), "no", String.valueOf(p.no), "vip", p.vip, "nickname", p.nickname,
				"gender", p.gender, "age", String.valueOf(p.age()), "img", img, "img_big", img,
				"title", Places.name(p.city) + "," + p.age(), "type", String.valueOf(d.type), "time", String.valueOf(d.time),
				"pay", String.valueOf(d.pay), "budget", String.valueOf(d.budget), "budget_type", d.budgetType, "msg", msg,
				"slice_msg", msg.length() > 20 ? msg.substring(0, 20) : msg, "people", String.valueOf(d.applicants.size()),
				"show_date", when(d.posted), "area_c", Places.name(d.city), "distance", PeopleArea.distance(viewer, p),
				"is_online", b.loggedIn(p) ? "1" : "0", "apply_flag", viewer != null && d.applicants.containsKey(viewer.no) ? "1" : "0",
				"relation", relation(viewer, d), "apply_can", d.open && (viewer == null || viewer.no != d.owner) ? 1 : 0);
	}

	static String when(long ms) {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(ms));
	}
}
