/*
 * Runs the login screen against an in-process backend under Robolectric. Before each test a fresh
 * backend and one female member are set up. One test logs in through Start and checks the saved
 * preferences, the SID cookie and the server session. The other types a wrong password into the
 * screen and checks that the server's refusal is shown and that nothing else changes.
 */
package com.valvavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.galsarex.config.UserConfig;
import com.galsarex.function.RareFunction;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Account;
import backend.Backend;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class Ed_loginTest {
	private Backend backend;
	private Account amy;
	private Context app;

	@Before
	public void setUp() throws Exception {
		// Each test gets a new backend, so a session opened by one test can't make
		// backend.loggedIn true in another.
		backend = Start.freshBackend();
		amy = Start.member("amy", "F");
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void loginOpensTheMainScreenWithTheMemberSaved() throws Exception {
		assertEquals(MainActivity.class.getName(), Start.login(amy.email, "secret").getComponent().getClassName());
		assertEquals(amy.no, app.getSharedPreferences("UserConfig", 0).getInt("UNO", 0));
		assertEquals(amy.ccuid, app.getSharedPreferences("UserConfig", 0).getString("CCUID", ""));
		assertEquals(amy.email, app.getSharedPreferences("ipart", 0).getString("user", ""));
		assertFalse(UserConfig.getInstance().isGuest());
		assertTrue(RareFunction.getCookie("SID").length() > 0);
		assertTrue(backend.loggedIn(amy));
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndStays() throws Exception {
		Ed_login login = Start.screen(Ed_login.class, null);
		((EditText) login.findViewById(R.id.edt_ac)).setText(amy.email);
		((EditText) login.findViewById(R.id.edt_pw)).setText("wrong");
		login.findViewById(R.id.button_login).performClick();
		// The reply arrives asynchronously; the wait gives up after 10000 and the assert fails
		// instead of hanging.
		assertTrue(Start.runUntil(10000, () -> ShadowToast.getTextOfLatestToast() != null));
		// AccountArea.login sends exactly this text as sysDesc, with s -3, when the password
		// doesn't match.
		assertEquals("The e-mail or the password is wrong", ShadowToast.getTextOfLatestToast());
		assertNull(Start.nextStarted(100));
		assertFalse(login.isFinishing());
		assertTrue(UserConfig.getInstance().isGuest());
		assertFalse(backend.loggedIn(amy));
	}
}
