package com.galsarex.part;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;

import com.ed.mvc.fragment.NearByV2;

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
import java.util.Scanner;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Account;
import backend.Backend;
import start.Start;

/** What the main shell and settings tests share: a fresh start, a member's main screen, results and a member's own calls. */
public final class Shell {
	public static Backend backend;

	private Shell() {
	}

	/** A fresh backend, with the badge poll and the nearby tab of an earlier test's process gone. */
	public static Backend fresh() throws Exception {
		for (Class<?> c : new Class<?>[] { UnreadCenter.class, NearByV2.class }) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		return backend = Start.freshBackend();
	}

	public static Account member(String name, String gender) {
		Account a = Start.member(name + "@mail.example.com", "secret");
		a.gender = gender;
		return a;
	}

	/** The member's main screen after logging in on the login screen. */
	public static MainActivity main(Account a) throws Exception {
		return Robolectric.buildActivity(MainActivity.class, Start.login(a.email, "secret")).setup().get();
	}

	/** The next activity of that class the app starts within 10 s (others are skipped), set up. */
	public static <T extends Activity> T open(Class<T> type) throws Exception {
		Intent[] hit = new Intent[1];
		if (!Start.runUntil(10000, () -> (hit[0] = next(type)) != null))
			throw new AssertionError(type.getName() + " did not open");
		return Robolectric.buildActivity(type, hit[0]).setup().get();
	}

	private static Intent next(Class<? extends Activity> type) {
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName()))
				return i;
		}
		return null;
	}

	/** Hands the finished child's result to the activity that started it, as Android does. */
	public static void result(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** The activities the app starts within ms of app time. */
	public static List<Class<?>> started(long ms) throws Exception {
		List<Class<?>> l = new ArrayList<Class<?>>();
		Start.runUntil(ms, () -> {
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
				l.add(i.getComponent() == null ? Intent.class : Class.forName(i.getComponent().getClassName()));
			return false;
		});
		return l;
	}

	/** The dialog shown last, leaving out progress dialogs, or null. */
	public static AlertDialog alert() {
		AlertDialog last = null;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog))
				last = (AlertDialog) d;
		}
		return last;
	}

	/** Taps a dialog's button (BUTTON_POSITIVE...) and lets its click run. */
	public static void press(AlertDialog d, int button) throws Exception {
		d.getButton(button).performClick();
		Start.runUntil(100, () -> false);
	}

	/** A call the member makes from elsewhere (another device): logs in, then GETs path?query; the reply's text. */
	public static String call(Account a, String pathAndQuery) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + backend.host() + "/user/app_user_login.php").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("uId=" + URLEncoder.encode(a.email, "UTF-8") + "&token=" + URLEncoder.encode(a.password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		String sid = null;
		for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
			for (String cookie : "set-cookie".equalsIgnoreCase(h.getKey()) ? h.getValue() : new ArrayList<String>()) {
				if (cookie.startsWith("SID="))
					sid = cookie.substring(4, cookie.indexOf(';'));
			}
		}
		c.getInputStream().close();
		c = (HttpURLConnection) new URL("http://" + backend.host() + pathAndQuery + "&SID=" + sid).openConnection();
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return s.useDelimiter("\\A").next();
		}
	}
}
