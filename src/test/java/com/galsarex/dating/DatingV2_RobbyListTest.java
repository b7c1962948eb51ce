/*
 * Checks the date tab's lobby: which dates it shows and in what order, paging, the popularity sort
 * and the new-data notice. Each test starts from a fresh backend with amy and beth (women) and
 * mike (man), posts dates, then opens the tab as mike; row reads the adapter's items, so the
 * checks look at the data behind the rows rather than their views.
 */
package com.galsarex.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.galsarex.config.AppConfig;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Account;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class DatingV2_RobbyListTest {
	private Account amy, beth, mike;

	@Before
	public void setUp() throws Exception {
		Dates.fresh();
		amy = Start.member("amy", "F");
		beth = Start.member("beth", "F");
		mike = Start.member("mike", "M");
	}

	private static RobbyListRes row(DatingV2_RobbyList lobby, int i) {
		return (RobbyListRes) ((ListView) lobby.getView().findViewById(R.id.view)).getAdapter().getItem(i);
	}

	@Test
	public void lobbyShowsTheOtherSexNewestFirstAndARowOpensTheDate() throws Exception {
		Dates.dates.add(amy, "101", 1, 2, 1, 0, "", "Coffee on Sunday?");
		Dates.dates.add(Start.member("tom", "M"), "101", 1, 2, 1, 3, "USD", "Hiking");
		Dates.dates.add(beth, "102", 3, 1, 2, 0, "", "Movie night");
		MainActivity main = Dates.main(mike);
		DatingV2_RobbyList lobby = Dates.lobby(main);
		// Tom's date is left out since he is the same sex as mike; beth's, posted last, comes
		// first.
		assertEquals(2, Dates.rows(lobby));
		assertEquals("Movie night", row(lobby, 0).msg);
		assertEquals("beth", row(lobby, 0).nickname);

		ListView lv = (ListView) lobby.getView().findViewById(R.id.view);
		// Row 1 is amy's, the older of the two shown, so the opened date's title must be her name.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		DatingV2_One one = Start.shown(main, R.id.frag_alldisplay, DatingV2_One.class);
		assertTrue(Start.runUntil(5000, () -> "amy".equals(((TextView) one.getView().findViewById(R.id.tv_title)).getText().toString())));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() throws Exception {
		for (int i = 0; i < 51; i++)
			Dates.dates.add(Start.member("w" + i, "F"), "101", 1, 1, 1, 0, "", "date " + i);
		DatingV2_RobbyList lobby = Dates.lobby(Dates.main(mike));
		// 51 dates but 50 rows: the first page holds 50.
		assertEquals(50, Dates.rows(lobby));
		((ListView) lobby.getView().findViewById(R.id.view)).setSelection(49);
		// Selecting the last row reaches the end of the list and loads the next page; its one row
		// is date 0, the oldest, since the list runs newest first.
		assertTrue(Start.runUntil(5000, () -> Dates.rows(lobby) == 51));
		assertEquals("date 0", row(lobby, 50).msg);
	}

	@Test
	public void sortingByPopularityPutsTheMostAppliedFirst() throws Exception {
		// Only amy's date gets an applicant (tom), so it leads by popularity while beth's, posted
		// later, leads by age.
		Dates.dates.add(amy, "101", 1, 1, 1, 0, "", "popular").applicants.put(Start.member("tom", "M").no, 0L);
		Dates.dates.add(beth, "101", 1, 1, 1, 0, "", "new");
		DatingV2_RobbyList lobby = Dates.lobby(Dates.main(mike));
		assertEquals("new", row(lobby, 0).msg);
		lobby.getView().findViewById(R.id.title_arrow).performClick();
		// The sort dialog's second choice is the popularity order.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(Start.runUntil(5000, () -> Dates.rows(lobby) == 2 && "popular".equals(row(lobby, 0).msg)));
	}

	@Test
	public void aDatePostedSinceTheLastLoadIsOfferedAsNewDataAfterTheLoadLimit() throws Exception {
		Dates.dates.add(amy, "101", 1, 1, 1, 0, "", "old");
		MainActivity main = Dates.main(mike);
		Dates.lobby(main);
		Dates.dates.add(beth, "101", 1, 1, 1, 0, "", "fresh");
		// the app reads the wall clock, which a test cannot move: the last load is made older instead
		Field loaded = DatingV2_RobbyList.class.getDeclaredField("loadTs");
		loaded.setAccessible(true);
		// Passing null as the target works because loadTs is a static field; the time set lies
		// 1000 ms beyond the load limit.
		loaded.set(null, System.currentTimeMillis() - AppConfig.loadLimit - 1000);
		// Switching to the interest tab and back shows the lobby again with its earlier rows, so
		// old stays on top until the notice is tapped.
		main.findViewById(R.id.div_interest_tag).performClick();
		Start.runUntil(1000, () -> false);
		DatingV2_RobbyList lobby = Dates.lobby(main);
		assertEquals("old", row(lobby, 0).msg);
		assertTrue(Start.runUntil(5000, () -> lobby.getView().findViewById(R.id.newdata).isShown()));
		// Tapping the notice reloads the list, bringing fresh in on top.
		lobby.getView().findViewById(R.id.newdata).performClick();
		Start.runUntil(1000, () -> false);
		assertEquals(2, Dates.rows(lobby));
		assertEquals("fresh", row(lobby, 0).msg);
	}
}
