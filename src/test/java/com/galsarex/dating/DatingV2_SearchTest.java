/*
 * Checks the date search screen: its choices narrow the lobby and are kept in the app's search
 * settings, and choosing both sexes survives opening the screen again. Dates.open runs the search
 * screen, clicks in it and hands its result back to the main screen.
 */
package com.galsarex.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.galsarex.config.SearchConfig;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Start;

@RunWith(RobolectricTestRunner.class)
public class DatingV2_SearchTest {
	@Test
	public void theChosenKindAndPayerNarrowTheLobbyAndAreKept() throws Exception {
		Dates.fresh();
		Dates.dates.add(Start.member("amy", "F"), "101", 3, 1, 1, 0, "", "amy's");
		Dates.dates.add(Start.member("beth", "F"), "101", 3, 1, 2, 0, "", "beth's");
		Dates.dates.add(Start.member("cleo", "F"), "101", 5, 1, 2, 0, "", "cleo's");
		MainActivity main = Dates.main(Start.member("mike", "M"));
		DatingV2_RobbyList lobby = Dates.lobby(main);
		assertEquals(3, Dates.rows(lobby));

		lobby.getView().findViewById(R.id.btn_search).performClick();
		// Kind 3 and payer 2 leave only beth's date: amy's has the other payer, cleo's the other
		// kind.
		Dates.open(main, DatingV2_Search.class, s -> {
			s.findViewById(R.id.rl_type3).performClick();
			s.findViewById(R.id.div_pay_2).performClick();
			s.findViewById(R.id.btn_ok).performClick();
		});
		// The kind is kept in a static setting, the payer in the saved search preferences.
		assertEquals(3, SearchConfig.DATE_TYPE);
		assertEquals(2, RuntimeEnvironment.getApplication().getSharedPreferences(SearchConfig.TAG_SEARCHCONFIG, 0).getInt("DATE_PAY", 0));
		assertTrue(Start.runUntil(5000, () -> Dates.rows(lobby) == 1));
		assertEquals("beth's", ((RobbyListRes) ((ListView) lobby.getView().findViewById(R.id.view)).getAdapter().getItem(0)).msg);
	}

	@Test
	public void bothSexesStayChosenWhenTheSearchIsOpenedAgain() throws Exception {
		Dates.fresh();
		DatingV2_RobbyList lobby = Dates.lobby(Dates.main(Start.member("mike", "M")));
		// The first pass ticks both sexes; the second only confirms, so the reopened screen must
		// keep the tick for SearchSex to still read 2.
		for (boolean first : new boolean[] { true, false }) {
			lobby.getView().findViewById(R.id.btn_search).performClick();
			Dates.open((MainActivity) lobby.getActivity(), DatingV2_Search.class, s -> {
				if (first)
					s.findViewById(R.id.chk_sexall).performClick();
				s.findViewById(R.id.btn_ok).performClick();
			});
		}
		assertEquals(2, SearchConfig.SearchSex);
	}
}
