package com.galsarex.murmur;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;

import com.galsarex.part.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import backend.Account;
import backend.Backend;
import backend.PostsArea;
import start.Start;

/** What the post tests share: members, a photo, the main screen of a logged-in member and the lists' rows. */
public final class Posts {
	public static Backend backend;
	public static PostsArea area;

	private Posts() {
	}

	/** A fresh backend with the lists' static rows of an earlier test dropped, as a new process has them. */
	public static void fresh() throws Exception {
		backend = Start.freshBackend();
		area = backend.area(PostsArea.class);
		MurMur_Nearby.arrayList.clear();
		MurMur_Nearby.nt = null;
		MurMur_Fav.arrayList.clear();
		MurMur_Fav.nt = null;
		for (String name : new String[] { "instance", "loadTs" }) {
			Field f = MurMur_Nearby.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, name.equals("loadTs") ? (Object) 0L : null);
		}
	}

	public static Account member(String name, String gender) {
		Account a = Start.member(name + "@mail.example.com", "secret");
		a.gender = gender;
		return a;
	}

	public static byte[] jpeg() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** An uploaded JPEG's path. */
	public static String photo() throws Exception {
		return backend.store(jpeg(), "jpg");
	}

	/** A JPEG in the device's pictures, as the gallery hands it over. */
	public static Uri galleryPhoto(String name) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
		Files.write(f.toPath(), jpeg());
		return Uri.fromFile(f);
	}

	/** Answers the next activity that from started for a result, which must be of this kind (an action or a class). */
	public static void answer(Activity from, String kind, int resultCode, Intent data) throws Exception {
		IntentForResult[] next = new IntentForResult[1];
		await(5000, () -> (next[0] = shadowOf(from).getNextStartedActivityForResult()) != null);
		String got = next[0].intent.getComponent() != null ? next[0].intent.getComponent().getClassName() : next[0].intent.getAction();
		if (!kind.equals(got))
			throw new AssertionError("expected " + kind + " to open, got " + got);
		shadowOf(from).receiveResult(next[0].intent, resultCode, data);
	}

	public static PostsArea.Post post(Account a, String msg, int type, String... photos) {
		return area.post(a, msg, type, 1, new ArrayList<String>(Arrays.asList(photos)));
	}

	/** The main screen of a member logged in through the login screen. */
	public static MainActivity main(Account a) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, Start.login(a.email, "secret")).setup().get();
		Start.runUntil(500, () -> false);
		return main;
	}

	/** Runs the main looper for up to ms of app and (about) wall time, until done holds. */
	public static boolean await(long ms, Callable<Boolean> done) throws Exception {
		for (long t = 0; t <= ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return true;
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
		}
		return done.call();
	}

	/** The next activity of this class that from started, built from its intent and set up (others started before it are passed over). */
	public static <T extends Activity> T open(Activity from, Class<T> type) throws Exception {
		Intent[] found = new Intent[1];
		await(10000, () -> {
			for (IntentForResult i; (i = shadowOf(from).getNextStartedActivityForResult()) != null;) {
				if (type.getName().equals(i.intent.getComponent() == null ? null : i.intent.getComponent().getClassName()))
					return (found[0] = i.intent) != null;
			}
			return false;
		});
		if (found[0] == null)
			throw new AssertionError(type.getName() + " did not open");
		return Robolectric.buildActivity(type, found[0]).setup().get();
	}

	/** Hands the result of the finished activity done back to from, which started it. */
	public static void result(Activity from, Activity done) {
		shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	public static Fragment shown(MainActivity main, int container) {
		return main.getSupportFragmentManager().findFragmentById(container);
	}

	/** The screen of this class in the container, once the main screen shows it. */
	public static <T extends Fragment> T shown(MainActivity main, int container, Class<T> type) throws Exception {
		if (!await(5000, () -> type.isInstance(shown(main, container)) && shown(main, container).getView() != null))
			throw new AssertionError(type.getName() + " is not shown but " + shown(main, container));
		return type.cast(shown(main, container));
	}

	/** The list's row views, laid out. */
	public static ArrayList<View> rows(AbsListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 20000);
		ArrayList<View> l = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++)
			l.add(list.getChildAt(i));
		return l;
	}

	public static String text(View row, int id) {
		return String.valueOf(((android.widget.TextView) row.findViewById(id)).getText());
	}
}
