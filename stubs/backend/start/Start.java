package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.galsarex.config.AppConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.part.IpartApp;
import com.galsarex.part.LandingActivity;
import com.valvavia.Ed_login;

import galsarex.com.eddate.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import backend.Account;
import backend.Backend;

/**
 * The start: runs the backend replacement in-process, launches LandingActivity under Robolectric
 * (with IpartApp, the manifest's application) and follows the app's own routing, printing each
 * screen that opens and saving its picture under target/screens/. Run it with
 *     mvn -q test -Dtest=Start
 * The static helpers below are how the account tests drive the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private static Backend backend;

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
	 * A new, empty backend replacement, with the app's backend setting pointed at it; the app's
	 * state is that of a fresh start, and unbinding a service does not report it disconnected, as
	 * on a device.
	 */
	public static Backend freshBackend() throws Exception {
		if (backend != null)
			backend.stop();
		backend = new Backend(0).start();
		AppConfig.setHost(backend.host());
		restartProcess();
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
		return backend;
	}

	/** Drops what a new process would not have in memory (the stored preferences stay). */
	public static void restartProcess() throws Exception {
		HttpLoader.m_cookieStore = null;
		HttpLoader.URLDB = null;
		for (Field f : new Field[] { UserConfig.class.getDeclaredField("mInstance"), IpartApp.class.getDeclaredField("myCookieStore") }) {
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** A member of the backend replacement, as registration makes one. */
	public static Account member(String email, String password) {
		Account a = backend.addAccount(email);
		a.password = password;
		a.nickname = email.substring(0, email.indexOf('@'));
		a.gender = "F";
		a.birth = "1990/5/4";
		a.city = "101";
		return a;
	}

	/** Logs in through the login screen as a member does, up to the main screen's intent. */
	public static Intent login(String email, String password) throws Exception {
		Ed_login login = Robolectric.buildActivity(Ed_login.class).setup().get();
		((EditText) login.findViewById(R.id.edt_ac)).setText(email);
		((EditText) login.findViewById(R.id.edt_pw)).setText(password);
		login.findViewById(R.id.button_login).performClick();
		return nextStarted(20000);
	}

	/** Runs the main looper (its clock and the app's background calls) until done holds or limitMs of app time pass. */
	public static boolean runUntil(long limitMs, Callable<Boolean> done) throws Exception {
		for (long t = 0; t <= limitMs; t += 50) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return true;
			Thread.sleep(5);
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

	/** The next activity the app starts, built from the app's intent and set up; it must be of this class. */
	public static <T extends Activity> T open(Class<T> type) throws Exception {
		Intent next = nextStarted(20000);
		if (next == null || !type.getName().equals(next.getComponent().getClassName()))
			throw new AssertionError("expected " + type.getName() + " to open, got " + next);
		return Robolectric.buildActivity(type, next).setup().get();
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
