package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

/**
 * People: each member's profile beyond the Account (photo slots, signature, brief and the editor's
 * pickers), locations and the nearby search, visitors, the friend and block lists, private photos,
 * reports and the greeting broadcast ("love bomb"). Other areas read a member's profile through
 * profile(a), photoUrl(r, a), member(r, me, a) (a list row), blocks(owner, other),
 * privateAllowed(owner, viewer), distanceKm(a, b), distance(me, a) and sign(birth); they record a look at a profile with visit(viewer, a) and an owner's consent to
 * the locked photos with grantPrivate(owner, viewer). ShellArea answers fetchStmt with
 * statements(r); the broadcast delivers its greetings as ChatArea messages.
 */
public final class PeopleArea implements Backend.Area {
	/** Where a stored photo is served (?p=its path): the app's photo URLs must hold "/images". */
	static final String PHOTO = "/images/photo";
	/** The placeholder the app knows an empty head slot by (uploadMyPhoto compares it); the app never shows it. */
	static final String SHADOW = "http://img.example/images/ifile/shadow";
	/** Visitors a member who is not VIP sees by name; older ones are hidden behind the paid check. */
	static final int FREE_VISITORS = 3;
	/** Free greeting broadcasts a day: women get one, men pay (and nothing here is paid). */
	static final int FREE_GREETINGS_F = 1;
	static final String[] FIGURES = { "Slim", "Average", "Athletic", "Curvy", "Large" };
	static final String[] MARRIAGES = { "Single", "Divorced", "Widowed", "Separated" };
	static final String[] WISHES = { "Friendship", "Chatting", "Dating", "Relationship", "Marriage" };
	/** race codes in the order of the app's race_val; code RACES[i] is shown as "Race i+1" */
	static final int[] RACES = { 32, 2, 16384, 4, 8, 256, 512, 1024, 1, 128, 16, 64, 2048, 4096 };
	static final String[] SIGNS = { "Capricorn", "Aquarius", "Pisces", "Aries", "Taurus", "Gemini", "Cancer", "Leo",
			"Virgo", "Libra", "Scorpio", "Sagittarius", "Capricorn" };
	static final int[] SIGN_CUT = { 20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22 };
	/** The preset greeting statements, id and text. */
	static final Object[][] STATEMENTS = { { 1, "Hi! Nice to meet you." }, { 2, "You look like fun, want to chat?" },
			{ 3, "Hello from nearby!" }, { 4, "Coffee sometime?" }, { 5, "Your profile made me smile." } };
	static final int[] GREETING_COUNTS = { 10, 20, 50 };

	/** What a member shows beyond the Account. Slot 1 is the head photo, kept in Account.photo. */
	public static final class Profile {
		/** photo slots 2 to 5 as paths among the uploads ("" empty); index 0 is unused (see Account.photo) */
		public final String[] photos = { "", "", "", "", "" };
		/** 1 open, 0 locked, per slot */
		public final int[] open = { 1, 1, 1, 1, 1 };
		public String sign = "", brief = "", blood = "", height = "", weight = "", zone = "", job = "";
		public int wish, figure, marriage, race;
	}

	/** One member's visits to another: how often, when last, and the id a hidden row goes by. */
	static final class Visit {
		final int visitor;
		final String id;
		int count;
		long last;

		Visit(int visitor, String id) {
			this.visitor = visitor;
			this.id = id;
		}
	}

	/** A greeting the broadcast delivered. */
	public static final class Greeting {
		public final int from, to;
		public final String text;
		public final long ts = System.currentTimeMillis();

		Greeting(int from, int to, String text) {
			this.from = from;
			this.to = to;
			this.text = text;
		}
	}

