package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Push and background work: the install referrers the app reports, the receipts its phones send
 * for push messages, the quick replies typed into a message's notification popup (a guestbook
 * message or a chat line, both reaching the other member as a chat message) and the pay check of
 * a notification's paid path on the api host. The purchase re-check at login goes to the shop's
 * Play verification. This host has no push service: a test delivers messages as it would.
 */
public final class PushArea implements Backend.Area {
	/** The salts the app signs these reports with (GA_recevier, GCMIntentService). */
	static final String REFERRER_SALT = "YOUR_TOKEN_SALT", CALLBACK_SALT = "PUSH_CALLBACK_SALT";

	private Backend b;
	/** the installs reported, each its parameters (imei, utm_*...) */
	public final List<Map<String, String>> installs = new ArrayList<Map<String, String>>();
	/** the push messages the phones confirmed, each {uno, ipart_push_random, t} */
	public final List<Map<String, String>> receipts = new ArrayList<Map<String, String>>();

	@Override
	public void register(Backend b) {
		this.b = b;
		b.on("/error_report/ga.php", this::install);
		b.on("/error_report/PushCallBack.php", this::receipt);
		b.on("/gt/msg/index.php", "0", this::reply);
		b.on("/gt/chat/index.php", this::reply);
		b.on("/api/apps/user/app_pay_ipoint_checkV2.php", r -> b.area(ShopArea.class).payCheck(r));
	}

	/** imei, the referrer's parameters, token = MD5(salt + imei + utm_source, medium, term, content, campaign): kept when signed. */
	Object install(Req r) throws Exception {
		StringBuilder signed = new StringBuilder(REFERRER_SALT).append(r.get("imei", ""));
		for (String k : new String[] { "utm_source", "utm_medium", "utm_term", "utm_content", "utm_campaign" })
			signed.append(r.get(k, ""));
		if (!AccountArea.md5(signed.toString()).equals(r.get("token")))
			return Json.obj("s", -1, "sysDesc", "The referrer is not signed");
		Map<String, String> p = new LinkedHashMap<String, String>(r.params);
		p.remove("token");
		installs.add(p);
		return Json.obj("s", 1);
	}

	/** uno, md5 = MD5(uno + salt + t), ipart_push_random, t: a phone got the push. */
	Object receipt(Req r) throws Exception {
		if (!AccountArea.md5(r.get("uno", "") + CALLBACK_SALT + r.get("t", "")).equals(r.get("md5")))
			return Json.obj("s", -1, "sysDesc", "The receipt is not signed");
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String k : new String[] { "uno", "ipart_push_random", "t" })
			m.put(k, r.get(k, ""));
		receipts.add(m);
		return Json.obj("s", 1);
	}

	/** fno, msg: a text to fno in the chat, as the chat's own send allows it (women and VIP members, no block). */
	Object reply(Req r) {
		Account me = r.member(), to = b.account(r.getInt("fno", 0));
		ChatArea chat = b.area(ChatArea.class);
		String msg = r.get("msg", "").trim();
		if (chat.closed(me, to) != null)
			return chat.closed(me, to);
		if (msg.length() == 0)
			return Json.obj("s", -1, "sysDesc", "The message is empty");
		chat.add(me.no, to.no, 1, msg);
		return Json.obj("s", 1);
	}
}
