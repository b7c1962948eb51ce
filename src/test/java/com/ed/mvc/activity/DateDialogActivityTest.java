/*
 * Checks that a woman gets the quick-date dialog when the main screen opens, that its button posts
 * a date for her, and that a second launch does not offer it again. Dates.fresh resets the dating
 * fixture. A stored time mark then marks the greeting prompt as already seen, so the date dialog
 * gets the turn.
 */
package com.ed.mvc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galsarex.dating.Dates;

import galsarex.com.eddate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Account;
import backend.DatingArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class DateDialogActivityTest {
	@Test
	public void aWomanIsOfferedAQuickDateOnceADayAndItIsPosted() throws Exception {
		Dates.fresh();
		Account amy = Start.member("amy", "F");
		// the greeting prompt of this half day has been seen, which leaves the turn to the date
		RuntimeEnvironment.getApplication().getSharedPreferences("ipart", 0).edit().putLong("LoveBombTimeMark", System.currentTimeMillis()).commit();
		// Dates.started records the screens this launch started.
		Dates.main(amy);
		assertTrue(Dates.started.contains(DateDialogActivity.class.getName()));

		DateDialogActivity quick = Start.screen(DateDialogActivity.class, null);
		quick.findViewById(R.id.button).performClick();
		assertTrue(Start.runUntil(5000, quick::isFinishing));
		// Exactly one date is posted, owned by amy, set in her city and with a budget of 0.
		assertEquals(1, Dates.dates.dates.size());
		DatingArea.Dating d = Dates.dates.dates.get(0);
		assertEquals(amy.no, d.owner);
		assertEquals(amy.city, d.city);
		assertEquals(0, d.budget);

		// A second launch follows the one just handled, so the dialog must not start again.
		Dates.main(amy);
		assertFalse(Dates.started.contains(DateDialogActivity.class.getName()));
	}
}
