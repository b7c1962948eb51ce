/*
 * Checks the visitors list: visits show latest first with the oldest one hidden, and a hidden
 * visitor opens only the purchase check while a shown one opens their profile.
 */
package com.galsarex.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.ed.mvc.fragment.NearByV2Test;
import com.ed.mvc.fragment.OtherProfileV2;
import com.galsarex.bill.BillDialogV3;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Account;
import backend.PeopleArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class SeemeListTest {
	/**
	 * Builds a fresh row view from the adapter instead of reading the list's children, so it works
	 * whether or not the row has been laid out.
	 */
	public static String text(ListView list, int pos, int id) {
		return Start.text(list.getAdapter().getView(pos, null, list), id);
	}

	@Test
	public void visitorsShowLatestFirstAndAnOlderHiddenOneOpensOnlyThroughThePaidCheck() throws Exception {
		PeopleArea people = NearByV2Test.freshBackend().area(PeopleArea.class);
		Account amy = NearByV2Test.member("amy", "F", 0);
		// Visits are made in this order, so eve is the latest and bob the oldest.
		for (String name : new String[] { "bob", "carl", "dan", "eve" })
			people.visit(NearByV2Test.member(name, "M", 1), amy);
		MainActivity main = Start.main(amy);
		main.findViewById(R.id.menu_seeme).performClick();
		Start.runUntil(300, () -> false);
		Fragment seeme = main.getSupportFragmentManager().findFragmentById(R.id.frag_display);
		ListView list = (ListView) seeme.getView().findViewById(R.id.listView);
		assertTrue(Start.runUntil(10000, () -> list.getAdapter().getCount() == 4));
		assertEquals("eve", text(list, 0, R.id.tv_nickname));
		assertEquals("carl", text(list, 2, R.id.tv_nickname));
		// Bob's row, the oldest, shows no name.
		assertEquals("", text(list, 3, R.id.tv_nickname));

		// Tapping the hidden row starts the purchase check with the server's data and opens no
		// profile.
		list.performItemClick(null, 3, 3);
		assertTrue(Start.started(BillDialogV3.class).hasExtra("SERVER_JSON"));
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frag_alldisplay) == null);

		list.performItemClick(null, 0, 0);
		assertTrue(Start.runUntil(10000, () -> main.getSupportFragmentManager().findFragmentById(R.id.frag_alldisplay) instanceof OtherProfileV2));
	}
}
