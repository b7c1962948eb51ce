package backend;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shop: gifts (store gifts, bought with points and carrying a PIN for the shop, and crystal gifts),
 * received and sent, opening them and the thank-you reply; women's wishes and the men's wish list;
 * the catalogues and prices of the gift shop, the top-up pages, the VIP store and the sticker packs;
 * the purchase checks; the Play purchase verification; the promotion lists and the small web pages
 * the app shows. Nothing here takes payment: a member has the points and crystals a new member has
 * (none) and nothing adds to them, so every paid step answers unpaid (not enough points, no
 * purchase), and no Play purchase verifies, as this host has no Play key (playKey stays null unless
 * a test sets one). Gifts and wishes are what members did; art is a plain square per name.
 */
public final class ShopArea implements Backend.Area {
	/** The points and crystals a new member has; nothing here sells or grants any. */
	static final int NEW_MEMBER_POINTS = 0, NEW_MEMBER_CRYSTALS = 0;
	static final long DAY = 24 * 60 * 60 * 1000L;
	/** Days a gift can be opened (a store gift's PIN redeemed) after it is given. */
	static final int GIFT_DAYS = 30;
	public static final int STORE_GIFT = 8, CRYSTAL_GIFT = 1;

	/** The gift shop: category ename, name, then its products as pid, name, price in points. */
	static final Object[][] GIFT_SHOP = {
		{ "coffee", "Coffee", 101, "Latte", 60, 102, "Cappuccino", 70 },
		{ "sweets", "Sweets", 201, "Chocolate box", 120, 202, "Cheesecake", 150 },
		{ "flowers", "Flowers", 301, "Rose bouquet", 300 } };
	/** Crystal gifts: id, name, crystals. */
	static final Object[][] CRYSTAL_GIFTS = { { "1", "Rose", 50 }, { "2", "Teddy bear", 200 }, { "3", "Diamond ring", 1000 } };
	/** Sticker packs: item no, title, points, crystals. */
	static final Object[][] STICKER_PACKS = { { 1001, "Happy cats", 100, 300 }, { 1002, "Lovely dogs", 100, 300 } };
	/** Play products by kind (the IAP's keys): id, name, price text, currency, discount. */
	static final String[][] PLAY_PRODUCTS = {
		{ "vip", "vip_1m", "VIP 1 month", "390", "TWD", "" }, { "vip", "vip_3m", "VIP 3 months", "990", "TWD", "-15%" },
		{ "likes", "likes_30", "30 likes", "90", "TWD", "" }, { "likes", "likes_100", "100 likes", "250", "TWD", "-17%" },
		{ "advancedvip", "advancedvip_1m", "Advanced VIP 1 month", "590", "TWD", "" } };
	/** Top-up product kinds: ct, name, what it gives. */
	static final String[][] PRODUCT_TYPES = { { "vip", "VIP membership", "Chat freely and see who likes you" },
		{ "ipoint", "Points", "Send store gifts and open chats" }, { "crystal", "Crystals", "Buy sticker packs and crystal gifts" } };
	/** What points buy in the coin shop: kind, case id, name, points. */
	static final String[][] POINT_CASES = { { "vip", "pv30", "VIP 30 days", "300" }, { "vip", "pv90", "VIP 90 days", "800" } };
	/** The mobile games of the promotions: id, title, statement, package, start activity. */
	static final String[][] GAMES = { { "1", "Tile Garden", "Reach level 10 for 3 free VIP days", "example.tilegarden", "example.tilegarden.Start" },
		{ "2", "Star Racer", "Win 5 races for 5 free VIP days", "example.starracer", "example.starracer.Main" } };
	static final int INVITE_VIP_DAYS = 3;

	/** One gift; a store gift's id is also its familymart_gift_id. */
	public static final class Gift {
		public final int id, from, to, type, product;
		public final String title, msg;
		public final long given;
		public long opened;
		public String pin = "", reply;

		Gift(int id, int from, int to, int type, int product, String title, String msg, long given) {
			this.id = id;
			this.from = from;
			this.to = to;
			this.type = type;
			this.product = product;
			this.title = title;
			this.msg = msg;
			this.given = given;
		}

