/*
 * The backend replacement: a small working stand-in for the app's own web backend, which can't be
 * had. One plain-JDK program (com.sun.net.httpserver, no outside libraries) that keeps accounts,
 * sessions, uploads and each area's data in memory and answers every call the app makes from that
 * state, in the reply shapes the app's parsers read. Every AppConfig host (and the placeholder
 * upload hosts) reaches it through the app's one backend setting. Tests and the start run it
 * in-process on a free port:  Backend b = new Backend(0).start(); AppConfig.setHost(b.host());
 * alone it runs with
 *     javac -d /tmp/backend stubs/backend/backend/*.java && java -cp /tmp/backend backend.Backend 8080
 *
 * Adding an area (people, interest, chat, dating, posts, shop, push...): write one class in this
 * package whose name ends in "Area", implementing Backend.Area, with a public no-argument
 * constructor. start() finds it by that name and calls its register(b), where it binds its calls:
 *     b.on("/gt/me/index.php", "setting", r -> Json.obj("s", 1, ...));   // a path and its "type" (or "opt")
 *     b.on("/user/app_user_logout.php", r -> ...);                          // a path, whatever its type
 * A call gets the Req (params of query, form, multipart or JSON body; files; r.member() the session's
 * account, or 403) and returns a Map/List/Object[] (sent as JSON), a String (text), or a Req.Reply.
 * Calls run one at a time under the Backend's monitor: one that waits for news calls b.wait(ms),
 * one that makes news calls b.notifyAll(). An area keeps its own state in its fields, keyed by
 * Account.no; b.area(OtherArea.class) reaches another area. Payment calls answer unpaid.
 * A member who deletes the account leaves through removeAccount(no): account(no) is null from then
 * on and accounts() leaves them out, so an area skips the nos it keeps for them.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;

import javax.imageio.ImageIO;

public final class Backend {
	/** A part of the backend; see the top of this file. */
	public interface Area {
		void register(Backend b);
	}

	/** One call's answer. */
	public interface Call {
		Object answer(Req r) throws Exception;
	}

	private final int wantedPort;
	private HttpServer server;
	private final Map<String, Map<String, Call>> routes = new HashMap<String, Map<String, Call>>();
	private final Map<Class<?>, Area> areas = new LinkedHashMap<Class<?>, Area>();
	private final SecureRandom random = new SecureRandom();

	private final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
	private int nextNo = 1001;
	/** SID -> account no */
	private final Map<String, Integer> sessions = new HashMap<String, Integer>();
	/** "/u/N.suffix" -> bytes */
	private final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();
	/** the app's error reports, each its form */
	public final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
	/** the VIP days registration awards a new member (none when 0), and the text that tells of them ("%s" the days) */
	public int vipDays = Integer.getInteger("backend.vipDays", 0);
	public String vipDesc = System.getProperty("backend.vipDesc", "");
	/** the upload host is down: every binary upload is refused */
	public volatile boolean binaryUploadDown;

	public Backend(int port) {
		wantedPort = port;
	}

	public static void main(String[] args) throws Exception {
		Backend b = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
		StringBuilder names = new StringBuilder();
		for (Class<?> c : b.areas.keySet())
			names.append(' ').append(c.getSimpleName());
		System.out.println("backend replacement on http://" + b.host() + ", areas:" + names);
		System.out.println("point the app's backend.host setting at " + b.host());
	}

	public Backend start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wantedPort), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "backend");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		on("/binary-upload", this::binaryUpload);
		on("/upload/image.php", this::imageUpload);
		on("/error_report/AndroidErr.php", this::errorReport);
		for (Area a : findAreas()) {
			areas.put(a.getClass(), a);
			a.register(this);
		}
		server.start();
		return this;
	}

	public void stop() {
		if (server != null)
			server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** "127.0.0.1:port", the value for the app's backend setting. */
	public String host() {
		return "127.0.0.1:" + port();
	}

	/** Binds a call to a path, whatever its "type"/"opt" parameter. */
	public void on(String path, Call call) {
		on(path, "", call);
	}

	/** Binds a call to a path whose "type" (or else "opt") parameter is type. */
	public void on(String path, String type, Call call) {
		Map<String, Call> byType = routes.get(path);
		if (byType == null)
			routes.put(path, byType = new HashMap<String, Call>());
		if (byType.put(type, call) != null)
			throw new IllegalStateException("backend: two calls for " + path + " " + type);
	}

	@SuppressWarnings("unchecked")
	public <T extends Area> T area(Class<T> type) {
		return (T) areas.get(type);
	}

	// ---- accounts and sessions

	public synchronized Account addAccount(String email) {
		Account a = new Account(nextNo++, token(8));
		a.email = email;
		accounts.put(a.no, a);
		return a;
	}

	/** The member no, or null for one that never was or deleted the account. */
	public synchronized Account account(int no) {
		return accounts.get(no);
	}

	/** Deletes the account: its sessions end and it leaves accounts() and account(no), which is how every area's lists drop it. */
	public synchronized void removeAccount(int no) {
		accounts.remove(no);
		sessions.values().removeIf(v -> v == no);
	}

	public synchronized Account byEmail(String email) {
		for (Account a : accounts.values()) {
			if (a.email != null && a.email.equalsIgnoreCase(email == null ? "" : email.trim()))
				return a;
		}
		return null;
	}

	public synchronized Collection<Account> accounts() {
		return Collections.unmodifiableCollection(new ArrayList<Account>(accounts.values()));
	}

	/** Starts a session for the account and sets the cookies the app reads (SID, REF, PHPSESSID, c_UserFrom, mobile_charset). */
	public synchronized void openSession(Req r, Account a) {
		String sid = token(16);
		sessions.put(sid, a.no);
		r.setCookie("SID", sid);
		r.setCookie("PHPSESSID", token(13));
		try {
			r.setCookie("REF", URLEncoder.encode("uno=" + a.no, "UTF-8"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		r.setCookie("c_UserFrom", "1");
		r.setCookie("mobile_charset", a.lang);
	}

	/** Ends the call's session, if any, and drops its cookies. */
	public synchronized void closeSession(Req r) {
		String sid = r.cookies.get("SID");
		if (sid != null)
			sessions.remove(sid);
		for (String c : new String[] { "SID", "PHPSESSID", "REF", "c_UserFrom" })
			r.setCookie(c, null);
	}

	/** Whether the account has a live session. */
	public synchronized boolean loggedIn(Account a) {
		return sessions.containsValue(a.no);
	}

	synchronized Account sessionUser(String sid) {
		Integer no = sessions.get(sid);
		return no == null ? null : accounts.get(no);
	}

	public String token(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	// ---- uploads

	/** Keeps the bytes and returns the path they are served at ("/u/N.suffix"). */
	public synchronized String store(byte[] data, String suffix) {
		String path = "/u/" + (uploads.size() + 1) + "." + suffix;
		uploads.put(path, data);
		return path;
	}

	public synchronized byte[] upload(String path) {
		return uploads.get(path);
	}

	/** jpg, png or gif by the file's first bytes, else bin. */
	public static String suffix(byte[] d) {
		if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8)
			return "jpg";
		if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G')
			return "png";
		if (d.length > 2 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F')
			return "gif";
		return "bin";
	}

	/** A plain square PNG, its colour picked by name: the art this host has for stickers, products and empty photo slots. */
	public static Req.Reply square(String name, int size) throws IOException {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++)
				img.setRGB(x, y, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new Req.Reply(200, "image/png", out.toByteArray());
	}

	/** PUT of the raw file to the upload host: {s, data: {image_path}}. */
	private Object binaryUpload(Req r) {
		if (binaryUploadDown)
			return new Req.Reply(503, "text/plain", "Service unavailable".getBytes(StandardCharsets.UTF_8));
		if (r.body.length == 0)
			return Json.obj("s", -1, "sysDesc", "The file is empty");
		String path = store(r.body, suffix(r.body));
		return Json.obj("s", 1, "data", Json.obj("image_path", path, "url", r.url(path)));
	}

	/** JSON {imageData: base64, imageType} to the image host: {s, url, image_id, image_suffix}. */
	private Object imageUpload(Req r) {
		byte[] data = Base64.getMimeDecoder().decode(r.get("imageData", ""));
		if (data.length == 0)
			return Json.obj("s", -1, "sysDesc", "The file is empty");
		String suffix = suffix(data), path = store(data, suffix);
		String id = path.substring(3, path.lastIndexOf('.'));
		return Json.obj("s", 1, "url", r.url(path), "image_id", id, "image_suffix", suffix, "image_path", path);
	}

	private Object errorReport(Req r) {
		reports.add(new LinkedHashMap<String, String>(r.params));
		String title = r.get("title", "");
		System.err.println("backend: the app reported " + r.get("t") + " " + r.get("code") + " " + title.split("\n")[0]);
		return Json.obj("s", 1);
	}

	// ---- the server

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		Object out;
		Req r = null;
		try {
			r = new Req(this, ex);
			Call call = route(r);
			byte[] file = upload(r.path);
			if (file != null) {
				String s = suffix(file);
				out = new Req.Reply(200, s.equals("bin") ? "application/octet-stream" : "image/" + (s.equals("jpg") ? "jpeg" : s), file);
			} else if (call == null) {
				System.err.println("backend: no call for " + r.method + " " + ex.getRequestURI() + " " + r.params.keySet());
				status = 404;
				out = Json.obj("s", -1, "sysDesc", "No such call");
			} else {
				synchronized (this) {
					out = call.answer(r);
				}
			}
		} catch (Req.Refused e) {
			status = e.status;
			out = Json.obj("s", e.s, "sysDesc", e.getMessage());
		} catch (Exception e) {
			System.err.println("backend: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " failed");
			e.printStackTrace();
			status = 500;
			out = Json.obj("s", -1, "sysDesc", String.valueOf(e));
		}
		String type = "application/json; charset=UTF-8";
		byte[] body;
		if (out instanceof Req.Reply) {
			status = ((Req.Reply) out).status;
			type = ((Req.Reply) out).type;
			body = ((Req.Reply) out).body;
		} else if (out instanceof String) {
			type = "text/plain; charset=UTF-8";
			body = ((String) out).getBytes(StandardCharsets.UTF_8);
		} else {
			body = Json.write(out).getBytes(StandardCharsets.UTF_8);
		}
		if (r != null) {
			for (String c : r.setCookies)
				ex.getResponseHeaders().add("Set-Cookie", c);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	private Call route(Req r) {
		Map<String, Call> byType = routes.get(r.path);
		if (byType == null)
			return null;
		Call c = byType.get(r.get("type", ""));
		if (c == null)
			c = byType.get(r.get("opt", ""));
		return c != null ? c : byType.get("");
	}

	/** Every class of this package whose name ends in "Area", from its folder or its jar. */
	private List<Area> findAreas() {
		List<String> names = new ArrayList<String>();
		try {
			URL here = Backend.class.getResource("Backend.class");
			if ("jar".equals(here.getProtocol())) {
				Enumeration<JarEntry> e = ((JarURLConnection) here.openConnection()).getJarFile().entries();
				while (e.hasMoreElements()) {
					String n = e.nextElement().getName();
					if (n.startsWith("backend/") && n.indexOf('/', 8) < 0)
						names.add(n.substring(8));
				}
			} else {
				String[] list = new File(here.toURI()).getParentFile().list();
				if (list != null)
					Collections.addAll(names, list);
			}
			Collections.sort(names);
			List<Area> found = new ArrayList<Area>();
			for (String n : names) {
				if (!n.endsWith("Area.class") || n.indexOf('$') > -1)
					continue;
				Class<?> c = Class.forName("backend." + n.substring(0, n.length() - 6), true, Backend.class.getClassLoader());
				if (Area.class.isAssignableFrom(c) && !c.isInterface())
					found.add((Area) c.getDeclaredConstructor().newInstance());
			}
			return found;
		} catch (Exception e) {
			throw new IllegalStateException("backend: cannot load the areas", e);
		}
	}
}
