package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mood posts (/moodpost/): the nearby, meet and one-member lists, one post with its replies and
 * likers, likes, the audience setting, the photo grid and the notices that likes and replies leave.
 * A post is known by its stamp (16 digits, the first 13 its time in ms). Its audience "type" is the
 * one the app sends: 8 everyone, 2 members in a relation with its author, 1 its author alone; "open"
 * 1 lets others reply. A member is in a relation with another when the member is a woman or VIP,
 * as the app itself lets women and VIPs act unpaid; others meet locked rows and pay checks, which
 * answer unpaid. Photos are uploads of the core ("/u/N.suffix" paths).
 */
public final class PostsArea implements Backend.Area {
	public static final int EVERYONE = 8, RELATION = 2, SELF = 1;
	/**
	 * The promotions the nearby and meet lists show among their rows, one after every
	 * PROMOTION_EVERY posts, in turn: ad_type (2 the recommended games, 1 the free-VIP games, 3 a
	 * web page, 4 an app's store page), title, text, link (a path of this host or a URL), the app's
	 * package and its start activity.
	 */
	static final String[][] PROMOTIONS = { { "2", "Games", "Games our members play", "", "", "" },
			{ "1", "Free VIP days", "Play a game and earn free VIP days", "", "", "" },
			{ "3", "Invite friends", "Invite friends for free VIP days", "/app_event.php", "", "" },
			{ "4", ShopArea.GAMES[0][1], ShopArea.GAMES[0][2], "market://details?id=" + ShopArea.GAMES[0][3], ShopArea.GAMES[0][3], ShopArea.GAMES[0][4] } };
	static final int PROMOTION_EVERY = 5;

	/** One post. */
	public static final class Post {
		public final String t;
		public final int owner;
		public String msg;
		public int type, open;
		public final List<String> images;
		/** liker numbers, first like first */
		public final Set<Integer> likers = new LinkedHashSet<Integer>();
		public final List<Reply> replies = new ArrayList<Reply>();

		Post(String t, int owner, String msg, int type, int open, List<String> images) {
			this.t = t;
			this.owner = owner;
			this.msg = msg;
			this.type = type;
			this.open = open;
			this.images = images;
		}
	}

	/** One reply to a post; to is the member it answers (0 for the post itself). */
	public static final class Reply {
		public final String t;
		public final int author, to;
		public final String msg;

		Reply(String t, int author, int to, String msg) {
			this.t = t;
			this.author = author;
			this.to = to;
			this.msg = msg;
		}
	}

	/** What a member is told of: type 1 a post, 2 a reply, 3 a like, by actor on post. */
	static final class Notice {
		final int to, type, actor;
		final Post post;
		final String msg;
		final long time = System.currentTimeMillis();

		Notice(int to, int type, int actor, Post post, String msg) {
			this.to = to;
			this.type = type;
			this.actor = actor;
			this.post = post;
			this.msg = msg;
		}
	}

	private Backend b;
	/** oldest first */
	public final List<Post> posts = new ArrayList<Post>();
	final List<Notice> notices = new ArrayList<Notice>();
	private long lastStamp;

	@Override
	public void register(Backend b) {
		this.b = b;
		b.on("/moodpost/get_msg_nearby.php", this::nearby);
		b.on("/moodpost/get_msg_public.php", this::meet);
		b.on("/moodpost/get_msg_all.php", this::memberList);
		b.on("/moodpost/get_msg_all_prev.php", this::memberNewer);
		b.on("/moodpost/get_msg_one.php", this::one);
		b.on("/moodpost/get_msg_reply_all.php", this::replies);
		b.on("/moodpost/get_good_all.php", this::likers);
		b.on("/moodpost/get_photo_all.php", this::photos);
		b.on("/moodpost/get_notice_all.php", this::noticeList);
		b.on("/moodpost/add_msg.php", this::add);
		b.on("/moodpost/del_msg.php", this::delete);
		b.on("/moodpost/set_msg.php", this::audience);
		b.on("/moodpost/add_msg_good.php", this::like);
		b.on("/moodpost/add_msg_reply.php", this::reply);
		b.on("/moodpost/del_msg_reply.php", this::deleteReply);
		b.on("/moodpost/open_msg_public.php", this::unpaid);
		b.on("/moodpost/open_msg_reply.php", this::unpaid);
	}

