package com.ed.mvc.controller;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.galsarex.part.MainActivity;
import com.galsarex.part.UnreadCenter;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.Account;
import backend.Backend;
import start.Start;

/** Another member on another phone: logs in to the backend replacement and makes the chat calls over HTTP. */
public class ChatPeer {
	final Backend backend;
	final Account me;
	private String sid = "";

	public ChatPeer(Backend backend, Account me) throws Exception {
		this.backend = backend;
		this.me = me;
		HttpURLConnection c = post("/user/app_user_login.php", "uId", me.email, "token", me.password);
		for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
			for (String v : h.getValue()) {
				if ("Set-Cookie".equalsIgnoreCase(h.getKey()) && v.startsWith("SID="))
					sid = v.substring(4, v.indexOf(';'));
			}
		}
		c.getInputStream().close();
	}

	/** A form POST to path with key, value... as this member; the JSON reply. */
	public JSONObject call(String path, String... kv) throws Exception {
		HttpURLConnection c = post(path, kv);
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return new JSONObject(out.toString("UTF-8"));
		}
	}

	public JSONObject say(Account to, String text) throws Exception {
		return call("/chat/sendMessage", "uId", "" + to.no, "type", "1", "msg", text);
	}

	private HttpURLConnection post(String path, String... kv) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2)
			form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + backend.host() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", "SID=" + sid);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}

	private static final List<ActivityController<MainActivity>> mains = new ArrayList<ActivityController<MainActivity>>();

	/** a logs in through the login screen; the main screen it reaches. */
	public static MainActivity loggedIn(Account a) throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, Start.login(a.email, a.password)).setup();
		mains.add(c);
		return c.get();
	}

	/** Closes the main screens of the test: Robolectric would lay out their windows again in the next test. */
	public static void closeAll() {
		for (ActivityController<MainActivity> c : mains)
			c.pause().stop().destroy();
		mains.clear();
	}

	/** Drops the chat singletons a new process would not have (they hold the last test's context). */
	public static void newProcess() throws Exception {
		Field run = IMV3Controller.class.getDeclaredField("run");
		run.setAccessible(true);
		for (Class<?> c : new Class<?>[] { IMV3Controller.class, UnreadCenter.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			if (f.get(null) instanceof IMV3Controller)
				run.set(f.get(null), false); // its listen loop ends with the old process
			f.set(null, null);
		}
	}
}
