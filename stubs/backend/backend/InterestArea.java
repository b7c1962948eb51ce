package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Interest ("meet"): the cards of other members by the viewer's filter, each member's yes or no to
 * another, who liked me, the mutual pairs and their opening. A man who is not VIP sees a mutual
 * partner hidden until he opens the pair, which is paid, and nothing here is paid. Other areas read
 * likes through liked(from, to), likesSince(a, ts) (the unread TOTAL_INT) and eachs(r, a) (the
 * hidden pairs the greeting schedule shows a man).
 */
public final class InterestArea implements Backend.Area {
	/** What opening a hidden mutual pair costs, in points. */
	static final int OPEN_COST = 20;
	/** Yes answers in a row that make a like streak the app reports (type=violation). */
	static final int STREAK_LIMIT = 10;

	/** One member's answer to another; its id is the data_id the lists give the pair. */
	public static final class Answer {
		public final int id, from, to;
		public boolean yes;
		public long ts = System.currentTimeMillis();

		Answer(int id, int from, int to, boolean yes) {
			this.id = id;
			this.from = from;
			this.to = to;
			this.yes = yes;
		}
	}

	private Backend b;
	private int nextId = 1;
	/** from -> to -> the answer, in the order given */
	private final Map<Integer, Map<Integer, Answer>> answers = new HashMap<Integer, Map<Integer, Answer>>();
	/** the members whose like streaks the app reported */
	public final List<Integer> streaks = new ArrayList<Integer>();

	@Override
	public void register(Backend b) {
		this.b = b;
		b.on("/gt/interest/index.php", "interestPublic", r -> cards(r, r.member()));
		b.on("/public/interest/index.php", "interestPublic", r -> cards(r, null));
		b.on("/gt/interest/index.php", "interestYes", r -> answer(r, true));
		b.on("/gt/interest/index.php", "interestNo", r -> answer(r, false));
		b.on("/gt/interest/index.php", "violation", this::streak);
		b.on("/gt/interest/index.php", "mixture", r -> list(r, true, true));
		b.on("/gt/interest/index.php", "interestMe", r -> list(r, true, false));
		b.on("/gt/interest/index.php", "interestMutual", r -> list(r, false, true));
		b.on("/gt/interest/index.php", "interestMutualDel", this::unpair);
		b.on("/gt/interest/index.php", "interestOpenCheck", this::openCheck);
		b.on("/gt/interest/index.php", "interestOpen", this::open);
	}

	// ---- for other areas

	public synchronized Answer answer(int from, int to) {
		Map<Integer, Answer> m = answers.get(from);
		return m == null ? null : m.get(to);
	}

	public boolean liked(int from, int to) {
		Answer a = answer(from, to);
		return a != null && a.yes;
	}

	/** How many members (still members) said yes to a since ts (ms). */
	public int likesSince(Account a, long ts) {
		synchronized (b) { // the Backend's lock before this area's, in the order the calls take them
			return countLikes(a, ts);
		}
	}

	private synchronized int countLikes(Account a, long ts) {
		int n = 0;
		for (Map<Integer, Answer> m : answers.values()) {
			Answer x = m.get(a.no);
			if (x != null && x.yes && x.ts > ts && b.account(x.from) != null)
				n++;
		}
		return n;
	}

	/** The mutual pairs hidden from a, newest first, as the greeting schedule's "eachs". */
	public List<Object> eachs(Req r, Account a) {
		List<Object> l = new ArrayList<Object>();
		for (Answer in : a.free() ? new ArrayList<Answer>() : pairs(a, false, true))
			l.add(row(r, a, in));
		return l;
	}

	// ---- the calls