	private Backend b;
	private final Map<Integer, Profile> profiles = new HashMap<Integer, Profile>();
	/** member -> visitors, most recent last */
	private final Map<Integer, LinkedHashMap<Integer, Visit>> visits = new HashMap<Integer, LinkedHashMap<Integer, Visit>>();
	/** "white"/"black" -> member -> the members on that list, in the order added */
	private final Map<String, Map<Integer, LinkedHashSet<Integer>>> lists = new HashMap<String, Map<Integer, LinkedHashSet<Integer>>>();
	/** owner -> the members who may see the owner's locked photos */
	private final Map<Integer, LinkedHashSet<Integer>> privateGrants = new HashMap<Integer, LinkedHashSet<Integer>>();
	/** member -> day ("yyyyMMdd") -> free broadcasts sent that day */
	private final Map<Integer, Map<String, Integer>> freeSent = new HashMap<Integer, Map<String, Integer>>();
	/** the reports members filed: reporter, u, t, p, d, mid */
	public final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
	/** every greeting the broadcasts delivered, in order */
	public final List<Greeting> greetings = new ArrayList<Greeting>();

	@Override
	public void register(Backend b) {
		this.b = b;
		b.on("/gt/location/index.php", "searchNearby", this::nearby);
		b.on("/gt3/user", this::user);
		b.on("/gt/me/index.php", this::edit);
		b.on("/gt/me/index.php", "visitor", this::visitors);
		b.on("/guestbook/api_relationship_open.php", r -> Json.obj("s", -993, "sysDesc", b.area(ShopArea.class).unpaid(r.member(), r.getInt("t", 1) == 2 ? "crystal" : "ipoint")));
		b.on("/gt/friends/index.php", this::friends);
		b.on("/gt/photo/", this::privateList);
		b.on("/user/app_report_user.php", this::report);
		b.on("/user/app_user_mod_photo.php", this::modPhoto);
		b.on("/user/app_user_del_photo.php", this::delPhoto);
		b.on("/chat/app_send_love_add.php", this::greet);
		b.on(PHOTO, this::photo);
	}

	// ---- accessors for other areas

	public Profile profile(Account a) {
		synchronized (b) {
			Profile p = profiles.get(a.no);
			if (p == null)
				profiles.put(a.no, p = new Profile());
			return p;
		}
	}

	/** The URL of the member's head photo as the app shows it, or the shadow for none. */
	public String photoUrl(Req r, Account a) {
		return a.photo.length() > 0 ? r.url(serve(a.photo)) : SHADOW + "_" + ("F".equals(a.gender) ? "f" : "m") + ".png";
	}

	/** Whether owner has other on the block list. */
	public boolean blocks(int owner, int other) {
		synchronized (b) {
			return list("black", owner).contains(other);
		}
	}

	/** Lets viewer see owner's locked photos (the owner's consent, which the chat's authPrivate gives). */
	public void grantPrivate(int owner, int viewer) {
		synchronized (b) {
			set(privateGrants, owner).add(viewer);
		}
	}

	/** Whether viewer may see owner's locked photos; the private list (/gt/photo/) takes it back. */
	public boolean privateAllowed(int owner, int viewer) {
		synchronized (b) {
			return owner == viewer || set(privateGrants, owner).contains(viewer);
		}
	}

	/** Kilometres between two members, or -1 when either has no location. */
	public static double distanceKm(Account a, Account o) {
		if ((a.lat == 0 && a.lng == 0) || (o.lat == 0 && o.lng == 0))
			return -1;
		double p1 = Math.toRadians(a.lat), p2 = Math.toRadians(o.lat);
		double dp = p2 - p1, dl = Math.toRadians(o.lng - a.lng);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}

	// ---- nearby

