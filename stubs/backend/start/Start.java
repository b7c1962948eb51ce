package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ed.mvc.controller.IMV3Controller;
import com.ed.mvc.fragment.IMV3_1by1Fragment;
import com.ed.mvc.fragment.NearByV2;
import com.galsarex.Interest.Interest;
import com.galsarex.bill.Bill_Page1_v3;
import com.galsarex.config.AppConfig;
import com.galsarex.config.SearchConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.dating.DatingV2_EachList;
import com.galsarex.dating.DatingV2_RobbyList;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.moudle.ScreenAdmin;
import com.galsarex.moudle.ThreadCenter;
import com.galsarex.murmur.MurMur_Fav;
import com.galsarex.murmur.MurMur_MyList;
import com.galsarex.murmur.MurMur_Nearby;
import com.galsarex.part.IpartApp;
import com.galsarex.part.LandingActivity;
import com.galsarex.part.MainActivity;
import com.galsarex.part.UnreadCenter;
import com.valvavia.Ed_login;

import galsarex.com.eddate.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import backend.Account;
import backend.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	static {
		// On a kept-alive connection Nagle's algorithm held the JDK server's reply until the client's
		// delayed ACK, about 40 ms, so a call on a reused connection was answered after a later call on
		// a new one (the late list replaced the right one). The backend answers at once, as servers do.
		System.setProperty("sun.net.httpserver.nodelay", "true");
	}

	private static Backend backend;
	private static int port;
	private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Test
	public void start() throws Exception {
		System.out.println("backend replacement on " + freshBackend().host());
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), LandingActivity.class);
		Activity screen = Robolectric.buildActivity(LandingActivity.class, launch).setup().get();
		for (int n = 1; screen != null; n++) {
			File png = shot(screen, n);
			System.out.println("screen " + n + ": " + screen.getClass().getName() + " -> " + png);
			Intent next = nextStarted(20000);
			while (next != null && next.getComponent() == null) {
				System.out.println("the app hands on " + next);
				next = nextStarted(20000);
			}
			screen = next == null ? null : Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		System.out.println("no further screen opens by itself");
	}

	/**
	 * A new, empty backend replacement on this sandbox's one port (ED_Api keeps the upload URL it
	 * read when it loaded), with the app's backend setting pointed at it; the background work of the
	 * test before ends with its backend, the app's state is that of a fresh start, and unbinding a
	 * service does not report it disconnected, as on a device.
	 */
	public static Backend freshBackend() throws Exception {
		if (backend != null)
			backend.stop();
		backend = new Backend(port).start();
		port = backend.port();
		AppConfig.setHost(backend.host());
		restartProcess();
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		return backend;
	}

	/**
	 * Drops what a new process would not have in memory (the stored preferences stay): its screens,
	 * its background calls, listen loop, badge poll and timers, its session and reply cache, and the
	 * singletons, lists and settings the app keeps in statics.
	 */
	public static void restartProcess() throws Exception {
		closeScreens();
		ThreadCenter.stopAllThread();
		Object chat = get(IMV3Controller.class, "instance");
		if (chat != null)
			set(chat, "run", false);
		ExecutorService listen = (ExecutorService) get(IMV3Controller.class, "GeneralService");
		if (listen != null) { // the old loop's call ends with it, and a late retry of the old loop finds run false
			listen.shutdownNow();
			set(IMV3Controller.class, "GeneralService", Executors.newFixedThreadPool(1));
		}
		UnreadCenter badges = (UnreadCenter) get(UnreadCenter.class, "instance");
		if (badges != null)
			badges.End();
		Timer poll = (Timer) get(MurMur_MyList.class, "callToServer60");
		if (poll != null)
			poll.cancel();
		set(MurMur_MyList.class, "callToServer60", null);
		HttpLoader.m_cookieStore = null;
		HttpLoader.URLDB = null;
		for (Class<?> c : new Class<?>[] { IMV3Controller.class, UnreadCenter.class, NearByV2.class, DatingV2_RobbyList.class,
				MurMur_Nearby.class })
			set(c, "instance", null);
		set(UserConfig.class, "mInstance", null);
		set(IpartApp.class, "myCookieStore", null);
		for (Class<?> c : new Class<?>[] { DatingV2_RobbyList.class, DatingV2_EachList.class })
			((Collection<?>) get(c, "list")).clear();
		((Collection<?>) get(ScreenAdmin.class, "queue")).clear();
		MurMur_Nearby.arrayList.clear();
		MurMur_Fav.arrayList.clear();
		MainActivity.campaignData.clear();
		for (Class<?> c : new Class<?>[] { DatingV2_RobbyList.class, MurMur_Nearby.class })
			set(c, "loadTs", 0L);
		set(DatingV2_RobbyList.class, "sort", "");
		set(DatingV2_EachList.class, "nxtUri", null);
		set(MurMur_Nearby.class, "nt", null);
		set(MurMur_Fav.class, "nt", null);
		set(MurMur_Fav.class, "nxtUrl", null);
		set(MurMur_MyList.class, "nt", null);
		set(MurMur_MyList.class, "nxtUrl", null);
		set(Interest.class, "guest_count", (byte) 0);
		IMV3_1by1Fragment.tno = "";
		Bill_Page1_v3.IAP = "";
		AppConfig.lat = AppConfig.lng = 0;
		AppConfig.isInChat = false;
		AppConfig.chatingUno = "";
		SearchConfig.DATE_SEARCH_ALL = true;
		SearchConfig.AgeStart = SearchConfig.AreaCountry = SearchConfig.AreaCity = SearchConfig.InterestL2 = 0;
		SearchConfig.DATE_TYPE = SearchConfig.DATE_TIME = SearchConfig.DATE_PAY = 0;
		SearchConfig.AgeEnd = 99;
		SearchConfig.SearchSex = 0;
		SearchConfig.NearByOption = 8;
		SearchConfig.InterestL1 = 1;
		SearchConfig.DateCountry = SearchConfig.DateCity = SearchConfig.InterestCountry = SearchConfig.InterestCity = SearchConfig.InterestTitle = "";
	}

	private static Object get(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static void set(Object owner, String name, Object value) throws Exception {
		Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner instanceof Class ? null : owner, value);
	}

	/**
	 * Finishes the screens the helpers below built in this test; a test whose windows would be laid
	 * out again in the next test calls it when it ends (@After). Those of an earlier test are only
	 * let go: their looper and windows are gone.
	 */
	public static void closeScreens() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			Activity a = screens.get(i).get();
			if (a.getApplication() == RuntimeEnvironment.getApplication() && !a.isDestroyed())
				screens.get(i).pause().stop().destroy();
		}
		screens.clear();
	}

	/** The screen of this class for the intent, built and set up; closeScreens finishes it. */
	public static <T extends Activity> T screen(Class<T> type, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		screens.add(c);
		return c.get();
	}

	/** A member of the backend replacement, as registration makes one: name@mail.example.com, password "secret", of that sex ("M" or "F"). */
	public static Account member(String name, String gender) {
		Account a = backend.addAccount(name + "@mail.example.com");
		a.password = "secret";
		a.nickname = name;
		a.gender = gender;
		a.birth = "1990/5/4";
		a.city = "101";
		return a;
	}

	/** Logs in through the login screen as a member does, up to the main screen's intent. */
	public static Intent login(String email, String password) throws Exception {
		Ed_login login = screen(Ed_login.class, null);
		((EditText) login.findViewById(R.id.edt_ac)).setText(email);
		((EditText) login.findViewById(R.id.edt_pw)).setText(password);
		login.findViewById(R.id.button_login).performClick();
		Intent[] main = { nextStarted(20000) };
		if (main[0] == null) // on a slow machine the reply may come later still: it is waited for by the wall clock too
			runInRealTimeUntil(10000, () -> (main[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return main[0];
	}

	/** The member's main screen after logging in on the login screen, once its first page has had 500 ms to load. */
	public static MainActivity main(Account a) throws Exception {
		MainActivity main = screen(MainActivity.class, login(a.email, a.password));
		runUntil(500, () -> false);
		return main;
	}

	/** Runs the main looper (its clock and the app's background calls) until done holds or limitMs of app time pass. */
	public static boolean runUntil(long limitMs, Callable<Boolean> done) throws Exception {
		return run(limitMs, 5, done);
	}

	/** As runUntil, with (about) as much wall time as app time, for what the app times by the wall clock. */
	public static boolean runInRealTimeUntil(long limitMs, Callable<Boolean> done) throws Exception {
		return run(limitMs, 50, done);
	}

	private static boolean run(long limitMs, long sleepMs, Callable<Boolean> done) throws Exception {
		for (long t = 0; t <= limitMs; t += 50) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return true;
			Thread.sleep(sleepMs);
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
		}
		return done.call();
	}

	/** The next activity the app starts within limitMs of app time, or null. */
	public static Intent nextStarted(long limitMs) throws Exception {
		final Intent[] next = new Intent[1];
		runUntil(limitMs, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** What an intent starts: its class, or its action when it names none. */
	private static String what(Intent i) {
		return i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
	}

	/** The next activity the app starts within 20 s; it must be what (a class name or an action). */
	public static Intent next(String what) throws Exception {
		Intent next = nextStarted(20000);
		if (next == null || !what.equals(what(next)))
			throw new AssertionError("expected " + what + " to open, got " + next);
		return next;
	}

	/** The next activity the app starts, built from the app's intent and set up; it must be of this class. */
	public static <T extends Activity> T openNext(Class<T> type) throws Exception {
		return screen(type, next(type.getName()));
	}

	/** The first activity the app starts within 10 s whose class (or action) is what; those started after it are passed over. */
	public static Intent started(String what) throws Exception {
		Intent[] hit = new Intent[1];
		runUntil(10000, () -> {
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
				if (what.equals(what(i)))
					return (hit[0] = i) != null;
			}
			return false;
		});
		if (hit[0] == null)
			throw new AssertionError(what + " did not open");
		return hit[0];
	}

	public static Intent started(Class<? extends Activity> type) throws Exception {
		return started(type.getName());
	}

	/** The activity of this class the app starts within 10 s (others are passed over), set up. */
	public static <T extends Activity> T open(Class<T> type) throws Exception {
		return screen(type, started(type));
	}

	/** The activities (class names, or actions) the app starts within ms of app time. */
	public static List<String> started(long ms) throws Exception {
		List<String> l = new ArrayList<String>();
		runUntil(ms, () -> {
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
				l.add(what(i));
			return false;
		});
		return l;
	}

	/** Hands the finished child's result to the activity that started it, as Android does. */
	public static void result(Activity parent, Activity child) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The fragment in the main screen's container. */
	public static Fragment shown(MainActivity main, int container) {
		return main.getSupportFragmentManager().findFragmentById(container);
	}

	/** The fragment of this class in the container, once the main screen shows it (within 5 s). */
	public static <T extends Fragment> T shown(MainActivity main, int container, Class<T> type) throws Exception {
		if (!runUntil(5000, () -> type.isInstance(shown(main, container)) && shown(main, container).getView() != null))
			throw new AssertionError(type.getName() + " is not shown but " + shown(main, container));
		return type.cast(shown(main, container));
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
		runUntil(100, () -> false);
	}

	/** The children of a view group (list rows among them), laid out on a tall screen. */
	public static List<View> rows(ViewGroup group) {
		group.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		group.layout(0, 0, 1080, 20000);
		List<View> l = new ArrayList<View>();
		for (int i = 0; i < group.getChildCount(); i++)
			l.add(group.getChildAt(i));
		return l;
	}

	/** Those rows that hold a view with this id. */
	public static List<View> rows(ViewGroup group, int id) {
		List<View> l = rows(group);
		l.removeIf(v -> v.findViewById(id) == null);
		return l;
	}

	/** The first of those rows whose view id shows a text that passes, or null. */
	public static View row(ViewGroup group, int id, Predicate<String> text) {
		for (View v : rows(group, id)) {
			if (text.test(text(v, id)))
				return v;
		}
		return null;
	}

	public static String text(View v, int id) {
		return String.valueOf(((TextView) v.findViewById(id)).getText());
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** A 400x300 JPEG in the app's cache, as a gallery hands one over (real pixels under native graphics). */
	public static File photo() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		File file = File.createTempFile("photo", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/**
	 * A GET (or, with a form, a POST) of path?query or a whole URL from outside the app (another
	 * device), with the session sid (or none); the reply's text, and the SID it sets, if any, in
	 * sidOut[0]. Its connection is not kept for the app's calls to pick up.
	 */
	static String request(String pathOrUrl, String form, String sid, String[] sidOut) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(pathOrUrl.startsWith("http") ? pathOrUrl : "http://" + backend.host() + pathOrUrl).openConnection();
		c.setRequestProperty("Connection", "close");
		if (sid != null)
			c.setRequestProperty("Cookie", "SID=" + sid);
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			String reply = s.useDelimiter("\\A").hasNext() ? s.next() : "";
			for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
				for (String cookie : "Set-Cookie".equalsIgnoreCase(h.getKey()) && sidOut != null ? h.getValue() : new ArrayList<String>()) {
					if (cookie.startsWith("SID="))
						sidOut[0] = cookie.substring(4, cookie.indexOf(';'));
				}
			}
			return reply;
		}
	}

	/** A GET from outside the app, as request does. */
	public static String get(String pathOrUrl, String sid) throws Exception {
		return request(pathOrUrl, null, sid, null);
	}

	/** Another phone: the member logged in to the backend over HTTP, making calls of their own. */
	public static class Phone {
		private final String[] sid = new String[1];

		public Phone(Account me) throws Exception {
			request("/user/app_user_login.php", form("uId", me.email, "token", me.password), null, sid);
		}

		/** A form POST to path with key, value... as this member; the JSON reply. */
		public JSONObject call(String path, String... kv) throws Exception {
			return new JSONObject(request(path, form(kv), sid[0], null));
		}

		private static String form(String... kv) throws Exception {
			StringBuilder form = new StringBuilder();
			for (int i = 0; i < kv.length; i += 2)
				form.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			return form.toString();
		}

		/** A GET of path?query as this member; the reply's text. */
		public String get(String pathAndQuery) throws Exception {
			return Start.get(pathAndQuery, sid[0]);
		}
	}

	static File shot(Activity a, int n) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File dir = new File("target/screens");
		dir.mkdirs();
		File png = new File(dir, String.format("%02d-%s.png", n, a.getClass().getSimpleName()));
		try (FileOutputStream out = new FileOutputStream(png)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png;
	}
}
