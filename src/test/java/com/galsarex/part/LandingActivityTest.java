/*
 * Robolectric tests of the launch screen. `launch` starts `LandingActivity`, waits up to 10
 * seconds for the next activity, checks that the landing screen finishes, and returns the next
 * screen's class name. The cases are a first launch, which goes to login, and credentials stored
 * in the "ipart" preferences, which log in to main. A member logged in before the restart logs in
 * again, and a stored login that cannot reach the server still goes to main, as a guest.
 */
package com.galsarex.part;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.galsarex.config.UserConfig;
import com.valvavia.Ed_login;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Account;
import backend.Backend;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {
	private Backend backend;
	private Account amy;
	private Context app;

	@Before
	public void setUp() throws Exception {
		backend = Start.freshBackend();
		amy = Start.member("amy", "F");
		app = RuntimeEnvironment.getApplication();
	}

	private String launch() throws Exception {
		LandingActivity landing = Start.screen(LandingActivity.class, null);
		Intent next = Start.nextStarted(10000);
		assertTrue(landing.isFinishing());
		return next.getComponent().getClassName();
	}

	@Test
	public void firstLaunchOpensTheLoginScreen() throws Exception {
		assertEquals(Ed_login.class.getName(), launch());
	}

	@Test
	public void guestWithStoredCredentialsLogsInAndOpensTheMainScreen() throws Exception {
		// Credentials stored under "user" and "password" in the "ipart" preferences are what the
		// landing screen logs in with.
		app.getSharedPreferences("ipart", 0).edit().putString("user", amy.email).putString("password", "secret").commit();
		assertEquals(MainActivity.class.getName(), launch());
		// After the login, the member's number is saved as `UNO` in the "UserConfig" preferences.
		assertEquals(amy.no, app.getSharedPreferences("UserConfig", 0).getInt("UNO", 0));
		assertFalse(UserConfig.getInstance().isGuest());
		assertTrue(backend.loggedIn(amy));
	}

	@Test
	public void storedMemberLogsInByItselfOnTheNextLaunch() throws Exception {
		Start.login(amy.email, "secret");
		// Read before the restart, so a later `lastLogin` proves that a new login happened on
		// launch.
		long before = amy.lastLogin;
		Start.restartProcess();
		assertEquals(MainActivity.class.getName(), launch());
		assertTrue(amy.lastLogin > before);
	}

	/** The stored-credential login that fails to reach the server still leaves the splash. */
	@Test
	public void guestLoginThatCannotReachTheServerStillLeavesTheSplash() throws Exception {
		app.getSharedPreferences("ipart", 0).edit().putString("user", amy.email).putString("password", "secret").commit();
		// With the backend stopped, the launch still reaches main but stays a guest.
		backend.stop();
		assertEquals(MainActivity.class.getName(), launch());
		assertTrue(UserConfig.getInstance().isGuest());
	}
}