	/** x (longitude), y (latitude), gender, size, age_s/age_e, d (km, 0 any), sort ("" distance, p popular, t recent), p (page). */
	Object nearby(Req r) {
		final Account me = r.member();
		double x = r.getDouble("x", 0), y = r.getDouble("y", 0);
		if (x != 0 || y != 0) {
			me.lng = x;
			me.lat = y;
		}
		int d = r.getInt("d", 0), ageS = r.getInt("age_s", 0), ageE = r.getInt("age_e", 99);
		boolean located = me.lat != 0 || me.lng != 0;
		List<Account> found = new ArrayList<Account>();
		for (Account a : b.accounts()) {
			if (!shown(me, a))
				continue;
			if (r.get("gender") != null && !r.get("gender").equals(a.gender))
				continue;
			if (ageS > 0 && (a.age() < ageS || a.age() > ageE))
				continue;
			double km = distanceKm(me, a);
			if (located && d > 0 && (km < 0 || km > d))
				continue;
			found.add(a);
		}
		String sort = r.get("sort", "");
		Comparator<Account> order = "p".equals(sort) ? Comparator.comparing((Account a) -> -visitCount(a.no))
				: "t".equals(sort) ? Comparator.comparing((Account a) -> -a.lastLogin)
				: Comparator.comparing((Account a) -> distanceKm(me, a) < 0 ? Double.MAX_VALUE : distanceKm(me, a));
		Collections.sort(found, order);
		Map<String, Object> reply = page(r, found, r.getInt("size", 30), (a, i) -> {
			Map<String, Object> row = member(r, me, a);
			row.put("initial", String.valueOf(a.joined / 1000));
			return row;
		});
		reply.put("showTitle", d > 0 ? "Within " + d + " km" : "Any distance");
		return reply;
	}

	// ---- profiles

