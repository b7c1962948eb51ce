/*
 * Checks the lobby's third menu tab, which lists only the dates in the region saved as the
 * member's interest, and what a tap on one of its rows opens. Each test fills a fresh backend,
 * saves the interest setting before the app starts so the main screen reads it, then reaches the
 * list through the date tab's third menu button.
 */
package com.galsarex.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.galsarex.config.SearchConfig;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.DatingArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class DatingV2_EachListTest {
	@Test
	public void theMeetTabListsTheDatesOfTheInterestRegionAndOpensOne() throws Exception {
		Dates.fresh();
		// Two dates in different cities; with the interest set to "1", only the one in 101 must be
		// listed, as the count of one and the opened message below show.
		Dates.dates.add(Start.member("amy", "F"), "101", 1, 1, 1, 0, "", "in Taipei");
		Dates.dates.add(Start.member("yui", "F"), "401", 1, 1, 1, 0, "", "in Tokyo");
		// the member meets people in Taiwan
		RuntimeEnvironment.getApplication().getSharedPreferences(SearchConfig.TAG_SEARCHCONFIG, 0).edit().putString("InterestCountry", "1").commit();
		MainActivity main = Dates.main(Start.member("mike", "M"));
		Dates.lobby(main).getView().findViewById(R.id.menubutton3).performClick();
		DatingV2_EachList each = Start.shown(main, R.id.frag_display, DatingV2_EachList.class);
		// The wait only ends once rows appear, so the exact count is read after the first load.
		assertTrue(Start.runUntil(5000, () -> Dates.rows(each) > 0));
		assertEquals(1, Dates.rows(each));

		ListView lv = (ListView) each.getView().findViewById(R.id.view);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		// The chosen date opens in the full-screen container, not in the tab's own one.
		DatingV2_One one = Start.shown(main, R.id.frag_alldisplay, DatingV2_One.class);
		assertTrue(Start.runUntil(5000, () -> {
			TextView msg = (TextView) one.getView().findViewById(R.id.tv_msg);
			return msg != null && "in Taipei".equals(msg.getText().toString());
		}));
	}

	@Test
	public void aDateRemovedAfterTheListLoadedOpensNothing() throws Exception {
		Dates.fresh();
		DatingArea.Dating d = Dates.dates.add(Start.member("amy", "F"), "101", 1, 1, 1, 0, "", "in Taipei");
		RuntimeEnvironment.getApplication().getSharedPreferences(SearchConfig.TAG_SEARCHCONFIG, 0).edit().putString("InterestCountry", "1").commit();
		MainActivity main = Dates.main(Start.member("mike", "M"));
		Dates.lobby(main).getView().findViewById(R.id.menubutton3).performClick();
		DatingV2_EachList each = Start.shown(main, R.id.frag_display, DatingV2_EachList.class);
		assertTrue(Start.runUntil(5000, () -> Dates.rows(each) == 1));
		// The date leaves the backend only after the list loaded, so its row is still on screen
		// while the backend no longer holds it; tapping it must then open no date screen.
		Dates.dates.dates.remove(d);

		ListView lv = (ListView) each.getView().findViewById(R.id.view);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		Start.runUntil(3000, () -> false);
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.frag_alldisplay));
	}
}
