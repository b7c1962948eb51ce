package backend;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Chat: one-to-one messages (text, sticker, photo, voice and the private-photo notices), the
 * listener's long poll on the IM host, a conversation's history in pages, unread counts, the
 * "top" favourites, the private-photo consent, the voice upload and the chat-each partners.
 * Message types are the app's new ones: 1 text, 2 sticker {id, url}, 3 photo {url}, 4 voice
 * {url, sec}, 5 private-photo notice {status, content}.
 */
public final class ChatArea implements Backend.Area {
	/** How long a listen call waits for news before it answers "nothing new". */
	static long WAIT_MS = 20000;
	static final int PAGE = 20;

	/** One message; id is also the listener's cursor. */
	public static final class Msg {
		public final long id, ts;
		public final int from, to, type;
		public String msg;
		public boolean read;

		Msg(long id, long ts, int from, int to, int type, String msg) {
			this.id = id;
			this.ts = ts;
			this.from = from;
			this.to = to;
			this.type = type;
			this.msg = msg;
		}

		int other(int me) {
			return from == me ? to : from;
		}
	}

	private Backend b;
	/** The listener's cursor: the id of the last message, above 0 even before the first (0 means "no cursor" to the app). */
	private long seq = 1;
	public final List<Msg> messages = new ArrayList<Msg>();
	/** who -> the members they put on top (favourites) */
	private final Map<Integer, Set<Integer>> tops = new HashMap<Integer, Set<Integer>>();
	/** member -> the client description the app sent at /chat/init */
	public final Map<Integer, String> nodeAgents = new HashMap<Integer, String>();

	@Override
	public void register(Backend b) {
		this.b = b;
		b.on("/im/index.php", this::listen);
		b.on("/im/index.php", "ClearCache", r -> Json.obj("s", listener(r) == null ? -1 : 1));
		b.on("/chat/init", this::init);
		b.on("/chat/sendMessage", this::send);
		b.on("/chat/detail", this::detail);
		b.on("/chat/clearUnread", this::clearUnread);
		b.on("/chat/addTop", r -> top(r, true));
		b.on("/chat/delTop", r -> top(r, false));
		b.on("/chat/regPrivate", this::askPrivate);
		b.on("/chat/authPrivate", this::grantPrivate);
		b.on("/chat/sticker", r -> Backend.square("sticker " + r.get("id", ""), 96)); // this host has no sticker art
		b.on("/upload/audio.php", this::audioUpload);
		b.on("/gt/chateach/index.php", this::chatEach);
	}

	// ---- what other areas read

	/** The favourite bits the app keeps per chat: 0x10 when who put other on top, 0x20 when other put who on top. */
	public int chatStatus(int who, int other) {
		return (tops(who).contains(other) ? 0x10 : 0) | (tops(other).contains(who) ? 0x20 : 0);
	}

	/** Unread messages to who. */
	public int unread(int who) {
		int n = 0;
		for (Msg m : messages) {
			if (m.to == who && !m.read && heard(who, m))
				n++;
		}
		return n;
	}

	// ---- calls

	/**
	 * The listener: CCUID, ts (the last nxtTs, absent at first). Without ts it answers at once with
	 * the unread messages; with ts it waits up to WAIT_MS for messages to or from the member after
	 * ts. s 1 with nxtTs, ppl and d; s 0 when nothing came.
	 */
	Object listen(Req r) throws InterruptedException {
		Account me = listener(r);
		if (me == null) { // one logged out hears nothing, after as long a wait as anyone (the app asks again at once)
			for (long end = System.currentTimeMillis() + WAIT_MS, left; (left = end - System.currentTimeMillis()) > 0;)
				b.wait(left);
			return Json.obj("s", -1, "unread", 0, "sysDesc", "Please log in again");
		}
		long after = r.getInt("ts", 0);
		List<Msg> news = new ArrayList<Msg>();
		if (after <= 0 || after > seq) { // no cursor, or one from before this server's messages
			for (Msg m : messages) {
				if (m.to == me.no && !m.read && heard(me.no, m))
					news.add(m);
			}
		} else {
			long deadline = System.currentTimeMillis() + WAIT_MS;
			while (true) {
				for (Msg m : messages) {
					if (m.id > after && (m.to == me.no || m.from == me.no) && heard(me.no, m))
						news.add(m);
				}
				long left = deadline - System.currentTimeMillis();
				if (!news.isEmpty() || left <= 0)
					break;
				b.wait(left);
			}
			if (news.isEmpty())
				return Json.obj("s", 0, "unread", unread(me.no));
		}
		return Json.obj("s", 1, "unread", unread(me.no), "nxtTs", seq, "ppl", ppl(r, me, news), "d", rows(news, me.no));
	}