	/** fno: the member's profile as ProfileInfoV2 reads it; a visit when someone else looks. */
	Object user(Req r) {
		Account me = r.member(), a = b.account(r.getInt("fno", 0));
		if (a == null)
			throw new Req.Refused(404, -1, "No such member");
		if (a.no != me.no)
			visit(me, a);
		Profile p = profile(a);
		boolean auth = privateAllowed(a.no, me.no);
		List<String> photo = new ArrayList<String>(), photoI = new ArrayList<String>();
		List<Integer> open = new ArrayList<Integer>();
		for (int i = 0; i < 5; i++) {
			String path = i == 0 ? a.photo : p.photos[i];
			if (path.length() == 0 && i > 0)
				continue;
			photo.add(i == 0 ? photoUrl(r, a) : auth || p.open[i] == 1 ? r.url(serve(path)) : "");
			photoI.add("photo" + (i + 1));
			open.add(p.open[i]);
		}
		List<String> wishC = new ArrayList<String>(), wish = new ArrayList<String>();
		for (int i = 0; i < WISHES.length; i++) {
			if ((p.wish & (1 << i)) != 0) {
				wishC.add(WISHES[i]);
				wish.add(String.valueOf(1 << i));
			}
		}
		Map<String, Object> m = Json.obj("s", 1, "no", String.valueOf(a.no), "nickname", a.nickname, "gender", a.gender, "age", a.age(),
				"birth", birth(a.birth), "astro_c", sign(a.birth), "country", Places.country(a.city), "city", a.city,
				"city_c", Places.name(a.city), "zone_c", Places.name(p.zone), "signature", p.sign, "brief", p.brief,
				"blood", p.blood, "height", p.height, "weight", p.weight, "iheight", p.height, "iweight", p.weight,
				"figure_c", label(FIGURES, p.figure), "marriage_c", label(MARRIAGES, p.marriage), "race_c", race(p.race),
				"job_c", p.job, "wish", wish, "wish_c", wishC, "is_marriage", 1, "photo", photo, "photo_i", photoI,
				"photo_open", open, "photo_auth", auth ? 1 : 0, "vip", a.vip, "vip_day", a.vipDay, "goldchat_day", "",
				"goldeyes_day", "", "is_black", blocks(me.no, a.no) ? 1 : 0, "is_friend", list("white", me.no).contains(a.no) ? 1 : 0,
				"is_online", b.loggedIn(a) ? 1 : 0, "interested", b.area(InterestArea.class).liked(me.no, a.no) ? "1" : "0",
				"bidding_likes", 1, "likes", b.area(InterestArea.class).likesSince(a, 0), "chat_status", b.area(ChatArea.class).chatStatus(me.no, a.no),
				"want_to_date_pay", "", "moodpost_msg", "", "distance", distance(me, a),
				"user_last_login_date", a.lastLogin == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd").format(new Date(a.lastLogin)));
		for (DatingArea.Dating d : b.area(DatingArea.class).dates) {
			if (d.owner == a.no && d.open) {
				m.putAll(Json.obj("want_to_date_id", String.valueOf(d.id), "want_to_date_type", String.valueOf(d.type),
						"want_to_date_time", String.valueOf(d.time), "want_to_date_pay", String.valueOf(d.pay), "want_to_date_msg", d.content));
			}
		}
		for (PostsArea.Post post : b.area(PostsArea.class).posts) {
			if (post.owner == a.no && post.type == PostsArea.EVERYONE) {
				m.putAll(Json.obj("murmur_id", post.t, "moodpost_msg", post.msg, "moodpost_photo", post.images.isEmpty() ? "" : r.url(post.images.get(0))));
			}
		}
		return m;
	}

	/** The profile editor: nick, sign, brief and the changed pickers (blood, height, weight, wish, figure, marriage, race, birth, country/city/zone). */
	Object edit(Req r) {
		Account a = r.member();
		Profile p = profile(a);
		String nick = r.get("nick");
		if (nick != null && nick.trim().length() == 0)
			return Json.obj("s", -1, "sysDesc", "Please enter a nickname");
		String birth = r.get("birth");
		if (birth != null && Account.age(birth, java.util.Calendar.getInstance()) < 18)
			return Json.obj("s", -1, "sysDesc", "Members must be 18 or older");
		if (nick != null)
			a.nickname = nick.trim();
		if (birth != null)
			a.birth = birth;
		if (Places.exists(r.get("city", "")))
			a.city = r.get("city");
		if (r.get("zone") != null)
			p.zone = Places.exists(r.get("zone")) ? r.get("zone") : "";
		p.sign = r.get("sign", p.sign);
		p.brief = r.get("brief", p.brief);
		p.blood = r.get("blood", p.blood);
		p.height = r.get("height", p.height);
		p.weight = r.get("weight", p.weight);
		p.wish = r.getInt("wish", p.wish);
		p.figure = r.getInt("figure", p.figure);
		p.marriage = r.getInt("marriage", p.marriage);
		p.race = r.getInt("race", p.race);
		return Json.obj("s", 1);
	}

	// ---- photos

	/** photoN (a stored path, or a file) and statusN (1 open, 0 locked) for any slots N. */
	Object modPhoto(Req r) {
		Account a = r.member();
		Profile p = profile(a);
		Map<Integer, String> paths = new HashMap<Integer, String>();
		for (int n = 1; n <= 5; n++) {
			String path = r.get("photo" + n);
			if (r.files.containsKey("photo" + n)) {
				byte[] data = r.files.get("photo" + n).data;
				path = b.store(data, Backend.suffix(data));
			}
			if (path == null)
				continue;
			path = path.startsWith(PHOTO + "?p=") ? path.substring(PHOTO.length() + 3) : path;
			if (b.upload(path) == null)
				return Json.obj("s", 0, "e", Json.write(Json.obj("1", "-1")));
			paths.put(n, path);
		}
		for (Map.Entry<Integer, String> e : paths.entrySet()) {
			if (e.getKey() == 1)
				a.photo = e.getValue();
			else
				p.photos[e.getKey() - 1] = e.getValue();
		}
		for (int n = 2; n <= 5; n++)
			p.open[n - 1] = r.getInt("status" + n, p.open[n - 1]) == 0 ? 0 : 1;
		return Json.obj("s", 1);
	}

	/** d_photo: the slot (1 to 5) to empty. */
	Object delPhoto(Req r) {
		Account a = r.member();
		int n = r.getInt("d_photo", 0);
		if (n < 1 || n > 5)
			return Json.obj("s", -1, "sysDesc", "No such photo");
		if (n == 1)
			a.photo = "";
		else
			profile(a).photos[n - 1] = "";
		profile(a).open[n - 1] = 1;
		return Json.obj("s", 1);
	}

	/** The URL path a stored upload is shown at. */
	private static String serve(String path) {
		return PHOTO + "?p=" + path;
	}

	/** p: a stored upload, as an image. */
	Object photo(Req r) {
		byte[] data = b.upload(r.get("p", ""));
		if (data == null)
			throw new Req.Refused(404, -1, "No such photo");
		String s = Backend.suffix(data);
		return new Req.Reply(200, s.equals("bin") ? "application/octet-stream" : "image/" + (s.equals("jpg") ? "jpeg" : s), data);
	}

	// ---- visitors

	/** The member's visitors, latest first; a member who is not VIP sees only the latest FREE_VISITORS by name. */
	Object visitors(Req r) {
		Account me = r.member();
		List<Visit> vs = new ArrayList<Visit>(visits.containsKey(me.no) ? visits.get(me.no).values() : new ArrayList<Visit>());
		vs.removeIf(v -> b.account(v.visitor) == null);
		Collections.reverse(vs);
		return page(r, vs, r.getInt("size", 20), (v, i) -> {
			Account a = b.account(v.visitor);
			boolean visible = me.vip == 1 || i < FREE_VISITORS;
			Map<String, Object> row = member(r, me, a);
			row.put("vip", String.valueOf(a.vip));
			row.put("data_id", v.id);
			row.put("visible", visible ? 1 : 0);
			row.put("visit_num", String.valueOf(v.count));
			row.put("update_d", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(v.last)));
			if (!visible) {
				row.put("no", "");
				row.put("nickname", "");
				row.put("img", "");
			}
			return row;
		});
	}