		boolean expired(long now) {
			return now > given + GIFT_DAYS * DAY;
		}
	}

	/** A woman's wish for a gift of the gift shop. */
	public static final class Wish {
		public final int id, owner, product;
		public final String thought;
		public final long made = System.currentTimeMillis();
		public boolean live = true;

		Wish(int id, int owner, int product, String thought) {
			this.id = id;
			this.owner = owner;
			this.product = product;
			this.thought = thought;
		}
	}

	private Backend b;
	private int nextId = 1;
	public final List<Gift> gifts = new ArrayList<Gift>();
	public final List<Wish> wishes = new ArrayList<Wish>();
	/** man -> the wishes he dropped from his list */
	public final Map<Integer, Set<Integer>> dropped = new HashMap<Integer, Set<Integer>>();
	/** the Play purchases that verified, each its purchase data, in order */
	public final List<Map<String, Object>> playOrders = new ArrayList<Map<String, Object>>();
	/** the orders members opened before paying in the Play store: pay_id -> member no */
	public final Map<Integer, Integer> deals = new LinkedHashMap<Integer, Integer>();
	/** The key Play signs this app's purchases with. This host has none, so nothing verifies; a test may set one. */
	public PublicKey playKey;

	@Override
	public void register(Backend b) {
		this.b = b;
		b.on("/gbox/gbox_new_gift_list.php", r -> giftList(r, true));
		b.on("/gbox/gbox_new_gift_list_presented.php", r -> giftList(r, false));
		b.on("/gbox/gbox_new_open.php", this::open);
		b.on("/gbox/gbox_new_open_all.php", this::openAll);
		b.on("/gbox/gbox_new_fetch_get_gift.php", r -> fetch(r, true));
		b.on("/gbox/gbox_new_fetch_presented.php", r -> fetch(r, false));
		b.on("/gbox/familymart_get_gift.php", r -> storeGift(r, true));
		b.on("/gbox/familymart_get_gift_self.php", r -> storeGift(r, false));
		b.on("/ilife/familymart/brand12/api/gift_reply.php", this::reply);
		b.on("/gbox/familymart_give_gift.php", r -> Json.obj("status", 995, "msg", unpaid(r.member(), "ipoint")));
		b.on("/gbox/app_gift_list.php", this::crystalGifts);
		b.on("/gbox/app_gift_send.php", r -> Json.obj("s", -3, "sysType", "pay", "sysDesc", unpaid(r.member(), "crystal")));
		b.on("/gbox/art.php", r -> Backend.square(r.get("n", ""), 64)); // this host has no product art
		b.on("/gt/interest/index.php", "giftProduct", r -> giftShop(r, false));
		b.on("/gt/interest/index.php", "wishProduct", r -> giftShop(r, true));
		b.on("/gt/interest/index.php", "wishCheck", this::wishCheck);
		b.on("/gt/interest/index.php", "wishMake", this::wishMake);
		b.on("/gt/interest/index.php", "wishRecord", this::wishRecord);
		b.on("/gt/interest/index.php", "wishDrop", this::wishDrop);
		b.on("/user/app_pay_ipoint_checkV2.php", this::payCheck);
		b.on("/user/app_pay_ipoint_check.php", r -> Json.obj("s", 0, "title", "", "sysDesc", unpaid(r.member(), "ipoint")));
		b.on("/interest/app_interest_pay.php", r -> Json.obj("s", 0, "sysType", "pay", "sysDesc", unpaid(r.member(), "ipoint")));
		b.on("/pay/apps.google.iap.php", this::iap);
		b.on("/api/apps/pay/apps.google.iap.php", this::iap);
		b.on("/pay/apps.google.checkout.php", this::checkout);
		b.on("/pay/apps.google_serial.checkout.php", this::checkout);
		b.on("/pay/apps.google.pay_deal.php", this::deal);
		b.on("/pay/android/apps_value.api.php", this::topUp);
		b.on("/pay/android/apps_region.api.php", this::topUp);
		b.on("/pay/android/apps_ptype.api.php", this::payType);
		b.on("/pay/android/apps_point_product.api.php", r -> pointShop(r.member(), Json.obj("s", 1)));
		b.on("/pay/android/apps_point_buy.api.php", this::pointBuy);
		b.on("/pay/android/apps_apply_cancel.api.php", this::cancel);
		b.on("/pay/android/apps_clause.api.php", r -> page("Love plan rules", "<p>The love plan is a six-month VIP plan. "
				+ "If you meet no one within six months, the plan is extended free of charge.</p>"));
		b.on("/chat/app_chat_expression_detail.php", this::pack);
		b.on("/chat/app_chat_expression_pay.php", this::packPay);
		b.on("/chat/app_chat_expression_sample.php", this::packSample);
		b.on("/drive/index.php", "main", this::missions);
		b.on("/drive/index.php", "list", this::games);
		b.on("/promotion/game.php", this::gameList);
		b.on("/app_event.php", this::invitePage);
		b.on("/ilife/familymart/brand12/data.php", r -> page("Store gifts", "<p>Open a store gift to see its PIN. Show the PIN "
				+ "at the shop's counter within " + GIFT_DAYS + " days of the gift to take it home.</p>"));
	}