	Object init(Req r) {
		Account me = r.member();
		nodeAgents.put(me.no, r.get("nodeAgent", ""));
		return Json.obj("s", 1);
	}

	/** uId (to), type 1 text, 2 sticker (msg {"id"}), 3 photo, 4 voice (msg {"url"[, "sec"]}): s 1 with uId and ts; -2 when the chat is closed by a block. */
	Object send(Req r) {
		Account me = r.member();
		Account to = b.account(r.getInt("uId", 0));
		int type = r.getInt("type", 1);
		String msg = r.get("msg", "").trim();
		if (closed(me, to) != null)
			return closed(me, to);
		if (type < 1 || type > 4 || msg.length() == 0)
			return Json.obj("s", -1, "sysDesc", "The message is empty");
		if (type > 1) {
			Object o;
			try {
				o = Json.parse(msg);
			} catch (IllegalArgumentException e) {
				o = null;
			}
			if (!(o instanceof Map))
				return Json.obj("s", -1, "sysDesc", "The message is empty");
			@SuppressWarnings("unchecked")
			Map<String, Object> m = (Map<String, Object>) o;
			if (type == 2) {
				if (m.get("id") == null)
					return Json.obj("s", -1, "sysDesc", "No such sticker");
				m.put("url", r.url("/chat/sticker?id=" + m.get("id")));
			} else if (!(m.get("url") instanceof String) || ((String) m.get("url")).length() == 0) {
				return Json.obj("s", -1, "sysDesc", "The file did not arrive");
			}
			msg = Json.write(m);
		}
		Msg m = add(me.no, to.no, type, msg);
		return Json.obj("s", 1, "uId", String.valueOf(m.id), "ts", String.valueOf(m.ts));
	}

	/**
	 * uId, nextKey (from an earlier page): the newest PAGE messages of the conversation (older than
	 * nextKey), the people, the favourite flags and the block state (1 I block, 2 I am blocked, 3
	 * both); nextKey while older ones remain.
	 */
	Object detail(Req r) {
		Account me = r.member();
		Account other = b.account(r.getInt("uId", 0));
		if (other == null)
			return Json.obj("s", -1, "sysDesc", "No such member");
		long before = r.params.containsKey("nextKey") ? r.getInt("nextKey", 0) : Long.MAX_VALUE;
		List<Msg> page = new ArrayList<Msg>();
		boolean more = false;
		for (int i = messages.size() - 1; i >= 0; i--) {
			Msg m = messages.get(i);
			if (m.id >= before || m.other(me.no) != other.no || (m.from != me.no && m.to != me.no))
				continue;
			if (page.size() == PAGE) {
				more = true;
				break;
			}
			page.add(m);
		}
		Map<String, Object> out = Json.obj("s", page.size(), "ppl", ppl(r, me, page), "data", rows(page, me.no),
				"favorite", tops(me.no).contains(other.no) ? "1" : "0", "fanSubscribe", tops(other.no).contains(me.no) ? "1" : "0",
				"block", String.valueOf((blocks(me.no, other.no) ? 1 : 0) | (blocks(other.no, me.no) ? 2 : 0)));
		if (more)
			out.put("nextKey", String.valueOf(page.get(page.size() - 1).id));
		@SuppressWarnings("unchecked")
		Map<String, Object> ppl = (Map<String, Object>) out.get("ppl");
		ppl.put(String.valueOf(other.no), person(r, other, me));
		return out;
	}