	/** viewer looked at a's profile: a's visitors list it first, and a's visitor badge counts it. */
	public void visit(Account viewer, Account a) {
		synchronized (b) {
			LinkedHashMap<Integer, Visit> vs = visits.get(a.no);
			if (vs == null)
				visits.put(a.no, vs = new LinkedHashMap<Integer, Visit>());
			Visit v = vs.remove(viewer.no);
			if (v == null)
				v = new Visit(viewer.no, b.token(6));
			v.count++;
			v.last = System.currentTimeMillis();
			vs.put(viewer.no, v);
			b.area(ShellArea.class).bump(a.no, "USR_VST");
		}
	}

	/** The number of members who visited no. */
	int visitCount(int no) {
		return visits.containsKey(no) ? visits.get(no).size() : 0;
	}

	// ---- friend and block lists, private photos

	/** type white or black: GET lists (size, p), POST adds fno, DELETE removes fno. */
	Object friends(Req r) {
		Account me = r.member();
		String type = "white".equals(r.get("type")) ? "white" : "black";
		if ("GET".equals(r.method))
			return people(r, me, list(type, me.no));
		Account other = b.account(r.getInt("fno", 0));
		if (other == null || other.no == me.no)
			return Json.obj("s", -1, "sysDesc", "No such member");
		if ("DELETE".equals(r.method)) {
			list(type, me.no).remove(other.no);
		} else {
			list(type, me.no).add(other.no);
			if (type.equals("black"))
				list("white", me.no).remove(other.no);
		}
		return Json.obj("s", 1);
	}

	/** GET: the members who may see my locked photos; DELETE fno: takes that back. */
	Object privateList(Req r) {
		Account me = r.member();
		if ("DELETE".equals(r.method)) {
			set(privateGrants, me.no).remove(r.getInt("fno", 0));
			return Json.obj("s", 1);
		}
		return people(r, me, set(privateGrants, me.no));
	}