	// ---- state

	/** A new post by a member, as add_msg makes it; images are upload paths. */
	public Post post(Account a, String msg, int type, int open, List<String> images) {
		Post p = new Post(stamp(), a.no, msg, type, open, images);
		posts.add(p);
		for (Account o : type == SELF ? new ArrayList<Account>() : b.accounts()) { // news for the meet list of the other sex
			if (o.gender != null && !o.gender.equals(a.gender))
				b.area(ShellArea.class).bump(o.no, "WAL_NEW");
		}
		return p;
	}

	private String stamp() {
		lastStamp = Math.max(System.currentTimeMillis() * 1000, lastStamp + 1);
		return String.valueOf(lastStamp);
	}

	Post find(String t) {
		for (Post p : posts) {
			if (p.t.equals(t) && b.account(p.owner) != null)
				return p;
		}
		return null;
	}

	static boolean related(Account viewer, int other) {
		return viewer.no == other || viewer.free();
	}

	static boolean canSee(Account viewer, Post p) {
		return p.owner == viewer.no || p.type == EVERYONE || (p.type == RELATION && related(viewer, p.owner));
	}

	/** Newest first, from those older than the cursor nt (a stamp), at most n; a member who left takes their posts along. */
	private List<Post> page(List<Post> from, String nt, int n) {
		List<Post> l = new ArrayList<Post>();
		for (int i = from.size() - 1; i >= 0 && l.size() < n; i--) {
			if ((nt == null || !nt.matches("\\d+") || from.get(i).t.compareTo(nt) < 0) && b.account(from.get(i).owner) != null)
				l.add(from.get(i));
		}
		return l;
	}

	private static <T> List<T> slice(List<T> l, int page, int n) {
		return Req.slice(l, Math.max(0, page) * n, n);
	}

	// ---- replies' shapes

	private Map<String, Object> member(Req r, Map<String, Object> m, int no, Account viewer) {
		Account a = b.account(no);
		m.put("no", String.valueOf(no));
		m.put("nickname", a == null ? "" : a.nickname);
		m.put("img", a == null ? "" : b.area(PeopleArea.class).photoUrl(r, a));
		m.put("gender", a == null ? "" : a.gender);
		m.put("age", a == null ? -1 : a.age());
		m.put("city", a == null ? "" : Places.name(a.city));
		m.put("vip", a == null ? 0 : a.vip);
		m.put("title2", a == null ? "" : Places.name(Places.country(a.city)) + "," + Places.name(a.city));
		m.put("title", m.get("title2"));
		m.put("relation", related(viewer, no) ? 1 : 0);
		return m;
	}

	/** A list row (MurMur_ListRes); locked rows (need_open_type 1) keep their text and photos back. */
	private Map<String, Object> row(Req r, Post p, Account viewer) {
		boolean locked = p.type == RELATION && !related(viewer, p.owner);
		Map<String, Object> m = member(r, Json.obj("timestamp", p.t, "ts", p.t), p.owner, viewer);
		m.put("age", String.valueOf(m.get("age")));
		m.put("type", String.valueOf(p.type));
		m.put("to", String.valueOf(p.type));
		m.put("open", String.valueOf(p.open));
		m.put("msg", locked ? "" : p.msg);
		m.put("slice_msg", locked ? p.msg.substring(0, Math.min(5, p.msg.length())) + "..." : p.msg.length() > 100 ? p.msg.substring(0, 100) + "..." : p.msg);
		m.put("good_cnt", String.valueOf(p.likers.size()));
		m.put("good_status", p.likers.contains(viewer.no) ? "1" : "0");
		m.put("reply_cnt", String.valueOf(p.replies.size()));
		m.put("need_open_type", locked ? "1" : "0");
		m.put("image", locked ? new ArrayList<Object>() : images(r, p));
		return m;
	}