	/** uId: the messages from uId to the member are read. */
	Object clearUnread(Req r) {
		Account me = r.member();
		int from = r.getInt("uId", 0);
		for (Msg m : messages) {
			if (m.to == me.no && m.from == from)
				m.read = true;
		}
		return Json.obj("s", 1, "unread", unread(me.no));
	}

	Object top(Req r, boolean on) {
		Account me = r.member();
		Account other = b.account(r.getInt("uId", 0));
		if (other == null)
			return Json.obj("s", -1, "sysDesc", "No such member");
		if (on)
			tops(me.no).add(other.no);
		else
			tops(me.no).remove(other.no);
		return Json.obj("s", 1);
	}

	/** uId (the owner): the member (a woman or VIP) asks to see the owner's private photos; -9 when asked or allowed before. */
	Object askPrivate(Req r) {
		Account me = r.member(), owner = privatePeer(r, me);
		if (b.area(PeopleArea.class).privateAllowed(owner.no, me.no) || pendingAsk(me.no, owner.no) != null)
			return Json.obj("s", -9, "sysDesc", "You have asked already");
		add(me.no, owner.no, 5, Json.write(Json.obj("status", "0", "content", me.nickname + " would like to see your private photos")));
		return Json.obj("s", 1);
	}

	/** uId (who asked): the member lets uId see the member's private photos and tells uId so. */
	Object grantPrivate(Req r) {
		Account me = r.member(), viewer = privatePeer(r, me);
		for (Msg ask; (ask = pendingAsk(viewer.no, me.no)) != null;)
			ask.msg = ask.msg.replace("\"status\":\"0\"", "\"status\":\"1\"");
		if (!b.area(PeopleArea.class).privateAllowed(me.no, viewer.no)) {
			b.area(PeopleArea.class).grantPrivate(me.no, viewer.no);
			add(me.no, viewer.no, 5, Json.write(Json.obj("status", "1", "content", me.nickname + " has opened the private photos to you")));
		}
		return Json.obj("s", 1);
	}

	/** JSON {audioData: base64, audioType} to the audio host: {s, url}. */
	Object audioUpload(Req r) {
		byte[] data = Base64.getMimeDecoder().decode(r.get("audioData", ""));
		if (data.length == 0)
			return Json.obj("s", -1, "sysDesc", "The file is empty");
		return Json.obj("s", 1, "url", r.url(b.store(data, "amr")));
	}

	/** size, page: the members the caller can meet, newest match first, with nxtUri while more remain. */
	Object chatEach(Req r) {
		Account me = r.member();
		int size = Math.max(1, r.getInt("size", 15)), page = Math.max(0, r.getInt("page", 0));
		List<Account> all = partners(me);
		List<Object> d = new ArrayList<Object>();
		for (Account a : Req.slice(all, page * size, size)) {
			Map<String, Object> m = b.area(PeopleArea.class).member(r, me, a);
			m.put("online", m.get("is_online"));
			m.put("from", Places.name(a.city));
			d.add(m);
		}
		return Json.obj("s", 1, "d", d, "nxtUri", (page + 1) * size < all.size() ? r.next("page", page + 1) : "");
	}

	// ---- helpers

	/** Why me may not write to `to`, or null: no such member, a man without VIP, or a block either way (s -2). */
	Map<String, Object> closed(Account me, Account to) {
		if (to == null || to.no == me.no)
			return Json.obj("s", -1, "sysDesc", "No such member");
		if (!me.free())
			return Json.obj("s", -1, "sysDesc", "Chatting is for VIP members");
		if (blocks(me.no, to.no) || blocks(to.no, me.no))
			return Json.obj("s", -2, "sysDesc", "This chat is closed");
		return null;
	}