	/** u, t (the reason, from 1), p, d, mid. */
	Object report(Req r) {
		Account me = r.member();
		if (b.account(r.getInt("u", 0)) == null)
			return Json.obj("s", -1, "sysDesc", "No such member");
		Map<String, String> rep = new LinkedHashMap<String, String>();
		rep.put("reporter", String.valueOf(me.no));
		for (String k : new String[] { "u", "t", "p", "d", "mid" })
			rep.put(k, r.get(k, ""));
		reports.add(rep);
		return Json.obj("s", 1);
	}

	// ---- greeting broadcast

	/**
	 * The greeting offer: preset statements, the counts and the free sends left today ("left");
	 * pay_type 3 lets a payer choose iPoint or crystal. ShellArea answers fetchStmt with it and the
	 * member's own statements.
	 */
	Object statements(Req r) {
		Account me = r.member();
		List<Object> stmt = new ArrayList<Object>();
		for (Object[] s : STATEMENTS)
			stmt.add(Json.obj("id", s[0], "txt", s[1]));
		List<Integer> num = new ArrayList<Integer>();
		for (int n : GREETING_COUNTS)
			num.add(n);
		return Json.obj("s", 1, "left", freeLeft(me), "pay_type", 3, "stmt", stmt, "num", num);
	}

	/**
	 * act=do: sends the statement (or stmt_custom=1 with statement_custom, an own statement kept by
	 * ShellArea) as a chat message to the nearest "number" members of the other sex aged from..to. pay_type free takes one of today's free sends; iPoint
	 * and crystal answer -3 and -4 (not enough), as nothing here is paid. s 10 when nobody matches.
	 */
	Object greet(Req r) {
		final Account me = r.member();
		String pay = r.get("pay_type", "");
		if ("iPoint".equals(pay))
			return Json.obj("s", -3, "sysDesc", "Not enough iPoint");
		if ("crystal".equals(pay))
			return Json.obj("s", -4, "sysDesc", "Not enough crystal");
		if (freeLeft(me) <= 0)
			return Json.obj("s", -1, "sysDesc", "No free greetings left today");
		String text = "1".equals(r.get("stmt_custom")) ? b.area(ShellArea.class).statement(me.no, r.get("statement_custom")) : null;
		for (Object[] s : STATEMENTS) {
			if (String.valueOf(s[0]).equals(r.get("statement")))
				text = (String) s[1];
		}
		if (text == null)
			return Json.obj("s", -1, "sysDesc", "Please choose a greeting");
		int from = r.getInt("from", 18), to = r.getInt("to", 99);
		List<Account> to_ = new ArrayList<Account>();
		for (Account a : b.accounts()) {
			if (shown(me, a) && a.gender != null && !a.gender.equals(me.gender) && a.age() >= from && a.age() <= to)
				to_.add(a);
		}
		if (to_.isEmpty())
			return Json.obj("s", 10, "sysDesc", "Nobody matches");
		Collections.sort(to_, Comparator.comparing((Account a) -> distanceKm(me, a) < 0 ? Double.MAX_VALUE : distanceKm(me, a)));
		for (Account a : to_.subList(0, Math.min(to_.size(), Math.max(1, r.getInt("number", 10))))) {
			greetings.add(new Greeting(me.no, a.no, text));
			b.area(ChatArea.class).add(me.no, a.no, 1, text);
		}
		Map<String, Integer> days = freeSent.get(me.no);
		if (days == null)
			freeSent.put(me.no, days = new HashMap<String, Integer>());
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		days.put(today, (days.containsKey(today) ? days.get(today) : 0) + 1);
		return Json.obj("s", 1);
	}

	int freeLeft(Account a) {
		Map<String, Integer> days = freeSent.get(a.no);
		Integer sent = days == null ? null : days.get(new SimpleDateFormat("yyyyMMdd").format(new Date()));
		return Math.max(0, ("F".equals(a.gender) ? FREE_GREETINGS_F : 0) - (sent == null ? 0 : sent));
	}