	// ---- state

	/** The points of a member (what a new member has: nothing here sells or grants any). */
	public int points(Account a) {
		return NEW_MEMBER_POINTS;
	}

	public int crystals(Account a) {
		return NEW_MEMBER_CRYSTALS;
	}

	/** A gift from one member to another, as a paid send leaves it: a store gift (product a pid of the gift shop) or a crystal gift (product a crystal gift id). */
	public Gift give(Account from, Account to, int type, int product, String msg) {
		Object[] p = type == STORE_GIFT ? shopProduct(product) : crystalGift(String.valueOf(product));
		Gift g = new Gift(nextId++, from.no, to.no, type, product, (String) p[1], msg, System.currentTimeMillis());
		gifts.add(g);
		return g;
	}

	/** A woman's wish, as wishMake leaves it: it replaces her earlier wish. */
	public Wish wish(Account a, int product, String thought) {
		for (Wish w : wishes) {
			if (w.owner == a.no)
				w.live = false;
		}
		Wish w = new Wish(nextId++, a.no, product, thought);
		wishes.add(w);
		return w;
	}

	/** {pid, name, price, category ename} of the gift shop, or null. */
	static Object[] shopProduct(int pid) {
		for (Object[] c : GIFT_SHOP) {
			for (int i = 2; i < c.length; i += 3) {
				if (((Integer) c[i]) == pid)
					return new Object[] { pid, c[i + 1], c[i + 2], c[0] };
			}
		}
		return null;
	}

	static Object[] crystalGift(String id) {
		for (Object[] g : CRYSTAL_GIFTS) {
			if (g[0].equals(id))
				return g;
		}
		return null;
	}

	/** The unpaid answer: what the member has of what the step costs in. */
	String unpaid(Account me, String t) {
		return "crystal".equals(t) ? "Not enough crystals: you have " + crystals(me) : "Not enough points: you have " + points(me);
	}

