/*
 * Checks the chat tab's conversation list. It starts empty, then shows one row per sender ordered
 * by latest message, with unread counts, and a row opens that partner's chat fragment.
 */
package com.ed.mvc.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ed.mvc.controller.ChatPeer;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Account;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class IMV3ChatListFragmentTest {
	@After
	public void tearDown() {
		Start.closeScreens();
	}

	@Test
	public void theChatTabListsConversationsNewestFirstWithUnreadCountsAndARowOpensTheChat() throws Exception {
		Start.freshBackend();
		Account amy = Start.member("amy", "F");
		Account bea = Start.member("bea", "F");
		Account cat = Start.member("cat", "F");
		MainActivity main = Start.main(amy);
		main.findViewById(R.id.div_message_tag).performClick();
		// The empty-state view is shown before any message arrives.
		assertTrue(Start.runUntil(10000, () -> main.findViewById(R.id.nodata) != null && main.findViewById(R.id.nodata).isShown()));

		ChatPeer beasPhone = new ChatPeer(bea);
		// bea sends two messages and cat sends one afterwards, so cat's conversation is the
		// newest.
		beasPhone.say(amy, "hi from bea");
		beasPhone.say(amy, "are you there?");
		new ChatPeer(cat).say(amy, "hi from cat");
		ListView list = main.findViewById(R.id.listView);
		// Two rows, one per sender, no matter how many messages each sent.
		assertTrue(Start.runUntil(10000, () -> list.getAdapter().getCount() == 2));
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("cat", ((TextView) first.findViewById(R.id.tv_nickname)).getText().toString());
		assertEquals("hi from cat", ((TextView) first.findViewById(R.id.tv_msg)).getText().toString());
		// Unread counts per conversation: cat 1, bea 2.
		assertEquals("1", ((TextView) first.findViewById(R.id.tv_count)).getText().toString());
		View second = list.getAdapter().getView(1, null, list);
		assertEquals("bea", ((TextView) second.findViewById(R.id.tv_nickname)).getText().toString());
		assertEquals("2", ((TextView) second.findViewById(R.id.tv_count)).getText().toString());

		list.performItemClick(first, 0, 0);
		Start.runUntil(500, () -> false);
		IMV3_1by1Fragment chat = (IMV3_1by1Fragment) main.getSupportFragmentManager().findFragmentById(R.id.frag_alldisplay);
		// The opened chat is with cat, and its title shows her nickname.
		assertEquals("" + cat.no, IMV3_1by1Fragment.tno);
		assertEquals("cat", ((TextView) chat.getView().findViewById(R.id.tv_window_title)).getText().toString());
	}
}
