/*
 * Checks that the chat controller started at login takes in messages from another member's phone.
 * It writes them to the local IMDB tables List and Message, badges the chat tab and broadcasts
 * each new message. A second test covers messages waiting before login and the member's own
 * messages sent from a second phone.
 */
package com.ed.mvc.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.db.IMDB;
import com.galsarex.imv2.IMV2_MessageInfo;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Account;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class IMV3ControllerTest {
	private Account amy, bea;

	@Before
	public void setUp() throws Exception {
		Start.freshBackend();
		amy = Start.member("amy", "F");
		bea = Start.member("bea", "F");
	}

	/**
	 * Queries the app's local chat database. A null result means no rows, which the first wait
	 * relies on.
	 */
	private String[][] rows(String sql) {
		return new IMDB(RuntimeEnvironment.getApplication()).select(sql);
	}

	@After
	public void tearDown() {
		Start.closeScreens();
	}

	@Test
	public void theListenerStartedAtLoginStoresWhatAnotherMemberSendsAndBadgesTheChatTab() throws Exception {
		MainActivity main = Start.main(amy);
		new ChatPeer(bea).say(amy, "hello amy");

		// The List row for bea appears only once the incoming message has been stored.
		assertTrue(Start.runUntil(10000, () -> rows("SELECT unread_count FROM List WHERE friend_id=" + bea.no) != null));
		assertEquals("hello amy", rows("SELECT msg_data FROM Message WHERE friend_id=" + bea.no)[0][0]);
		assertEquals("1", rows("SELECT unread_count FROM List WHERE friend_id=" + bea.no)[0][0]);
		assertTrue(Start.runUntil(2000, () -> main.findViewById(R.id.cnt_msg).getVisibility() == View.VISIBLE));
		assertEquals("1", ((TextView) main.findViewById(R.id.cnt_msg)).getText().toString());
		Intent sent = null;
		// Keeps the last broadcast with the send-message action that carries a message extra.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (AppConfig.BROADCAST_SENDMESSAGE.equals(i.getAction()) && i.hasExtra("message"))
				sent = i;
		}
		assertEquals("hello amy", ((IMV2_MessageInfo) sent.getSerializableExtra("message")).msg);
	}

	@Test
	public void messagesSentWhileAwayArriveAtLoginAndOwnMessagesComeBackAsRead() throws Exception {
		ChatPeer beasPhone = new ChatPeer(bea);
		beasPhone.say(amy, "are you there?");
		Start.main(amy);
		IMV3Controller imv3 = IMV3Controller.getInstance(RuntimeEnvironment.getApplication());
		// A message sent before login must be fetched at login with one unread.
		assertTrue(Start.runUntil(10000, () -> imv3.getFriendChat("" + bea.no).unread_count == 1));

		// A second phone logged in as amy sends the reply. It comes back as the latest message in
		// bea's chat and clears its unread count.
		new ChatPeer(amy).say(bea, "yes");
		assertTrue(Start.runUntil(10000, () -> "yes".equals(imv3.getFriendChat("" + bea.no).msg)));
		assertEquals(0, imv3.getFriendChat("" + bea.no).unread_count);
		// Both messages, bea's and amy's, are stored locally.
		assertEquals(2, rows("SELECT * FROM Message WHERE friend_id=" + bea.no).length);
	}
}
