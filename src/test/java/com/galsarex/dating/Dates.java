package com.galsarex.dating;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

import backend.Account;
import backend.Backend;
import backend.DatingArea;
import start.Start;

/** Test support for the dating jobs: a fresh backend and app, the main screen of a member, the date tab and its screens. */
public final class Dates {
	public static Backend backend;
	public static DatingArea dates;
	/** the screens the app started by itself while the main screen opened */
	public static final List<String> started = new ArrayList<String>();

	/** A fresh backend and app. */
	public static void fresh() throws Exception {
		backend = Start.freshBackend();
		dates = backend.area(DatingArea.class);
		// This machine has no billing service to bind to, as on a phone without the store.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
	}

	/** The app starts anew for the member, who logs in through the login screen: the main screen shown. */
	public static MainActivity main(Account a) throws Exception {
		Start.restartProcess();
		MainActivity main = Start.main(a);
		started.clear();
		started.addAll(Start.started(0));
		return main;
	}

	/** The date tab, once its first page is shown. */
	public static DatingV2_RobbyList lobby(MainActivity main) throws Exception {
		main.findViewById(R.id.div_date_tag).performClick();
		DatingV2_RobbyList lobby = Start.shown(main, R.id.frag_display, DatingV2_RobbyList.class);
		Start.runUntil(5000, () -> lobby.getView() != null && !lobby.getView().findViewById(R.id.loading_mask).isShown());
		return lobby;
	}

	/** The rows a list shows. */
	public static int rows(Fragment f) {
		return ((ListView) f.getView().findViewById(R.id.view)).getAdapter().getCount();
	}

	/** Runs the screen the app starts next (it must be of this type) and hands its result back to the main screen. */
	public static <T extends Activity> T open(MainActivity main, Class<T> type, Step<T> step) throws Exception {
		Intent i = Start.next(type.getName());
		T screen = Start.screen(type, i);
		Start.runUntil(2000, () -> false);
		step.on(screen);
		Start.runUntil(5000, screen::isFinishing);
		Start.result(main, screen);
		Start.runUntil(2000, () -> false);
		return screen;
	}

	public interface Step<T> {
		void on(T screen) throws Exception;
	}
}
