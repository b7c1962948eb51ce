package backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The main screen's calls: the unread badges, the version check, the installed-apps survey, the
 * privacy terms page, the daily greeting offer and the members' own greeting statements. Other
 * areas report news for the badges with bump(no, key) (likes are counted from InterestArea); the
 * greeting send reads an own statement with statement(no, seq).
 */
public final class ShellArea implements Backend.Area {
	/** The counters the badge poll reports. */
	public static final List<String> KEYS = Arrays.asList("USR_VST", "TOTAL_INT", "DAT_NEW", "DAT_MIN", "WAL_NEW", "WAL_LIK",
			"WAL_MSG", "WAL_RPY", "PAY_MSG");
	static final int MAX_STATEMENTS = 5;

	/** The version code of the newest release; an app with a lower one is offered the update. */
	public int publishedVersion = 1;

	private Backend b;
	/** member no -> news for the badges, each {time, key} */
	private final Map<Integer, List<Object[]>> news = new HashMap<Integer, List<Object[]>>();
	/** member no -> the greeting statements they wrote */
	private final Map<Integer, List<Statement>> statements = new HashMap<Integer, List<Statement>>();
	private int nextSeq = 1;

	/** A member's own greeting; status 0 waits for review, 1 passed it. */
	static final class Statement {
		final int seq;
		final String word;
		int status;

		Statement(int seq, String word) {
			this.seq = seq;
			this.word = word;
		}
	}

	@Override
	public void register(Backend b) {
		this.b = b;
		b.on("/gt/misc/index.php", "unread", this::unread);
		b.on("/error_report/AndroidVer.php", r -> String.valueOf(publishedVersion));
		b.on("/user/app_install.php", r -> "install_list".equals(r.get("type")) ? Json.obj("s", 1, "d", new ArrayList<Object>()) : Json.obj("s", 1));
		b.on("/rules_protect.php", r -> new Req.Reply(200, "text/html; charset=UTF-8", ("<html><body><h3>Privacy</h3><p>We keep your profile, photos "
				+ "and messages to run the service, show your profile to other members as you choose, and delete them with your account."
				+ "</p></body></html>").getBytes(StandardCharsets.UTF_8)));
		b.on("/gt/chat/index.php", "fetchStmt", this::fetchStmt);
		b.on("/user/app_user_mod_stmt_custom.php", this::statements);
	}

	// ---- badges

	/** Something new for member no under one of KEYS (a visitor, a like, a date...), for the badge poll. */
	public void bump(int no, String key) {
		if (!KEYS.contains(key))
			throw new IllegalArgumentException("no badge " + key);
		synchronized (b) {
			List<Object[]> l = news.get(no);
			if (l == null)
				news.put(no, l = new ArrayList<Object[]>());
			l.add(new Object[] { System.currentTimeMillis(), key });
		}
	}

	/** ts: the ts of the last reply (0 at first); d counts the news after it (the likes from InterestArea). */
	Object unread(Req r) {
		Account a = r.member();
		long ts = (long) r.getDouble("ts", 0), now = System.currentTimeMillis();
		Map<String, Object> d = Json.obj();
		for (String k : KEYS)
			d.put(k, 0);
		d.put("TOTAL_INT", b.area(InterestArea.class).likesSince(a, ts));
		List<Object[]> l = news.get(a.no);
		for (Object[] n : l == null ? new ArrayList<Object[]>() : l) {
			if ((Long) n[0] > ts)
				d.put((String) n[1], (Integer) d.get(n[1]) + 1);
		}
		return Json.obj("s", 1, "ts", now, "d", d);
	}

	// ---- greetings

	/** The greeting offer of PeopleArea (presets, counts, free ones left) with the member's reviewed own statements and, for a man, the hidden mutual pairs. */
	@SuppressWarnings("unchecked")
	Object fetchStmt(Req r) {
		Account a = r.member();
		Map<String, Object> m = (Map<String, Object>) b.area(PeopleArea.class).statements(r);
		List<Object> own = new ArrayList<Object>();
		for (Statement s : list(a.no)) {
			if (s.status == 1)
				own.add(row(s));
		}
		m.put("stmt_custom", own);
		m.put("stmt_custom_status", 1);
		m.put("eachs", b.area(InterestArea.class).eachs(r, a));
		return m;
	}

	/** The member's own greetings: t=get lists them, t=set adds word (for review), t=del removes sid. */
	Object statements(Req r) {
		Account a = r.member();
		List<Statement> l = list(a.no);
		String t = r.get("t", "");
		if ("set".equals(t)) {
			String word = r.get("word", "").trim();
			if (word.length() == 0 || word.length() > 100)
				return Json.obj("s", -1, "sysDesc", "A greeting has 1 to 100 characters");
			if (l.size() >= MAX_STATEMENTS)
				return Json.obj("s", -2, "sysDesc", "You have " + MAX_STATEMENTS + " greetings already");
			Statement s = new Statement(nextSeq++, word);
			l.add(s);
			return Json.obj("s", 1, "sid", String.valueOf(s.seq), "status", String.valueOf(s.status), "word", s.word);
		}
		if ("del".equals(t)) {
			for (Iterator<Statement> i = l.iterator(); i.hasNext();) {
				if (String.valueOf(i.next().seq).equals(r.get("sid"))) {
					i.remove();
					return Json.obj("s", 1);
				}
			}
			return Json.obj("s", -1, "sysDesc", "No such greeting");
		}
		List<Object> rows = new ArrayList<Object>();
		for (Statement s : l)
			rows.add(row(s));
		return Json.obj("s", 1, "stmt_custom", rows);
	}

	/** The staff's review: member no's waiting greetings pass. */
	public void reviewStatements(int no) {
		synchronized (b) {
			for (Statement s : list(no))
				s.status = 1;
		}
	}

	/** Member no's reviewed greeting seq, or null: what the greeting send says for stmt_custom=1. */
	public String statement(int no, String seq) {
		synchronized (b) {
			for (Statement s : list(no)) {
				if (s.status == 1 && String.valueOf(s.seq).equals(seq))
					return s.word;
			}
			return null;
		}
	}

	/** Member no's greetings as {seq_id, word, status}. */
	public List<Map<String, Object>> statementsOf(int no) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		synchronized (b) {
			for (Statement s : list(no))
				l.add(row(s));
		}
		return l;
	}

	private List<Statement> list(int no) {
		List<Statement> l = statements.get(no);
		if (l == null)
			statements.put(no, l = new ArrayList<Statement>());
		return l;
	}

	private static Map<String, Object> row(Statement s) {
		return Json.obj("seq_id", s.seq, "word", s.word, "status", s.status);
	}
}
