/*
 * Checks the block list: blocking a member from their profile lists them there, and tapping their
 * row and confirming unblocks them. The backend and members come from NearByV2Test, the profile
 * from OtherProfileV2Test.
 */
package com.galsarex.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.ed.mvc.fragment.NearByV2Test;
import com.ed.mvc.fragment.OtherProfileV2Test;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Account;
import backend.PeopleArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class BadFriendListTest {
	@Test
	public void aMemberBlockedOnTheirProfileIsListedAndUnblockedInTheBlockList() throws Exception {
		PeopleArea people = NearByV2Test.freshBackend().area(PeopleArea.class);
		Account amy = NearByV2Test.member("amy", "F", 0);
		Account bob = NearByV2Test.member("bob", "M", 1);
		MainActivity main = Start.main(amy);
		OtherProfileV2Test.open(main, bob).findViewById(R.id.btn_block).performClick();
		Start.press(Start.alert(), AlertDialog.BUTTON_POSITIVE);
		// The block is done once the backend records amy blocking bob.
		assertTrue(Start.runUntil(10000, () -> people.blocks(amy.no, bob.no)));

		// Back closes the profile, so the block list is opened from the main screen's menu.
		main.onBackPressed();
		main.findViewById(R.id.menu_block).performClick();
		Start.runUntil(300, () -> false);
		Fragment block = main.getSupportFragmentManager().findFragmentById(R.id.frag_display);
		ListView list = (ListView) block.getView().findViewById(R.id.listView);
		assertTrue(Start.runUntil(10000, () -> list.getAdapter().getCount() == 1));
		assertEquals("bob", SeemeListTest.text(list, 0, R.id.tv_nickname));
		// A null view is enough for the tap; the confirm that follows unblocks bob and empties the
		// list.
		list.performItemClick(null, 0, 0);
		Start.press(Start.alert(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(Start.runUntil(10000, () -> list.getAdapter().getCount() == 0 && !people.blocks(amy.no, bob.no)));
		// The block runs one way: bob never blocked amy.
		assertFalse(people.blocks(bob.no, amy.no));
	}
}
