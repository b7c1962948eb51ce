package com.galsarex.dating;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.Account;
import backend.Backend;
import backend.DatingArea;
import start.Start;

/** Test support for the dating jobs: a fresh backend and app, members of either sex, the main screen of one. */
public final class Dates {
	public static Backend backend;
	public static DatingArea dates;
	private static ActivityController<MainActivity> shown;
	/** the screens the app started by itself while the main screen opened */
	public static final List<String> started = new ArrayList<String>();

	/** A fresh backend and app. */
	public static void fresh() throws Exception {
		backend = Start.freshBackend();
		dates = backend.area(DatingArea.class);
		shown = null;
		// This machine has no billing service to bind to, as on a phone without the store.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
	}

	/** A member of this sex ("M" or "F"), password "secret". */
	public static Account member(String name, String gender) {
		Account a = Start.member(name + "@mail.example.com", "secret");
		a.gender = gender;
		return a;
	}

	/** Logs the member in through the login screen and shows the main screen (closing the one shown before). */
	public static MainActivity main(Account a) throws Exception {
		if (shown != null)
			shown.pause().stop().destroy();
		// the app starts anew for this member: its static screens and lists too
		Start.restartProcess();
		Field f = DatingV2_RobbyList.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		DatingV2_RobbyList.list.clear();
		DatingV2_RobbyList.sort = "";
		DatingV2_EachList.list.clear();
		DatingV2_EachList.nxtUri = null;
		shown = Robolectric.buildActivity(MainActivity.class, Start.login(a.email, "secret")).setup();
		Start.runUntil(500, () -> false);
		started.clear();
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
			started.add(i.getComponent() == null ? i.getAction() : i.getComponent().getClassName());
		return shown.get();
	}

	/** The fragment in the container once it is of this type. */
	public static <T extends Fragment> T in(MainActivity main, int container, Class<T> type) throws Exception {
		Start.runUntil(5000, () -> type.isInstance(main.getSupportFragmentManager().findFragmentById(container)));
		return type.cast(main.getSupportFragmentManager().findFragmentById(container));
	}

	/** The date tab, once its first page is shown. */
	public static DatingV2_RobbyList lobby(MainActivity main) throws Exception {
		main.findViewById(R.id.div_date_tag).performClick();
		DatingV2_RobbyList lobby = in(main, R.id.frag_display, DatingV2_RobbyList.class);
		Start.runUntil(5000, () -> lobby.getView() != null && !lobby.getView().findViewById(R.id.loading_mask).isShown());
		return lobby;
	}

	/** The rows a list shows. */
	public static int rows(Fragment f) {
		return ((ListView) f.getView().findViewById(R.id.view)).getAdapter().getCount();
	}

	/** Runs the screen the app starts next (it must be of this type) and hands its result back to the main screen. */
	public static <T extends Activity> T open(MainActivity main, Class<T> type, Step<T> step) throws Exception {
		Intent i = Start.nextStarted(5000);
		if (i == null || !type.getName().equals(i.getComponent().getClassName()))
			throw new AssertionError("expected " + type.getName() + " to open, got " + i);
		T screen = Robolectric.buildActivity(type, i).setup().get();
		Start.runUntil(2000, () -> false);
		step.on(screen);
		Start.runUntil(5000, screen::isFinishing);
		shadowOf(main).receiveResult(i, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		Start.runUntil(2000, () -> false);
		return screen;
	}

	public interface Step<T> {
		void on(T screen) throws Exception;
	}
}