	/**
	 * gender (F/M), age_s/age_e, country and city ("" or "all" everywhere); size cards after the
	 * member number "after" (page 0 from the start), members the viewer answered or who block or are
	 * blocked by the viewer left out. filter echoes the place, limit_status the like limit.
	 */
	Object cards(Req r, Account me) {
		PeopleArea people = b.area(PeopleArea.class);
		String gender = r.get("gender"), country = r.get("country", ""), city = r.get("city", "");
		int ageS = r.getInt("age_s", 0), ageE = r.getInt("age_e", 0), after = r.getInt("after", 0);
		int size = Math.max(1, r.getInt("size", 30));
		List<Object> d = new ArrayList<Object>();
		int last = 0;
		boolean more = false;
		for (Account a : b.accounts()) {
			if (a.no <= after || a.gender == null || (me != null && (a.no == me.no || answer(me.no, a.no) != null
					|| people.blocks(me.no, a.no) || people.blocks(a.no, me.no))))
				continue;
			if ((gender != null && !gender.equals(a.gender)) || (ageS > 0 && a.age() < ageS) || (ageE > 0 && a.age() > ageE)
					|| !within(a.city, country) || !within(a.city, city))
				continue;
			if (d.size() == size) {
				more = true;
				break;
			}
			d.add(details(r, me, a));
			last = a.no;
		}
		return Json.obj("s", 1, "filter", Json.obj("l1", level(country), "l2", level(city)), "limit_status",
				me == null ? 0 : limitStatus(me), "nxtUri", more ? r.next("after", last) : "", "d", d);
	}

	/** target_no: the member's yes or no to another, which replaces an earlier answer; each 1 when both said yes. */
	synchronized Object answer(Req r, boolean yes) {
		Account me = r.member(), to = b.account(r.getInt("target_no", 0));
		if (to == null || to.no == me.no)
			return Json.obj("s", -1, "sysDesc", "No such member");
		answer(me, to, yes);
		return Json.obj("s", 1, "each", yes && liked(to.no, me.no) ? 1 : 0);
	}

	/** from's yes or no to another member, which replaces an earlier answer. */
	public synchronized void answer(Account from, Account to, boolean yes) {
		Map<Integer, Answer> mine = answers.get(from.no);
		if (mine == null)
			answers.put(from.no, mine = new LinkedHashMap<Integer, Answer>());
		Answer a = mine.get(to.no);
		if (a == null)
			mine.put(to.no, new Answer(nextId++, from.no, to.no, yes));
		else if (a.yes != yes) {
			a.yes = yes;
			a.ts = System.currentTimeMillis();
		}
	}

	/** A streak of yes answers the app reports; the server takes it and sets the streak limit. */
	synchronized Object streak(Req r) {
		streaks.add(r.member().no);
		return Json.obj("s", 1, "counts", STREAK_LIMIT);
	}

	/**
	 * The member's list, newest first, page by page (page, size): who said yes and waits for the
	 * member's answer (role "0"), and the mutual pairs (role "1").
	 */
	Object list(Req r, boolean likes, boolean mutual) {
		Account me = r.member();
		List<Answer> found = pairs(me, likes, mutual);
		int size = Math.max(1, r.getInt("size", 20)), page = Math.max(0, r.getInt("page", 0));
		List<Object> d = new ArrayList<Object>();
		for (Answer in : Req.slice(found, page * size, size))
			d.add(row(r, me, in));
		return Json.obj("s", 1, "nxtUri", (page + 1) * size < found.size() ? r.next("page", page + 1) : "", "d", d);
	}

	/** target_no (a data_id): the member ends a mutual pair by turning their yes into a no. */
	synchronized Object unpair(Req r) {
		Account me = r.member();
		Answer in = incoming(me, r.getInt("target_no", 0));
		if (in == null || !liked(me.no, in.from))
			return Json.obj("s", -1, "sysDesc", "No such pair");
		answer(me.no, in.from).yes = false;
		return Json.obj("s", 1);
	}

	/** target_no (a data_id): what opening the pair costs, for the member to confirm. */
	Object openCheck(Req r) {
		Account me = r.member();
		if (incoming(me, r.getInt("target_no", 0)) == null)
			return Json.obj("s", -1, "sysDesc", "No such pair");
		return Json.obj("s", 1, "d", "Opening this pair costs " + OPEN_COST + " points. Open it?");
	}

	/** target_no (a data_id): the partner's identity once the member may see it; opening a hidden one is paid, so it stays hidden. */
	Object open(Req r) {
		Account me = r.member();
		Answer in = incoming(me, r.getInt("target_no", 0));
		if (in == null)
			return Json.obj("s", -1, "sysDesc", "No such pair");
		if (!me.free())
			return Json.obj("s", -2, "sysDesc", "Not enough points");
		Account a = b.account(in.from);
		return Json.obj("s", 1, "d", Json.obj("user_no", String.valueOf(a.no), "pic", b.area(PeopleArea.class).photoUrl(r, a),
				"nickname", a.nickname));
	}

