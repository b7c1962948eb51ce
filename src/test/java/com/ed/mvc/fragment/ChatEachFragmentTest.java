/*
 * Checks the meet tab of the message screen. It lists only members with a mutual like, and a row
 * opens the one-to-one chat. Likes are set up through peer phones calling the interest endpoint
 * before amy logs in. list() returns the refreshable list, whose position 0 is the pull-to-refresh
 * header.
 */
package com.ed.mvc.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.ed.mvc.controller.ChatPeer;
import com.galsarex.part.MainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import galsarex.com.eddate.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Account;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class ChatEachFragmentTest {
	@After
	public void tearDown() {
		// Screens are closed after each test so their background work stops.
		Start.closeScreens();
	}

	@Test
	public void theMeetTabListsMutualLikesOnlyAndARowOpensTheChat() throws Exception {
		Start.freshBackend();
		Account amy = Start.member("amy", "F");
		Account bea = Start.member("bea", "F");
		Account cat = Start.member("cat", "F");
		ChatPeer me = new ChatPeer(amy);
		// amy and bea like each other, while cat's like of amy is one-way and must not list cat.
		me.call("/gt/interest/index.php", "type", "interestYes", "target_no", "" + bea.no);
		new ChatPeer(bea).call("/gt/interest/index.php", "type", "interestYes", "target_no", "" + amy.no);
		new ChatPeer(cat).call("/gt/interest/index.php", "type", "interestYes", "target_no", "" + amy.no);
		MainActivity main = Start.main(amy);

		main.findViewById(R.id.div_message_tag).performClick();
		// Lets the tab switch settle before the sub-tab is chosen.
		Start.runUntil(500, () -> false);
		main.findViewById(R.id.menubutton3).performClick();
		assertTrue(Start.runUntil(10000, () -> main.getSupportFragmentManager().findFragmentById(R.id.frag_display) instanceof ChatEachFragment
				&& list(main).getAdapter().getCount() == 2));
		ListView list = list(main);
		assertEquals("bea. 36", ((android.widget.TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_nickname)).getText().toString());

		// Clicking bea's row opens the chat fragment and sets its static partner id.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Start.runUntil(500, () -> false);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frag_alldisplay) instanceof IMV3_1by1Fragment);
		assertEquals("" + bea.no, IMV3_1by1Fragment.tno);
	}

	/** The partner rows under the pull-to-refresh header row. */
	private static ListView list(MainActivity main) {
		return ((PullToRefreshListView) main.findViewById(R.id.listView)).getRefreshableView();
	}
}
