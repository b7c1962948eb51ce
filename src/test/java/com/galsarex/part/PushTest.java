/*
 * Exercises the app's push handling under Robolectric, starting each test from a fresh backend
 * with members amy and bob. Pushes.message builds a server message, and Pushes.gcm delivers it and
 * returns the notifications posted. The tests check what a notification shows, where a tap leads,
 * how saved settings shape it and that a push naming another receiver is dropped. The last test
 * sends the install-referrer broadcast and follows it to the backend's PushArea,
 * MainActivity.campaignData and two log tags.
 */
package com.galsarex.part;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.widget.CheckBox;

import com.galsarex.config.AppConfig;
import com.galsarex.obj_class.GCM_BOX;

import galsarex.com.eddate.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import backend.Account;
import backend.Backend;
import backend.PushArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private Backend backend;
	private Account amy, bob;

	@Before
	public void setUp() throws Exception {
		backend = Start.freshBackend();
		amy = Start.member("amy", "F");
		bob = Start.member("bob", "F");
	}

	@Test
	public void aChatPushShowsTheSenderAndItsTapOpensTheApp() throws Exception {
		Start.login(bob.email, "secret");
		// Index 0 is taken as this chat push, the first notification posted in the test.
		Notification n = Pushes.gcm(Pushes.message(amy, bob, "CHAT", "Hi Bob")).get(0);
		assertEquals("amy", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hi Bob", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));

		// The tap is expected to open LandingActivity with the push type as its action, which then
		// starts MainActivity carrying a GCM_BOX whose tno is the sender's number.
		Intent tap = Pushes.tap(n);
		assertEquals(LandingActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("CHAT", tap.getAction());
		Start.screen(LandingActivity.class, tap);
		Intent main = Start.nextStarted(10000);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(String.valueOf(amy.no), ((GCM_BOX) main.getSerializableExtra("box")).tno);
	}

	@Test
	public void theSoundAndVibrationChosenInSettingsApplyToPushes() throws Exception {
		Start.main(bob).findViewById(R.id.menu_setting).performClick();
		SettingV2 settings = Start.open(SettingV2.class);
		CheckBox vibrate = (CheckBox) settings.findViewById(R.id.cbox_va);
		// The box is changed only after the screen has loaded it as checked, so unchecking it is a
		// real change that leaving through btn_home must save.
		assertTrue(Start.runUntil(5000, vibrate::isChecked));
		vibrate.setChecked(false);
		settings.findViewById(R.id.btn_home).performClick();

		Notification n = Pushes.gcm(Pushes.message(amy, bob, "CHAT", "Hi")).get(0);
		assertNotNull(n.sound);
		assertNull(n.vibrate);
	}

	@Test
	public void aPushForAnotherMemberIsDropped() throws Exception {
		Start.login(bob.email, "secret");
		// Bob is logged in while the message names amy as receiver, so no notification may be
		// posted.
		assertTrue(Pushes.gcm(Pushes.message(bob, amy, "CHAT", "Hi Amy")).isEmpty());
	}

	@Test
	public void theInstallReferrerIsReportedAndHandedOn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The referrer extra arrives URL-encoded; the report to PushArea is expected decoded into
		// utm fields, while both log tags keep the encoded form.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source%3Dnews%26utm_medium%3Dbanner%26utm_campaign%3Dspring"));
		PushArea push = backend.area(PushArea.class);
		assertTrue(Start.runUntil(5000, () -> push.installs.size() == 1));
		assertEquals("banner", push.installs.get(0).get("utm_medium"));
		assertEquals(AppConfig.PSTOKEN, push.installs.get(0).get("imei"));
		assertEquals("spring", MainActivity.campaignData.get("utm_campaign"));
		for (String tag : new String[] { "Analytics", "Partytrack" })
			assertTrue(ShadowLog.getLogsForTag(tag).get(0).msg.contains("utm_campaign%3Dspring"));
	}
}
