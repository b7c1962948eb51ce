package com.galsarex.part;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;
import com.valvavia.Ed_login;

import galsarex.com.eddate.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Account;
import backend.Backend;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Backend backend;
	private Account amy;

	@Before
	public void setUp() throws Exception {
		backend = Start.freshBackend();
		amy = Start.member("amy", "F");
	}

	/** Logs in, opens the main screen and taps logout in its drawer; the login screen must open. */
	private MainActivity logout(boolean serverUp) throws Exception {
		Intent toMain = Start.login(amy.email, "secret");
		MainActivity main = Start.screen(MainActivity.class, toMain);
		Start.runUntil(1000, () -> false);
		if (!serverUp)
			backend.stop();
		main.findViewById(R.id.menu_logout).performClick();
		Intent next = Start.nextStarted(10000);
		assertEquals(Ed_login.class.getName(), next.getComponent().getClassName());
		assertTrue(main.isFinishing());
		return main;
	}

	/** Once the logout call has come back (or failed), nothing of the member stays on the device. */
	private void assertLoggedOutHere() throws Exception {
		assertTrue(Start.runUntil(10000, () -> RareFunction.getCookie("SID").isEmpty()));
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(0, app.getSharedPreferences("UserConfig", 0).getInt("UNO", 0));
		assertFalse(app.getSharedPreferences("ipart", 0).contains("password"));
		assertTrue(UserConfig.getInstance().isGuest());
	}

	@Test
	public void logoutFromTheDrawerEndsTheSessionClearsTheMemberAndShowsLogin() throws Exception {
		logout(true);
		assertLoggedOutHere();
		assertFalse(backend.loggedIn(amy));
	}

	/** The device is logged out even when the server can't be reached. */
	@Test
	public void logoutWithoutTheServerStillClearsTheMember() throws Exception {
		logout(false);
		assertLoggedOutHere();
	}
}
