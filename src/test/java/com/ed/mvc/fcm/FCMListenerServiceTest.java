/*
 * Checks push handling by the Firebase services. A sale push becomes a notification with a
 * launcher badge, and tapping it leads to the store. A chat push is shown in a process where only
 * the login has run. A refreshed token is sent at the next login. Pushes reads posted
 * notifications and builds chat push extras and tap intents.
 */
package com.ed.mvc.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.ed.mvc.activity.EDBillActivity;
import com.galsarex.part.MainActivity;
import com.galsarex.part.Pushes;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.Account;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class FCMListenerServiceTest {
	private Account bob;
	private Application app;

	@Before
	public void setUp() throws Exception {
		Start.freshBackend();
		bob = Start.member("bob", "M");
		app = RuntimeEnvironment.getApplication();
	}

	/** The home screen's part: a launcher that shows badges. */
	private void launcher() {
		for (Intent i : new Intent[] { new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), new Intent("android.intent.action.BADGE_COUNT_UPDATE") }) {
			ResolveInfo r = new ResolveInfo();
			r.activityInfo = new ActivityInfo();
			r.activityInfo.packageName = "launcher.example";
			r.activityInfo.name = "launcher.example.Home";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(i, r);
		}
	}

	@Test
	public void aDiscountNoticeShowsWithTheBadgeAndItsTapOpensTheStore() throws Exception {
		launcher();
		// Logs in before the push arrives.
		Start.login(bob.email, "secret");
		Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("iparttitle", "VIP sale").putExtra("unread", "3")
				.putExtra("ps", "{\"n\":\"Discount\",\"messages\":\"VIP 20% off today\"}");
		// Feeds the push into the service directly, as a delivered message would.
		Robolectric.buildService(FCMListenerService.class, push).create().startCommand(0, 1);
		assertTrue(Start.runUntil(5000, () -> Pushes.notifications().size() == 1));
		Notification n = Pushes.notifications().get(0);
		// The notification text comes from the messages field of the ps JSON.
		assertEquals("VIP 20% off today", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// The badge broadcast carries the unread value 3 from the push extras.
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(b -> b.getAction().endsWith("BADGE_COUNT_UPDATE") && b.getIntExtra("badge_count", 0) == 3));

		// Opening MainActivity with the tap intent forwards to EDBillActivity.
		MainActivity main = Start.screen(MainActivity.class, Pushes.tap(n));
		Start.started(EDBillActivity.class);
	}

	/** A push from a member the phone doesn't know yet, in a process where no screen but the login has run (a sandbox of its own). */
	@Test
	@Config(instrumentedPackages = "com.ed.mvc.fcm")
	public void aPushIntoANewProcessShowsItsNotification() throws Exception {
		Start.login(bob.email, "secret");
		// amy exists only on the backend, so the phone has no record of the sender.
		Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(Pushes.message(Start.member("amy", "F"), bob, "Chat", "hello"));
		Robolectric.buildService(FCMListenerService.class, push).create().startCommand(0, 1);
		assertTrue(Start.runUntil(5000, () -> Pushes.notifications().size() == 1));
		assertEquals("hello", String.valueOf(Pushes.notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
	}

	@Test
	public void aNewTokenIsSentAtTheNextLogin() throws Exception {
		// The token refresh runs before any login, so its token is held until the next login.
		Robolectric.buildService(FCMInstanceIDListenerService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 1);
		Start.login(bob.email, "secret");
		// The backend account ends up holding the current Firebase token.
		assertEquals(FirebaseInstanceId.getInstance().getToken(), bob.pushToken);
	}
}
