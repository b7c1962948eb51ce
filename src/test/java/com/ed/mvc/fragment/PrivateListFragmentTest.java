/*
 * Checks that the private list shows the members Amy has allowed to see her locked photos, and
 * that a confirmed long press takes one of them back while the other keeps access.
 */
package com.ed.mvc.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import com.galsarex.friend.SeemeListTest;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Account;
import backend.PeopleArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class PrivateListFragmentTest {
	@Test
	public void theMembersAllowedToSeeLockedPhotosAreListedAndOneIsTakenBack() throws Exception {
		PeopleArea people = NearByV2Test.freshBackend().area(PeopleArea.class);
		Account amy = NearByV2Test.member("amy", "F", 0);
		Account bob = NearByV2Test.member("bob", "M", 1);
		Account carl = NearByV2Test.member("carl", "M", 2);
		// Amy grants access to bob and carl, so the list must show 2 rows with bob first.
		people.grantPrivate(amy.no, bob.no);
		people.grantPrivate(amy.no, carl.no);
		MainActivity main = Start.main(amy);
		main.findViewById(R.id.menu_private).performClick();
		Start.runUntil(300, () -> false);
		ListView list = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.frag_display).getView().findViewById(R.id.listView);
		assertTrue(Start.runUntil(10000, () -> list.getAdapter().getCount() == 2));
		assertEquals("bob", SeemeListTest.text(list, 0, R.id.tv_nickname));

		// The adapter builds a new row view for position 0, and its long press brings up the
		// confirmation that the positive button accepts.
		list.getAdapter().getView(0, null, list).performLongClick();
		Start.press(Start.alert(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(Start.runUntil(10000, () -> !people.privateAllowed(amy.no, bob.no)));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("carl", SeemeListTest.text(list, 0, R.id.tv_nickname));
		// Only bob loses access; carl stays in the list and keeps his grant.
		assertTrue(people.privateAllowed(amy.no, carl.no));
	}
}
