/*
 * Checks the forgotten-password screen in both outcomes. send() goes from the login screen to the
 * reset form, submits an address and returns the first toast that appears. The backend's
 * AccountArea records each reset mail it sends.
 */
package com.ed.mvc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.valvavia.Ed_login;

import galsarex.com.eddate.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.AccountArea;
import backend.Backend;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class ForgetActivityTest {
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		// Resets the backend and creates amy, whose address is the one the first test expects to
		// match.
		backend = Start.freshBackend();
		Start.member("amy", "F");
	}

	private String send(String email) throws Exception {
		Ed_login login = Start.screen(Ed_login.class, null);
		login.findViewById(R.id.tv_forgot_pw).performClick();
		ForgetActivity forget = Start.openNext(ForgetActivity.class);
		((EditText) forget.findViewById(R.id.edt_msg)).setText(email);
		forget.findViewById(R.id.btn_send).performClick();
		// Waits up to ten seconds for any toast, because the request finishes asynchronously.
		assertTrue(Start.runUntil(10000, () -> ShadowToast.getTextOfLatestToast() != null));
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void forgottenPasswordSendsTheResetMailAndSaysSo() throws Exception {
		assertEquals("A mail to reset your password has been sent to amy@mail.example.com", send("amy@mail.example.com"));
		// Exactly one reset mail, sent to the known address.
		assertEquals(Arrays.asList("amy@mail.example.com"), backend.area(AccountArea.class).resetMails);
	}

	@Test
	public void anUnknownEmailGetsTheServersReason() throws Exception {
		// The toast repeats the server's refusal text for an unknown address, and no mail is
		// recorded.
		assertEquals("No member uses this e-mail", send("zoe@mail.example.com"));
		assertTrue(backend.area(AccountArea.class).resetMails.isEmpty());
	}
}
