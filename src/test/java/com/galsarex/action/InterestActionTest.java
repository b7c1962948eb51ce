/*
 * Checks the greeting schedule for a man with a mutual partner: the backend stores yes answers
 * both ways, the automatic time slot is turned off, the schedule is then called directly, and the
 * test follows the screen it opens to its open button.
 */
package com.galsarex.action;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galsarex.bill.BillDialogV3;
import com.galsarex.part.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Account;
import backend.InterestArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class InterestActionTest {
	/** The greeting schedule shows a man his hidden mutual partner; opening goes through the paid check, which answers unpaid. */
	@Test
	public void theScheduleShowsAManHisHiddenPartnerWhoOpensOnlyByPaying() throws Exception {
		InterestArea area = Start.freshBackend().area(InterestArea.class);
		Account mike = Start.member("mike", "M"), amy = Start.member("amy", "F");
		// Both answer yes, so amy and mike are a mutual pair.
		area.answer(amy, mike, true);
		area.answer(mike, amy, true);
		// no time slot is open, so logging in shows nothing by itself
		RuntimeEnvironment.getApplication().getSharedPreferences("ipart", 0).edit().putLong("LoveBombTimeMark", Long.MAX_VALUE).commit();
		MainActivity main = Start.main(mike);
		Start.runUntil(5000, () -> false);
		// Clears the screens started at login, so Start.started below finds the one the schedule
		// opens.
		while (shadowOf(main).getNextStartedActivity() != null)
			;
		// Calls the schedule on the main screen directly, since no time slot will trigger it.
		main.CallLoveBomb(true, true);
		Intent shown = Start.started(InterestAction.class);
		// The partner stays hidden: the intent carries "0" as the number and only a city.
		assertEquals("0", shown.getStringExtra("no"));
		assertEquals("Taipei City", shown.getStringExtra("from"));
		InterestAction action = Start.screen(InterestAction.class, shown);
		action.findViewById(galsarex.com.eddate.R.id.button).performClick();
		// The open button leads to the purchase-check dialog within 20 seconds.
		Intent check = Start.nextStarted(20000);
		assertEquals(BillDialogV3.class.getName(), check.getComponent().getClassName());
	}
}
