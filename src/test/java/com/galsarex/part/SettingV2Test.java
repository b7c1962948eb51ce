/*
 * Drives the settings screen SettingV2 from a logged-in MainActivity and checks what it saves and
 * restores. Each test starts from a fresh backend with member amy, and the settings helper opens
 * the screen through the main menu. Leaving through btn_home is what sends changes to the server,
 * and the tests read them back through Start.Phone. They cover the notification boxes, no-call
 * times set by a direct server call, a language switch that restarts the main screen, and a PIN
 * lock asked on the next start.
 */
package com.galsarex.part;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galsarex.function.RareFunction;
import com.galsarex.moudle.PasswdLock;

import galsarex.com.eddate.R;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.Account;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class SettingV2Test {
	/**
	 * Captured at construction so tearDown can undo any default-locale change made by the language
	 * test.
	 */
	private final Locale locale = Locale.getDefault();
	private Account amy;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Start.freshBackend();
		amy = Start.member("amy", "F");
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	private SettingV2 settings() throws Exception {
		main.findViewById(R.id.menu_setting).performClick();
		return Start.open(SettingV2.class);
	}

	private static CheckBox box(Activity a, int id) {
		return (CheckBox) a.findViewById(id);
	}

	@Test
	public void notificationSettingsAreSavedOnLeavingAndLoadedFromTheServer() throws Exception {
		main = Start.main(amy);
		SettingV2 settings = settings();
		assertTrue(Start.runUntil(5000, () -> box(settings, R.id.cbox_date).isChecked()));
		box(settings, R.id.cbox_date).setChecked(false);
		box(settings, R.id.cbox_voice).setChecked(false);
		settings.findViewById(R.id.btn_home).performClick();
		assertTrue(settings.isFinishing());
		// Saving runs in the background, so the stored setting is polled for up to 5 seconds; the
		// fragment is what the server holds after the date and voice boxes were cleared.
		assertTrue(Start.runUntil(5000, () -> new Start.Phone(amy).get("/gt/me/index.php?type=setting").contains("\"notification_type\":5,\"notifications\":16,")));

		// Removing the cached copy makes the next visit load its boxes from the server, which the
		// following checks rely on.
		main.getSharedPreferences("ipart", Context.MODE_PRIVATE).edit().remove(SettingV2.SETTING_KEY).commit();
		SettingV2 again = settings();
		assertTrue(Start.runUntil(5000, () -> box(again, R.id.cbox_interest).isChecked()));
		assertFalse(box(again, R.id.cbox_date).isChecked() || box(again, R.id.cbox_voice).isChecked());
		assertTrue(box(again, R.id.notify_enable).isChecked() && box(again, R.id.cbox_va).isChecked());
	}

	@Test
	public void noCallTimesSetElsewhereStayWhenTheCachedSettingsAreSavedAgain() throws Exception {
		Start.Phone phone = new Start.Phone(amy);
		phone.call("/gt/me/index.php", "type", "setting", "no_bother_from", "2200", "no_bother_to", "0700");
		main = Start.main(amy);
		for (int visit = 0; visit < 2; visit++) { // the second visit shows the settings cached by the first
			SettingV2 settings = settings();
			assertTrue(Start.runUntil(5000, () -> "22:00".equals(((TextView) settings.findViewById(R.id.nocall_stime)).getText().toString())));
			// The first visit checks the date box and the second clears it, so each save changes
			// the notifications value and the server copy is rewritten both times.
			box(settings, R.id.cbox_date).setChecked(visit == 0);
			settings.findViewById(R.id.btn_home).performClick();
			String date = visit == 0 ? "\"notifications\":0," : "\"notifications\":16,";
			assertTrue(Start.runUntil(5000, () -> phone.get("/gt/me/index.php?type=setting").contains(date)));
		}
		// Both saves came from the settings screen, yet the no-call times set by the direct call
		// must survive them unchanged.
		assertTrue(phone.get("/gt/me/index.php?type=setting").contains("\"no_bother_from\":\"2200\",\"no_bother_to\":\"0700\""));
	}

	@Test
	public void aNewLanguageRestartsTheMainScreenInItAndSettingsShowIt() throws Exception {
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, Start.login(amy.email, "secret")).setup();
		main = first.get();
		SettingV2 settings = settings();
		settings.findViewById(R.id.rl_lang).performClick();
		// The ninth entry of the language list is the one this test expects to yield th_th.
		shadowOf(Start.alert()).clickOnItem(8);
		settings.findViewById(R.id.btn_home).performClick();
		// Hands the settings result back to the main screen, which is expected to start a fresh
		// MainActivity flagged isRestart.
		Start.result(main, settings);

		main = Start.open(MainActivity.class);
		assertTrue(main.getIntent().getBooleanExtra("isRestart", false));
		// Destroying the first instance must leave getMain pointing at the restarted screen.
		first.pause().stop().destroy();
		assertSame(main, MainActivity.getMain());
		assertEquals("th_th", RareFunction.getLoginLang(main));
		assertTrue(Start.runUntil(5000, () -> "th_th".equals(amy.lang)));
		assertEquals("ภาษาไทย", ((TextView) settings().findViewById(R.id.tv_lang)).getText().toString());
	}

	@Test
	public void aPinSetInSettingsIsAskedAtTheNextStartAndAWrongOneIsRefused() throws Exception {
		main = Start.main(amy);
		SettingV2 settings = settings();
		box(settings, R.id.cbox_pwlock).performClick();
		PasswdLock set = Start.open(PasswdLock.class);
		int[] pin = { R.id.b1, R.id.b9, R.id.b8, R.id.b4 };
		// The same four keys are pressed twice before the lock screen is expected to finish.
		for (int round = 0; round < 2; round++) {
			for (int key : pin)
				set.findViewById(key).performClick();
		}
		assertTrue(set.isFinishing());

		// Restarting the main screen with its own intent must bring up the PIN check.
		main = Start.screen(MainActivity.class, main.getIntent());
		PasswdLock check = Start.open(PasswdLock.class);
		for (int key : new int[] { R.id.b1, R.id.b2, R.id.b3, R.id.b4 })
			check.findViewById(key).performClick();
		// A wrong PIN shows this string as a toast and leaves the check open; the right one
		// finishes it with RESULT_OK.
		assertEquals(check.getString(R.string.ezdating_string00000286), ShadowToast.getTextOfLatestToast());
		assertFalse(check.isFinishing());
		for (int key : pin)
			check.findViewById(key).performClick();
		assertTrue(check.isFinishing());
		assertEquals(PasswdLock.RESULT_OK, shadowOf(check).getResultCode());
	}
}