	String artUrl(Req r, String name) {
		try {
			return r.url("/gbox/art.php?n=" + java.net.URLEncoder.encode(name, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	static String when(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	// ---- gifts

	/** page (from 0), page_data: the member's received (or given) gifts, newest first; s (status) 0 past the last page. */
	Object giftList(Req r, boolean received) {
		Account me = r.member();
		long now = System.currentTimeMillis();
		List<Gift> mine = new ArrayList<Gift>();
		int fresh = 0;
		for (Gift g : gifts) {
			if ((received ? g.to : g.from) == me.no && b.account(received ? g.from : g.to) != null) {
				mine.add(0, g);
				if (g.opened == 0 && !g.expired(now))
					fresh++;
			}
		}
		int size = Math.max(1, r.getInt("page_data", 10)), from = Math.max(0, r.getInt("page", 0)) * size;
		List<Object> data = new ArrayList<Object>();
		String p = received ? "give_" : "get_";
		for (int i = from; i < mine.size() && i < from + size; i++) {
			Gift g = mine.get(i);
			Account o = b.account(received ? g.from : g.to);
			Map<String, Object> m = Json.obj("id", g.id, "YMD", when(g.given).substring(0, 10), "title", g.title, "type", g.type,
					"msg", g.msg, "img", artUrl(r, g.title), "create_d", when(g.given), "expire_dt", when(g.given + GIFT_DAYS * DAY),
					p + "user_no", String.valueOf(o.no), p + "user_sex", o.gender, p + "user_pic", b.area(PeopleArea.class).photoUrl(r, o),
					p + "user_age", String.valueOf(o.age()), p + "user_from", Places.name(o.city),
					p + "user_job", b.area(PeopleArea.class).profile(o).job, p + "user_nickname", o.nickname,
					p + "vip_level", o.vip, p + "online", b.loggedIn(o) ? 1 : 0);
			if (g.type == STORE_GIFT) {
				m.put("is_reply", g.reply == null ? 0 : 1);
				m.put("familymart_gift_id", g.id);
				m.put("familymart_gift_pin", received ? g.pin : "");
				m.put("familymart_gift_open_status", g.opened > 0 ? 1 : 0);
				m.put("familymart_gift_open_dt", g.opened > 0 ? when(g.opened) : "");
				m.put("familymart_gift_recycle", g.opened == 0 && g.expired(now) ? 1 : 0);
			}
			data.add(m);
		}
		if (data.isEmpty())
			return Json.obj("s", 0, "status", 0, "data", data);
		return Json.obj("s", 1, "status", 1, "new_cnt", fresh, "data", data);
	}

	/** The gift id given to the member, or null. */
	Gift received(Account me, int id, boolean store) {
		for (Gift g : gifts) {
			if (g.id == id && g.to == me.no && (g.type == STORE_GIFT) == store)
				return g;
		}
		return null;
	}

	/** Opens a gift the member got, within its days; a store gift gets its PIN. */
	boolean openGift(Gift g, long now) {
		if (g.expired(now) && g.opened == 0)
			return false;
		if (g.opened == 0) {
			g.opened = now;
			if (g.type == STORE_GIFT)
				g.pin = String.format("%012d", Long.parseLong(b.token(6), 16) % 1000000000000L);
		}
		return true;
	}

	/** gid: opens one store gift; status 1 with data, its PIN; 0 for an unknown or expired one. */
	Object open(Req r) {
		Gift g = received(r.member(), r.getInt("gid", 0), true);
		if (g == null || !openGift(g, System.currentTimeMillis()))
			return Json.obj("status", 0, "sysDesc", "This gift can no longer be opened");
		return Json.obj("status", 1, "data", g.pin);
	}

	/** Opens every gift the member got that can still be opened. */
	Object openAll(Req r) {
		Account me = r.member();
		long now = System.currentTimeMillis();
		int n = 0;
		for (Gift g : gifts) {
			if (g.to == me.no && g.opened == 0 && openGift(g, now))
				n++;
		}
		return Json.obj("status", 1, "count", n);
	}

	/** gid: one crystal gift the member got (or gave); status 0 closes the page (unknown or expired). */
	Object fetch(Req r, boolean received) {
		Account me = r.member();
		int id = r.getInt("gid", 0);
		for (Gift g : gifts) {
			if (g.id == id && g.type != STORE_GIFT && (received ? g.to : g.from) == me.no && !g.expired(System.currentTimeMillis()))
				return Json.obj("status", 1, "data", Json.obj("title", g.title, "img", artUrl(r, g.title), "msg", g.msg,
						"expire_dt", when(g.given + GIFT_DAYS * DAY), "type", g.type));
		}
		return Json.obj("status", 0);
	}

	/** gid: one store gift the member got (or gave), with its PIN once opened. */
	Object storeGift(Req r, boolean received) {
		Account me = r.member();
		int id = r.getInt("gid", 0);
		for (Gift g : gifts) {
			if (g.id == id && g.type == STORE_GIFT && (received ? g.to : g.from) == me.no)
				return Json.obj("status", 1, "data", Json.obj("from_user_no", String.valueOf(g.from),
						"reply_msg_id", g.reply == null ? null : String.valueOf(g.id), "product_name", g.title, "msg", g.msg,
						"create_dt", when(g.given), "open_status", g.opened > 0 ? "1" : "0", "open_dt", g.opened > 0 ? when(g.opened) : "",
						"pin", received ? g.pin : ""));
		}
		return Json.obj("status", 0);
	}

	/** m 1, msg, gid: the receiver thanks the giver of a store gift, once. */
	Object reply(Req r) {
		Gift g = received(r.member(), r.getInt("gid", 0), true);
		String msg = r.get("msg", "").trim();
		if (g == null || g.reply != null)
			return Json.obj("s", -1, "sysDesc", "This gift cannot be answered");
		if (msg.length() == 0)
			return Json.obj("s", -1, "sysDesc", "Please write your thanks");
		g.reply = msg;
		return Json.obj("s", 1);
	}

	/** The crystal gifts GiftBox shows. */
	Object crystalGifts(Req r) {
		r.member();
		List<Object> l = new ArrayList<Object>();
		for (Object[] g : CRYSTAL_GIFTS)
			l.add(Json.obj("id", g[0], "name", g[1], "url", artUrl(r, (String) g[1]), "crystal", String.valueOf(g[2])));
		return l;
	}

	// ---- the gift shop and wishes

	/** The gift shop's categories (pic) and their products (product, by ename); a wish's products also carry pid. */
	Object giftShop(Req r, boolean forWish) {
		r.member();
		List<Object> pic = new ArrayList<Object>();
		Map<String, Object> product = new LinkedHashMap<String, Object>();
		for (Object[] c : GIFT_SHOP) {
			pic.add(Json.obj("ename", c[0], "cname", c[1], "url", artUrl(r, (String) c[1]), "type", "1"));
			List<Object> l = new ArrayList<Object>();
			for (int i = 2; i < c.length; i += 3) {
				Map<String, Object> p = Json.obj("sendid", c[i], "pname", c[i + 1], "price", c[i + 2]);
				if (forWish)
					p.put("pid", c[i]);
				l.add(p);
			}
			product.put((String) c[0], l);
		}
		return Json.obj("s", 1, "pic", pic, "product", product);
	}

	Wish liveWish(int owner) {
		for (Wish w : wishes) {
			if (w.owner == owner && w.live)
				return w;
		}
		return null;
	}

	/** Whether a woman may make a wish: wished 0, or -2 with notice when a new one would replace hers. */
	Object wishCheck(Req r) {
		Account me = r.member();
		if (!"F".equals(me.gender))
			return Json.obj("s", -1, "sysDesc", "Only women make wishes");
		Wish w = liveWish(me.no);
		if (w == null)
			return Json.obj("s", 1, "wished", 0);
		return Json.obj("s", 1, "wished", -2, "notice", "Your wish for " + shopProduct(w.product)[1] + " stands. A new wish replaces it.");
	}

	/** thought, gift (a pid): s 1; -4 without a thought, -5 for no such gift, -6 for a man. */
	Object wishMake(Req r) {
		Account me = r.member();
		if (!"F".equals(me.gender))
			return Json.obj("s", -6, "sysDesc", "Only women make wishes");
		String thought = r.get("thought", "").trim();
		if (thought.length() == 0)
			return Json.obj("s", -4, "sysDesc", "Please write your wish");
		if (shopProduct(r.getInt("gift", 0)) == null)
			return Json.obj("s", -5, "sysDesc", "No such gift");
		wish(me, r.getInt("gift", 0), thought);
		return Json.obj("s", 1);
	}

	/**
	 * size, page (from 1): the women's standing wishes, newest first, less those the member dropped;
	 * nxtUri is the next page's whole URL, null on the last. A woman is shown by name only to whom
	 * she is open (a VIP); nothing here opens her to others, as that is paid.
	 */
	Object wishRecord(Req r) {
		Account me = r.member();
		Set<Integer> gone = dropped.containsKey(me.no) ? dropped.get(me.no) : new HashSet<Integer>();
		List<Wish> l = new ArrayList<Wish>();
		for (Wish w : wishes) {
			if (w.live && w.owner != me.no && !gone.contains(w.id) && b.account(w.owner) != null)
				l.add(0, w);
		}
		int size = Math.max(1, r.getInt("size", 10)), page = Math.max(1, r.getInt("page", 1));
		List<Object> d = new ArrayList<Object>();
		for (Wish w : Req.slice(l, (page - 1) * size, size)) {
			Account o = b.account(w.owner);
			Object[] p = shopProduct(w.product);
			d.add(Json.obj("id", w.id, "target_no", String.valueOf(o.no), "nickname", o.nickname, "pic", b.area(PeopleArea.class).photoUrl(r, o),
					"age", o.age(), "from", Places.name(o.city), "job", b.area(PeopleArea.class).profile(o).job, "constellation", PeopleArea.sign(o.birth),
					"vip_level", o.vip, "online", b.loggedIn(o) ? 1 : 0, "gift", w.product, "gift_name", p[1], "gift_img", artUrl(r, (String) p[1]),
					"thought", w.thought, "create_dt", when(w.made), "distance", PeopleArea.distance(me, o),
					"each", 0, "relation", me.vip == 1 ? 1 : 0, "available", 1));
		}
		return Json.obj("s", 1, "d", d, "nxtUri", l.size() > page * size ? r.next("page", page + 1) : null);
	}

	/** id: the member no longer sees this wish in the list. */
	Object wishDrop(Req r) {
		Account me = r.member();
		if (!dropped.containsKey(me.no))
			dropped.put(me.no, new HashSet<Integer>());
		dropped.get(me.no).add(r.getInt("id", 0));
		return Json.obj("s", 1);
	}

	// ---- purchase checks

	/**
	 * sid (a price, or what is to be opened), t (ipoint, crystal, chat, interest, vip...): the
	 * purchase-check dialog's offer. Nothing is open and the member has nothing to pay with, so it
	 * answers s 0 with the ways to top up (ct), to get crystals and to invite friends.
	 */
	Object payCheck(Req r) {
		Account me = r.member();
		String t = r.get("t", "ipoint");
		List<Object> d = new ArrayList<Object>();
		if ("crystal".equals(t)) {
			d.add(Json.obj("ct", "crystal", "txt", "Buy crystals"));
			d.add(Json.obj("type", "getCrystal", "txt", "Get free crystals"));
		} else {
			d.add(Json.obj("ct", "ipoint", "txt", "Buy points"));
			d.add(Json.obj("ct", "vip", "txt", "Become a VIP"));
		}
		d.add(Json.obj("type", "invite", "txt", "Invite friends for free VIP days"));
		return Json.obj("s", 0, "sysType", "pay", "sysDesc", unpaid(me, t), "d", d);
	}

	// ---- the Play store

	/** The store's Play products (iap, by kind), their prices and texts. */
	@SuppressWarnings("unchecked")
	Object iap(Req r) {
		r.member();
		Map<String, Object> iap = new LinkedHashMap<String, Object>(), price = new LinkedHashMap<String, Object>(),
				msg = new LinkedHashMap<String, Object>();
		for (String[] p : PLAY_PRODUCTS) {
			if (!iap.containsKey(p[0]))
				iap.put(p[0], new ArrayList<Object>());
			((List<Object>) iap.get(p[0])).add(p[1]);
			price.put(p[1], Integer.parseInt(p[3]));
			msg.put(p[1], Json.obj("iapProductname", p[2], "product", p[3], "amount", p[3], "currency", p[4], "discount", p[5]));
		}
		return Json.obj("s", 1, "iap", iap, "iapPrice", price, "discountMsg", msg,
				"nonPMsg", "Purchases are not available on this device.");
	}

	/**
	 * gD (the purchase data), gS (Play's signature of it): s 1 for a purchase of this app's product
	 * whose signature verifies with playKey, -4 for one verified before (it may be consumed), -1
	 * otherwise. This host has no Play key, so it verifies nothing.
	 */
	@SuppressWarnings("unchecked")
	Object checkout(Req r) throws Exception {
		Account me = r.member();
		String data = r.get("gD", "");
		boolean signed = false;
		if (playKey != null) {
			try {
				Signature s = Signature.getInstance("SHA1withRSA");
				s.initVerify(playKey);
				s.update(data.getBytes(StandardCharsets.UTF_8));
				signed = s.verify(Base64.getDecoder().decode(r.get("gS", "")));
			} catch (IllegalArgumentException e) {
				signed = false;
			}
		}
		Map<String, Object> p = signed ? (Map<String, Object>) Json.parse(data) : null;
		if (p == null || !isPlayProduct(String.valueOf(p.get("productId"))))
			return Json.obj("s", -1, "sysDesc", "The purchase could not be verified");
		for (Map<String, Object> o : playOrders) {
			if (o.get("purchaseToken").equals(p.get("purchaseToken")))
				return Json.obj("s", -4, "sysDesc", "This purchase was counted before");
		}
		p.put("member", me.no);
		playOrders.add(p);
		return Json.obj("s", 1);
	}

	static boolean isPlayProduct(String id) {
		for (String[] p : PLAY_PRODUCTS) {
			if (p[1].equals(id))
				return true;
		}
		return false;
	}

	/** NO (the member), ticket_type: opens an order (pay_id) for the Play purchase to carry; nothing is paid yet. */
	Object deal(Req r) {
		Account me = r.member();
		if (r.getInt("NO", 0) != me.no)
			return Json.obj("s", -1, "sysDesc", "Please log in again");
		int id = nextId++;
		deals.put(id, me.no);
		return Json.obj("s", 1, "pay_id", String.valueOf(id));
	}

	// ---- the top-up pages

	/** The member's points (iCoins), the regions (their own country first chosen) and the product kinds. */
	Object topUp(Req r) {
		Account me = r.member();
		List<Object> region = new ArrayList<Object>(), types = new ArrayList<Object>();
		for (String[] c : Places.children(""))
			region.add(Json.obj("val", c[0], "txt", c[1], "def", c[0].equals(Places.country(me.city))));
		for (String[] t : PRODUCT_TYPES)
			types.add(Json.obj("ct", t[0], "txt", t[1], "show", t[2], "remark", 0));
		return Json.obj("s", 1, "iCoins", points(me), "Region", region, "ProductType", types, "inviteBanner", "1");
	}

	/** site, mode (a product kind): s 1 leads to the payment page (no RUrl); -1 for no such kind. */
	Object payType(Req r) {
		r.member();
		for (String[] t : PRODUCT_TYPES) {
			if (t[0].equals(r.get("mode")))
				return Json.obj("s", 1, "RUrl", null, "ct", t[0], "txt", t[1], "sysDesc", "No payment can be taken on this host.");
		}
		return Json.obj("s", -1, "sysDesc", "No such product");
	}

	/** The coin shop: what points buy, and the member's points. */
	Map<String, Object> pointShop(Account me, Map<String, Object> m) {
		Map<String, List<Object>> byKind = new LinkedHashMap<String, List<Object>>();
		for (String[] c : POINT_CASES) {
			if (!byKind.containsKey(c[0]))
				byKind.put(c[0], new ArrayList<Object>());
			byKind.get(c[0]).add(Json.obj("cid", c[1], "currency", "points", "cid_name", c[2], "cid_amount", c[3], "remark", ""));
		}
		List<Object> product = new ArrayList<Object>();
		for (String[] t : PRODUCT_TYPES) {
			if (byKind.containsKey(t[0]))
				product.add(Json.obj("ct_show", Json.obj("ct", t[0], "txt", t[1], "show", "Paid with points"), "ct_case", byKind.get(t[0])));
		}
		m.put("iCoins", points(me));
		m.put("Product", product);
		return m;
	}

	/** ptype_id, prod_no: buying with points, which a member does not have; the answer carries the shop again. */
	Object pointBuy(Req r) {
		Account me = r.member();
		for (String[] c : POINT_CASES) {
			if (c[1].equals(r.get("prod_no")))
				return pointShop(me, Json.obj("s", 0, "sysDesc", "Not enough points: " + c[2] + " costs " + c[3] + ", you have " + points(me)));
		}
		return pointShop(me, Json.obj("s", -1, "sysDesc", "No such product"));
	}

	/** The member's subscriptions that can be cancelled (none: nothing is sold here); opt=apply_cancel with cancel_id cancels them. */
	Object cancel(Req r) {
		r.member();
		if ("apply_cancel".equals(r.get("opt")))
			return Json.obj("s", -1, "sysDesc", "No such subscription");
		return Json.obj("s", 1, "Product", new ArrayList<Object>());
	}

	// ---- sticker packs

	Object[] stickerPack(int no) {
		for (Object[] p : STICKER_PACKS) {
			if (((Integer) p[0]) == no)
				return p;
		}
		return null;
	}

	/** t (a pack no): its title, icon, prices, whether the member bought it (no one has) and its sample page. */
	Object pack(Req r) {
		r.member();
		Object[] p = stickerPack(r.getInt("t", 0));
		if (p == null)
			return Json.obj("s", -1, "sysType", "sticker", "sysDesc", "No such sticker pack");
		return Json.obj("s", 1, "d", Json.obj("title", p[1], "icon", artUrl(r, (String) p[1]), "point", String.valueOf(p[2]),
				"crystal", String.valueOf(p[3]), "bought", 0, "sample", r.url("/chat/app_chat_expression_sample.php")));
	}

	/** t, p_type: the pack's stickers for a member who bought it; no one has, so s 0. */
	Object packPay(Req r) {
		Account me = r.member();
		if (stickerPack(r.getInt("t", 0)) == null)
			return Json.obj("s", -1, "sysType", "sticker", "sysDesc", "No such sticker pack");
		return Json.obj("s", 0, "sysType", "pay", "sysDesc", unpaid(me, "crystal"));
	}

	/** The stickers of every pack, as the pack page shows them. */
	Object packSample(Req r) {
		StringBuilder sb = new StringBuilder();
		for (Object[] p : STICKER_PACKS) {
			sb.append("<h2>").append(p[1]).append("</h2><p>");
			for (int i = 1; i <= 4; i++)
				sb.append("<img width=\"64\" height=\"64\" src=\"").append(artUrl(r, p[1] + " " + i)).append("\">");
			sb.append("</p>");
		}
		return page("Sticker packs", sb.toString());
	}

	// ---- promotions

	/** imei: the free-VIP missions, inviting friends and playing games. */
	Object missions(Req r) {
		r.member();
		return Json.obj("s", 1, "mission", Json.obj("invite", Json.obj("invite", 1, "inviteVipDays", String.valueOf(INVITE_VIP_DAYS)),
				"handtour", Json.obj("show", 1, "statement", "Play a game and earn free VIP days")));
	}

	/** The games: as d (the app-driver list, JSON text) and as game with its statement (statment). */
	Object games(Req r) {
		r.member();
		List<Object> d = new ArrayList<Object>(), game = new ArrayList<Object>();
		for (String[] g : GAMES) {
			String store = "market://details?id=" + g[3];
			d.add(Json.obj("id", Integer.parseInt(g[0]), "name", g[1], "icon", artUrl(r, g[1]), "end_time", "", "location", store));
			game.add(Json.obj("icon", artUrl(r, g[1]), "title", g[1], "s_statement", g[2], "package_name", g[3], "startpoint", g[4], "gp_uri", store));
		}
		return Json.obj("s", 1, "d", Json.write(d), "statment", "Play these games to earn free VIP days", "game", game);
	}

	/** The recommended games, each with its banner. */
	Object gameList(Req r) {
		r.member();
		List<Object> game = new ArrayList<Object>();
		for (String[] g : GAMES)
			game.add(Json.obj("title", g[1], "s_statement", g[2], "statement", g[2], "icon", artUrl(r, g[1]), "pic", artUrl(r, g[1] + " banner"),
					"package_name", g[3], "startpoint", g[4], "gp_uri", "market://details?id=" + g[3]));
		return Json.obj("s", 1, "game", game);
	}

	/** The invite page: the member's invite code, which friends give when they register. */
	Object invitePage(Req r) {
		Account me = r.user();
		return page("Invite friends", me == null ? "<p>Please log in to see your invite code.</p>"
				: "<p>Your invite code is <b>" + me.no + "</b>. Friends enter it when they register.</p>");
	}

	static Req.Reply page(String title, String body) {
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1>" + body + "</body></html>";
		return new Req.Reply(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
	}
}
