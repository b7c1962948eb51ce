package com.galsarex.bill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Account;
import backend.Backend;
import backend.ShopArea;
import start.Start;

/** What the shop tests share: a fresh backend, members, their main screen, the screens and dialogs that open. */
public final class Shop {
	public static Backend backend;
	public static ShopArea area;

	private Shop() {
	}

	public static void fresh() throws Exception {
		backend = Start.freshBackend();
		area = backend.area(ShopArea.class);
		Bill_Page1_v3.IAP = "";
	}

	/** A member living in the city (101 Taipei, 301 Kuala Lumpur...). */
	public static Account member(String name, String gender, String city) {
		Account a = Start.member(name + "@mail.example.com", "secret");
		a.gender = gender;
		a.city = city;
		return a;
	}

	/** The main screen of a member logged in through the login screen. */
	public static MainActivity main(Account a) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, Start.login(a.email, "secret")).setup().get();
		Start.runUntil(500, () -> false);
		return main;
	}

	/** The intent of the next screen of this class the app starts (others started before it are passed over); any screen reads the app's starts. */
	public static Intent started(Activity any, Class<? extends Activity> type) throws Exception {
		Intent[] found = new Intent[1];
		Start.runUntil(10000, () -> {
			for (IntentForResult i; (i = shadowOf(any).getNextStartedActivityForResult()) != null;) {
				if (i.intent.getComponent() != null && type.getName().equals(i.intent.getComponent().getClassName()))
					return (found[0] = i.intent) != null;
			}
			return false;
		});
		if (found[0] == null)
			throw new AssertionError(type.getName() + " did not open");
		return found[0];
	}

	/** The next screen of this class the app starts, set up. */
	public static <T extends Activity> T open(Activity any, Class<T> type) throws Exception {
		return Robolectric.buildActivity(type, started(any, type)).setup().get();
	}

	/** Hands the result of the finished screen done back to from, which started it. */
	public static void result(Activity from, Activity done) throws Exception {
		shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		Start.runUntil(200, () -> false);
	}

	/** The fragment of this class in the main screen's container, once shown. */
	public static <T extends Fragment> T shown(MainActivity main, int container, Class<T> type) throws Exception {
		if (!type.isInstance(main.getSupportFragmentManager().findFragmentById(container)))
			Start.runUntil(5000, () -> type.isInstance(main.getSupportFragmentManager().findFragmentById(container)));
		return type.cast(main.getSupportFragmentManager().findFragmentById(container));
	}

	/** The latest dialog, once one that is not a progress box shows. */
	public static AlertDialog dialog() throws Exception {
		Start.runUntil(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The children of a view group that hold a view with this id, laid out (list rows among them). */
	public static List<View> rows(ViewGroup group, int id) {
		group.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
		group.layout(0, 0, 1080, 20000);
		List<View> l = new ArrayList<View>();
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.getChildAt(i).findViewById(id) != null)
				l.add(group.getChildAt(i));
		}
		return l;
	}

	/** The purchase-check dialog's offer with this text. */
	public static Button offer(BillDialogV3 check, String text) {
		for (View v : rows((ViewGroup) check.findViewById(R.id.rl_mid), R.id.btn)) {
			if (text.equals(text(v, R.id.btn)))
				return (Button) v.findViewById(R.id.btn);
		}
		throw new AssertionError("no offer " + text);
	}

	public static String text(View v, int id) {
		return String.valueOf(((TextView) v.findViewById(id)).getText());
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}
}