	// ---- helpers

	/** Who said yes to me, unanswered (likes) and answered yes (mutual), newest first. */
	synchronized List<Answer> pairs(Account me, boolean likes, boolean mutual) {
		List<Answer> l = new ArrayList<Answer>();
		for (Map<Integer, Answer> m : answers.values()) {
			Answer in = m.get(me.no), out = in == null ? null : answer(me.no, in.from);
			if (in != null && in.yes && b.account(in.from) != null && ((likes && out == null) || (mutual && out != null && out.yes)))
				l.add(in);
		}
		final Account viewer = me;
		Collections.sort(l, new Comparator<Answer>() {
			public int compare(Answer x, Answer y) {
				return Long.compare(since(viewer, y), since(viewer, x));
			}
		});
		return l;
	}

	/** When the pair last changed: the later of the two answers. */
	private long since(Account me, Answer in) {
		Answer out = answer(me.no, in.from);
		return out == null ? in.ts : Math.max(in.ts, out.ts);
	}

	/** One row of the lists; a mutual partner the member may not see shows only gender, age, place and wish. */
	private Map<String, Object> row(Req r, Account me, Answer in) {
		Account a = b.account(in.from);
		PeopleArea.Profile p = b.area(PeopleArea.class).profile(a);
		boolean mutual = liked(me.no, a.no), visible = !mutual || me.free(); // women and VIP members see their mutual partners
		StringBuilder wish = new StringBuilder();
		for (int i = 0; i < PeopleArea.WISHES.length; i++) {
			if ((p.wish & (1 << i)) != 0)
				wish.append(wish.length() > 0 ? ", " : "").append(PeopleArea.WISHES[i]);
		}
		Map<String, Object> m = details(r, me, a);
		m.putAll(Json.obj("data_id", String.valueOf(in.id), "from", Places.name(a.city), "wish", wish.toString(), "interest", "",
				"role", mutual ? "1" : "0", "timesticker", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(since(me, in))),
				"visible", visible ? 1 : 0, "online", m.get("is_online"), "appt_type", -1));
		if (!visible)
			m.putAll(Json.obj("no", "0", "nickname", "", "img", "", "signature", ""));
		return m;
	}

	/** A member as a card or a row shows one: the common fields with job, height, weight, blood and zodiac. */
	private Map<String, Object> details(Req r, Account me, Account a) {
		PeopleArea.Profile p = b.area(PeopleArea.class).profile(a);
		Map<String, Object> m = b.area(PeopleArea.class).member(r, me, a);
		m.putAll(Json.obj("job", p.job, "height", p.height, "weight", p.weight, "blood", p.blood, "zodiac", PeopleArea.sign(a.birth)));
		return m;
	}

	/** The yes to me that goes by this data_id. */
	private synchronized Answer incoming(Account me, int dataId) {
		for (Map<Integer, Answer> m : answers.values()) {
			Answer in = m.get(me.no);
			if (in != null && in.id == dataId && in.yes)
				return in;
		}
		return null;
	}

	/**
	 * The like limit: a yes would let the other write to the member, whose message setting
	 * (SettingsArea) takes messages from nobody (1), friends only (2) or an age range only (3); 0
	 * when it takes them from all.
	 */
	int limitStatus(Account me) {
		int[] p = b.area(SettingsArea.class).messagePrivacy(me.no);
		return p[0] == 0 ? 1 : p[0] == 2 ? 2 : p[1] != 0 || p[2] != 0 ? 3 : 0;
	}

	/** Whether a member of this place lies in area (a country or city id; "", "all" or "0" is everywhere). */
	static boolean within(String place, String area) {
		if (area.length() == 0 || area.equals("all") || area.equals("0") || area.equals(place) || area.equals(Places.country(place)))
			return true;
		for (String[] c : Places.children(area)) {
			if (c[0].equals(place))
				return true;
		}
		return false;
	}

	private static String level(String place) {
		return place.length() == 0 || place.equals("all") ? "0" : place;
	}
}