	private List<Object> images(Req r, Post p) {
		List<Object> l = new ArrayList<Object>();
		for (String path : p.images)
			l.add(Json.obj("t", p.t, "uno", String.valueOf(p.owner), "thumb", r.url(path), "ori", r.url(path), "image_photo_id", path));
		return l;
	}

	private Map<String, Object> replyRow(Req r, Post p, Reply x, Account viewer) {
		Account to = b.account(x.to);
		Map<String, Object> m = member(r, Json.obj("timestamp", x.t, "o_timestamp", p.t), x.author, viewer);
		m.put("user_no", String.valueOf(x.author));
		m.put("msg", x.msg);
		m.put("reply_to_user_no", x.to);
		m.put("reply_to_user_nickname", to == null ? null : to.nickname);
		m.put("show_date", date(Long.parseLong(x.t.substring(0, 13))));
		m.put("relation", viewer.no == p.owner || related(viewer, x.author) ? 1 : 0);
		return m;
	}

	static String date(long ms) {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(ms));
	}

	// ---- lists

	/** Posts for everyone, newest first, 40 a page after the cursor nt. */
	Object nearby(Req r) {
		Account me = r.member();
		List<Post> open = new ArrayList<Post>();
		for (Post p : posts) {
			if (p.type == EVERYONE)
				open.add(p);
		}
		return rows(r, me, page(open, r.get("nt"), r.getInt("page_data", 40)));
	}

	/** The meet list: other members' posts of the other gender for everyone or their relations, the latter locked for a viewer outside one. */
	Object meet(Req r) {
		Account me = r.member();
		List<Post> l = new ArrayList<Post>();
		for (Post p : posts) {
			Account a = b.account(p.owner);
			if (a != null && a.no != me.no && !String.valueOf(a.gender).equals(me.gender) && (p.type == EVERYONE || p.type == RELATION))
				l.add(p);
		}
		return rows(r, me, page(l, r.get("nt"), r.getInt("page_data", 20)));
	}

	private Object rows(Req r, Account me, List<Post> l) {
		if (l.isEmpty())
			return Json.obj("s", 0);
		List<Object> data = new ArrayList<Object>();
		for (int i = 0; i < l.size(); i++) {
			data.add(row(r, l.get(i), me));
			if ((i + 1) % PROMOTION_EVERY == 0)
				data.add(promotion(r, (i + 1) / PROMOTION_EVERY - 1, l.get(i)));
		}
		return Json.obj("s", 1, "data", data);
	}

	/** The k-th promotion of a page as a list row after the post, whose stamp it carries (the app pages on the last row's ts). */
	private Map<String, Object> promotion(Req r, int k, Post after) {
		String[] p = PROMOTIONS[k % PROMOTIONS.length];
		return Json.obj("timestamp", after.t, "ts", after.t, "no", "", "nickname", p[1], "img", b.area(ShopArea.class).artUrl(r, p[1]),
				"city", "", "gender", "", "age", "", "type", String.valueOf(EVERYONE), "to", String.valueOf(EVERYONE), "open", "0", "msg", p[2],
				"slice_msg", p[2], "good_cnt", "0", "good_status", "0", "reply_cnt", "0", "need_open_type", "0", "image", new ArrayList<Object>(),
				"ad_id", String.valueOf(k % PROMOTIONS.length + 1), "ad_type", p[0], "ad_uri", p[3].startsWith("/") ? r.url(p[3]) : p[3],
				"ad_package_name", p[4], "ad_startpoint", p[5], "ad_playword", p[2]);
	}

	private List<Post> postsOf(int uno, Account viewer) {
		List<Post> l = new ArrayList<Post>();
		for (Post p : posts) {
			if (p.owner == uno && canSee(viewer, p))
				l.add(p);
		}
		return l;
	}

	/** One member's posts (uno) that the viewer may see, a page of page_data, with the newest photos for the header. */
	Object memberList(Req r) {
		Account me = r.member();
		List<Post> mine = postsOf(r.getInt("uno", me.no), me);
		List<String> photos = new ArrayList<String>();
		for (int i = mine.size() - 1; i >= 0; i--) {
			for (String path : mine.get(i).images)
				photos.add(r.url(path));
		}
		Map<String, Object> m = Json.obj("s", 1, "newest_image", photos.isEmpty() ? null : photos.subList(0, Math.min(5, photos.size())),
				"image_cnt", String.valueOf(photos.size()));
		List<Post> l = slice(page(mine, null, mine.size()), r.getInt("page", 0), r.getInt("page_data", 20));
		if (!l.isEmpty()) {
			List<Object> data = new ArrayList<Object>();
			for (Post p : l)
				data.add(row(r, p, me));
			m.put("data", data);
		}
		return m;
	}

	/** The member's posts newer than t, oldest first (the list puts each on top). */
	Object memberNewer(Req r) {
		Account me = r.member();
		String t = r.get("t", "");
		List<Object> data = new ArrayList<Object>();
		for (Post p : postsOf(r.getInt("uno", me.no), me)) {
			if (!t.matches("\\d+") || p.t.compareTo(t) > 0)
				data.add(row(r, p, me));
		}
		return Json.obj("s", 1, "data", data);
	}

	/** t: the post with its newest replies, or s -2 when it is gone or not for the viewer. */
	Object one(Req r) {
		Account me = r.member();
		Post p = find(r.get("t"));
		if (p == null || !canSee(me, p))
			return Json.obj("s", -2, "sysType", "moodpost", "sysDesc", "This post is no longer there");
		Map<String, Object> d = member(r, Json.obj("timestamp", p.t), p.owner, me);
		d.put("msg", p.msg);
		d.put("to", p.type);
		d.put("open", p.open);
		d.put("good_status", p.likers.contains(me.no) ? 1 : 0);
		d.put("good_cnt", p.likers.size());
		d.put("reply_cnt", p.replies.size());
		d.put("show_date", date(Long.parseLong(p.t.substring(0, 13))));
		StringBuilder good = new StringBuilder();
		for (int no : p.likers) {
			Account a = b.account(no);
			if (a != null)
				good.append(good.length() > 0 ? ", " : "").append(a.nickname);
		}
		d.put("good_str", good.toString());
		d.put("image", images(r, p));
		d.put("reply_data", replyPage(r, p, me, 0, 5));
		return Json.obj("s", 1, "is_close_mouth", me.muted ? 1 : 0, "data", d);
	}

	private List<Object> replyPage(Req r, Post p, Account me, int page, int n) {
		List<Reply> newest = new ArrayList<Reply>(p.replies);
		java.util.Collections.reverse(newest);
		newest.removeIf(x -> b.account(x.author) == null);
		List<Object> l = new ArrayList<Object>();
		for (Reply x : slice(newest, page, n))
			l.add(replyRow(r, p, x, me));
		return l;
	}

	/** t, page, page_data: a page of the post's replies, newest first; s 0 past the last. */
	Object replies(Req r) {
		Account me = r.member();
		Post p = find(r.get("t"));
		if (p == null || !canSee(me, p))
			return Json.obj("s", -2, "sysType", "moodpost", "sysDesc", "This post is no longer there");
		List<Object> l = replyPage(r, p, me, r.getInt("page", 0), r.getInt("page_data", 5));
		return l.isEmpty() ? Json.obj("s", 0) : Json.obj("s", 1, "data", l);
	}

	/** t, page, page_data: who liked the post, last like first. */
	Object likers(Req r) {
		Account me = r.member();
		Post p = find(r.get("t"));
		if (p == null || !canSee(me, p))
			return Json.obj("s", -2, "sysDesc", "This post is no longer there");
		List<Integer> l = new ArrayList<Integer>(p.likers);
		java.util.Collections.reverse(l);
		l.removeIf(no -> b.account(no) == null);
		List<Object> data = new ArrayList<Object>();
		for (int no : slice(l, r.getInt("page", 0), r.getInt("page_data", 15))) {
			Map<String, Object> m = member(r, Json.obj(), no, me);
			m.put("show_date", date(System.currentTimeMillis()));
			data.add(m);
		}
		return Json.obj("s", 1, "data", data);
	}

	/** uno, page, page_data: the photos of a member's posts that the viewer may see, newest first; s 0 past the last. */
	Object photos(Req r) {
		Account me = r.member();
		List<Object> all = new ArrayList<Object>();
		List<Post> l = postsOf(r.getInt("uno", me.no), me);
		for (int i = l.size() - 1; i >= 0; i--) {
			Post p = l.get(i);
			for (String path : p.images) {
				Map<String, Object> m = member(r, Json.obj("timestamp", p.t), p.owner, me);
				m.put("image_photo_id", path);
				m.put("image_ori", r.url(path));
				m.put("image_thumb", r.url(path));
				m.put("reply_cnt", p.replies.size());
				m.put("good_cnt", p.likers.size());
				m.put("msg", p.msg);
				all.add(m);
			}
		}
		List<Object> data = slice(all, r.getInt("page", 0), r.getInt("page_data", 20));
		return data.isEmpty() ? Json.obj("s", 0) : Json.obj("s", 1, "data", data);
	}

	/** page, page_data: the viewer's notices, newest first; s 0 past the last. */
	Object noticeList(Req r) {
		Account me = r.member();
		List<Notice> mine = new ArrayList<Notice>();
		for (int i = notices.size() - 1; i >= 0; i--) {
			Notice n = notices.get(i);
			if (n.to == me.no && b.account(n.actor) != null && b.account(n.post.owner) != null)
				mine.add(n);
		}
		List<Object> data = new ArrayList<Object>();
		for (Notice n : slice(mine, r.getInt("page", 0), r.getInt("page_data", 15))) {
			Map<String, Object> m = member(r, Json.obj("timestamp", n.post.t, "type", n.type, "msg", n.msg, "target_no", String.valueOf(n.actor),
					"show_date", date(n.time)), n.actor, me);
			m.put("no", String.valueOf(n.post.owner));
			data.add(m);
		}
		return data.isEmpty() ? Json.obj("s", 0) : Json.obj("s", 1, "data", data);
	}

	// ---- changes

	/** msg, type, open, image ([{image_photo_id}] of uploads): a new post; s -1 when it holds nothing. */
	Object add(Req r) {
		Account me = r.member();
		List<String> images = new ArrayList<String>();
		try {
			for (Object o : (List<?>) Json.parse(r.get("image", "[]"))) {
				Object path = o instanceof Map ? ((Map<?, ?>) o).get("image_photo_id") : null;
				if (path != null && b.upload(path.toString()) != null && images.size() < 9)
					images.add(path.toString());
			}
		} catch (RuntimeException e) {
			// a malformed list adds no photos
		}
		String msg = r.get("msg", "").trim();
		if (msg.isEmpty() && images.isEmpty())
			return Json.obj("s", -1, "sysType", "moodpost", "sysDesc", "Please add a photo or some text");
		if (msg.length() > 500)
			return Json.obj("s", -1, "sysType", "moodpost", "sysDesc", "The text is too long");
		int type = r.getInt("type", EVERYONE);
		Post p = post(me, msg, type == SELF || type == RELATION ? type : EVERYONE, r.getInt("open", 1) == 1 ? 1 : 0, images);
		return Json.obj("s", 1, "t", p.t);
	}

	private Post own(Req r, Account me) {
		Post p = find(r.get("t"));
		if (p == null || p.owner != me.no)
			throw new Req.Refused(200, -1, "This post is not yours");
		return p;
	}

	/** t: the member's own post goes, with its notices. */
	Object delete(Req r) {
		Post p = own(r, r.member());
		posts.remove(p);
		for (int i = notices.size() - 1; i >= 0; i--) {
			if (notices.get(i).post == p)
				notices.remove(i);
		}
		return Json.obj("s", 1);
	}

	/** t, type, open: the audience of the member's own post. */
	Object audience(Req r) {
		Post p = own(r, r.member());
		int type = r.getInt("type", p.type);
		p.type = type == SELF || type == RELATION ? type : EVERYONE;
		p.open = r.getInt("open", p.open) == 1 ? 1 : 0;
		return Json.obj("s", 1);
	}

	/** ot: likes the post, or takes the like back. */
	Object like(Req r) {
		Account me = r.member();
		Post p = find(r.get("ot"));
		if (p == null || !canSee(me, p))
			return Json.obj("s", -2, "sysType", "moodpost", "sysDesc", "This post is no longer there");
		like(p, me);
		return Json.obj("s", 1, "good_status", p.likers.contains(me.no) ? 1 : 0, "good_cnt", p.likers.size());
	}

	/** The member likes the post, or takes the like back; the author is told of a like. */
	public void like(Post p, Account a) {
		if (p.likers.remove(a.no)) {
			for (int i = notices.size() - 1; i >= 0; i--) {
				Notice n = notices.get(i);
				if (n.post == p && n.type == 3 && n.actor == a.no)
					notices.remove(i);
			}
		} else {
			p.likers.add(a.no);
			tell(p.owner, 3, a, p, a.nickname + " likes your post", "WAL_LIK");
		}
	}

	private void tell(int to, int type, Account actor, Post p, String msg, String badge) {
		if (to == actor.no || b.account(to) == null)
			return;
		notices.add(new Notice(to, type, actor.no, p, msg));
		b.area(ShellArea.class).bump(to, badge);
	}

	/** ot, msg, r_uno: a reply to a post open to replies, from its author or a member in a relation with it; the author and the one answered are told. */
	Object reply(Req r) {
		Account me = r.member();
		Post p = find(r.get("ot"));
		if (p == null || !canSee(me, p))
			return Json.obj("s", -2, "sysType", "moodpost", "sysDesc", "This post is no longer there");
		String msg = r.get("msg", "").trim();
		if (msg.isEmpty())
			return Json.obj("s", -1, "sysType", "moodpost", "sysDesc", "Please write something");
		if (p.owner != me.no && (p.open != 1 || !related(me, p.owner)))
			return Json.obj("s", -5, "sysType", "moodpost", "sysDesc", "This post takes no replies from you");
		Reply x = reply(p, me, r.getInt("r_uno", 0), msg);
		return Json.obj("s", 1, "t", x.t, "ot", p.t, "age", me.age(), "city", Places.name(me.city));
	}

	/** The member's reply to the post, answering member to (0 none); the post's author (a message on their post) and the one answered (a reply to them) are told. */
	public Reply reply(Post p, Account a, int to, String msg) {
		Reply x = new Reply(stamp(), a.no, b.account(to) == null ? 0 : to, msg);
		p.replies.add(x);
		tell(p.owner, 2, a, p, msg, "WAL_MSG");
		if (x.to != p.owner)
			tell(x.to, 2, a, p, msg, "WAL_RPY");
		return x;
	}

	/** t (the reply), ot (its post): the reply goes, at the wish of its writer or of the post's author. */
	Object deleteReply(Req r) {
		Account me = r.member();
		Post p = find(r.get("ot"));
		for (Reply x : p == null ? new ArrayList<Reply>() : p.replies) {
			if (x.t.equals(r.get("t")) && (x.author == me.no || p.owner == me.no)) {
				p.replies.remove(x);
				return Json.obj("s", 1);
			}
		}
		return Json.obj("s", -1, "sysType", "moodpost", "sysDesc", "This reply can't be deleted");
	}

	/** Opening a locked post or reply costs points; nothing here takes payment, so there are none. */
	Object unpaid(Req r) {
		r.member();
		return Json.obj("s", 0, "sysType", "pay", "sysDesc", "Not enough points");
	}
}