	// ---- helpers

	/** Whether a shows up in me's nearby list and greetings: someone else, and no block either way. */
	private boolean shown(Account me, Account a) {
		return a.no != me.no && !blocks(me.no, a.no) && !blocks(a.no, me.no);
	}

	/** The common fields of a member in a list row (FriendInfo, Frienditem, SeemeItem, the interest cards and rows, the chat-each partners). */
	public Map<String, Object> member(Req r, Account me, Account a) {
		return Json.obj("no", String.valueOf(a.no), "nickname", a.nickname, "img", photoUrl(r, a), "gender", a.gender,
				"age", a.age(), "city", Places.name(a.city), "vip", a.vip, "is_online", b.loggedIn(a) ? 1 : 0,
				"signature", profile(a).sign, "distance", distance(me, a));
	}

	/** The distance between two members as the rows show it, "" when either has no location (or me is a guest). */
	static String distance(Account me, Account a) {
		double km = me == null ? -1 : distanceKm(me, a);
		return km < 0 ? "" : String.format("%.1f km", km);
	}

	/** A page of members as list rows. */
	private Object people(Req r, Account me, Set<Integer> nos) {
		List<Account> all = new ArrayList<Account>();
		for (int no : nos) {
			if (b.account(no) != null)
				all.add(b.account(no));
		}
		return page(r, all, r.getInt("size", 20), (a, i) -> member(r, me, a));
	}

	/** {s, d, nxtUri}: page p (from 1) of all, size a page, each item made a row with its index in all; nxtUri the same call's next page or "". */
	private <T> Map<String, Object> page(Req r, List<T> all, int size, BiFunction<T, Integer, Object> row) {
		size = Math.max(1, size);
		int p = Math.max(1, r.getInt("p", 1)), from = (p - 1) * size;
		List<Object> rows = new ArrayList<Object>();
		for (T item : Req.slice(all, from, size))
			rows.add(row.apply(item, from + rows.size()));
		return Json.obj("s", 1, "d", rows, "nxtUri", from + size < all.size() ? r.next("p", p + 1) : "");
	}

	private LinkedHashSet<Integer> list(String type, int no) {
		Map<Integer, LinkedHashSet<Integer>> m = lists.get(type);
		if (m == null)
			lists.put(type, m = new HashMap<Integer, LinkedHashSet<Integer>>());
		return set(m, no);
	}

	private static LinkedHashSet<Integer> set(Map<Integer, LinkedHashSet<Integer>> m, int no) {
		LinkedHashSet<Integer> s = m.get(no);
		if (s == null)
			m.put(no, s = new LinkedHashSet<Integer>());
		return s;
	}

	private static String label(String[] names, int bits) {
		for (int i = 0; i < names.length; i++) {
			if (bits == 1 << i)
				return names[i];
		}
		return "";
	}

	private static String race(int code) {
		for (int i = 0; i < RACES.length; i++) {
			if (RACES[i] == code)
				return "Race " + (i + 1);
		}
		return "";
	}

	/** yyyy-MM-dd, as the editor reads it back. */
	private static String birth(String birth) {
		try {
			String[] d = birth.trim().split("\\D+");
			return String.format("%04d-%02d-%02d", Integer.parseInt(d[0]), Integer.parseInt(d[1]), Integer.parseInt(d[2]));
		} catch (Exception e) {
			return "";
		}
	}

	/** The zodiac sign of a birth date (yyyy/M/d), or "". */
	static String sign(String birth) {
		try {
			String[] d = birth.trim().split("\\D+");
			int m = Integer.parseInt(d[1]) - 1;
			return SIGNS[m + (Integer.parseInt(d[2]) >= SIGN_CUT[m] ? 1 : 0)];
		} catch (Exception e) {
			return "";
		}
	}
}