	/** A message from one member to another; one to a member who must pay to answer (a man without VIP) waits on the paid-message badge. */
	Msg add(int from, int to, int type, String msg) {
		long ts = System.currentTimeMillis(); // later messages keep later times, so they sort after
		if (!messages.isEmpty())
			ts = Math.max(ts, messages.get(messages.size() - 1).ts + 1);
		Msg m = new Msg(++seq, ts, from, to, type, msg);
		messages.add(m);
		Account a = b.account(to);
		if (a != null && !a.free())
			b.area(ShellArea.class).bump(to, "PAY_MSG");
		b.notifyAll();
		return m;
	}

	/** The other member (uId) of a private-photo step, which women and VIP members take. */
	private Account privatePeer(Req r, Account me) {
		Account o = b.account(r.getInt("uId", 0));
		if (o == null || o.no == me.no)
			throw new Req.Refused(200, -1, "No such member");
		if (!me.free())
			throw new Req.Refused(200, -1, "This is for VIP members");
		return o;
	}

	private Msg pendingAsk(int asker, int owner) {
		for (Msg m : messages) {
			if (m.type == 5 && m.from == asker && m.to == owner && m.msg.contains("\"status\":\"0\""))
				return m;
		}
		return null;
	}

	/** The listener's member: by its CCUID, else by the session. */
	private Account listener(Req r) {
		String ccuid = r.get("CCUID", "");
		for (Account a : b.accounts()) {
			if (a.ccuid.equals(ccuid))
				return a;
		}
		return r.user();
	}

	private List<Object> rows(List<Msg> list, int me) {
		List<Object> d = new ArrayList<Object>();
		for (Msg m : list) {
			d.add(Json.obj("uId", String.valueOf(m.id), "ts", String.valueOf(m.ts), "self", m.from == me ? 1 : 0,
					"otherUId", String.valueOf(m.other(me)), "type", m.type, "msg", m.msg));
		}
		return d;
	}

	/** The member and everyone in the messages, keyed by no, as MessagePauser reads them. */
	private Map<String, Object> ppl(Req r, Account me, List<Msg> list) {
		Map<String, Object> ppl = new LinkedHashMap<String, Object>();
		ppl.put(String.valueOf(me.no), person(r, me, me));
		for (Msg m : list) {
			Account a = b.account(m.other(me.no));
			if (a != null)
				ppl.put(String.valueOf(a.no), person(r, a, me));
		}
		return ppl;
	}

	private Map<String, Object> person(Req r, Account a, Account me) {
		boolean blocked = a.no != me.no && (blocks(me.no, a.no) || blocks(a.no, me.no));
		return Json.obj("user_sex", a.gender, "user_nickname", a.nickname, "vip_level", a.vip, "user_age", a.age(),
				"user_city", Places.name(a.city), "user_photo", b.area(PeopleArea.class).photoUrl(r, a), "block_data", blocked ? "1" : "0");
	}

	private Set<Integer> tops(int who) {
		Set<Integer> s = tops.get(who);
		if (s == null)
			tops.put(who, s = new HashSet<Integer>());
		return s;
	}

	/** Whether who hears of a message of theirs: the other member is still a member and not blocked by who. */
	private boolean heard(int who, Msg m) {
		return b.account(m.other(who)) != null && !blocks(who, m.other(who));
	}

	/** Whether who has blocked whom (the people area keeps the block lists). */
	boolean blocks(int who, int whom) {
		return b.area(PeopleArea.class).blocks(who, whom);
	}

	/** The members the caller and who both said yes to (the interest area keeps the answers), newest match first; none blocked. */
	List<Account> partners(Account me) {
		InterestArea likes = b.area(InterestArea.class);
		List<Account> l = new ArrayList<Account>();
		List<Long> since = new ArrayList<Long>();
		for (Account a : b.accounts()) {
			if (a.no == me.no || !likes.liked(me.no, a.no) || !likes.liked(a.no, me.no) || blocks(me.no, a.no) || blocks(a.no, me.no))
				continue;
			long ts = Math.max(likes.answer(me.no, a.no).ts, likes.answer(a.no, me.no).ts);
			int at = 0;
			while (at < since.size() && since.get(at) >= ts)
				at++;
			since.add(at, ts);
			l.add(at, a);
		}
		return l;
	}
}
