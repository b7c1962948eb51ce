/*
 * Checks a single date screen as each sex sees it: a woman applying to a man's date and reporting
 * it, and a man's tap on a woman's date leading to the paid check instead. Each test posts one
 * date in a fresh backend, starts the app for the other member and opens the lobby's first row
 * through open.
 */
package com.galsarex.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.galsarex.bill.BillDialogV3;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Account;
import backend.DatingArea;
import backend.PeopleArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class DatingV2_OneTest {
	private Account amy, mike;

	@Before
	public void setUp() throws Exception {
		Dates.fresh();
		amy = Start.member("amy", "F");
		mike = Start.member("mike", "M");
	}

	/** The first date of the lobby, opened. */
	private static DatingV2_One open(MainActivity main) throws Exception {
		ListView lv = (ListView) Dates.lobby(main).getView().findViewById(R.id.view);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		DatingV2_One one = Start.shown(main, R.id.frag_alldisplay, DatingV2_One.class);
		// Waits until the message view exists, then runs one more second before the test reads or
		// clicks the screen.
		Start.runUntil(5000, () -> one.getView().findViewById(R.id.tv_msg) != null);
		Start.runUntil(1000, () -> false);
		return one;
	}

	@Test
	public void aWomanAppliesToAMansDateIsOfferedTheChatAndCanReportIt() throws Exception {
		DatingArea.Dating d = Dates.dates.add(mike, "101", 2, 3, 1, 4, "USD", "Sushi on Friday");
		DatingV2_One one = open(Dates.main(amy));
		assertEquals("Sushi on Friday", ((TextView) one.getView().findViewById(R.id.tv_msg)).getText().toString());
		assertEquals("USD200~500", ((TextView) one.getView().findViewById(R.id.tv_money)).getText().toString());
		one.getView().findViewById(R.id.btn_add).performClick();
		// Applying is done once the backend lists amy among the date's applicants; a dialog must
		// then be showing.
		assertTrue(Start.runUntil(5000, () -> d.applicants.containsKey(amy.no)));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		one.getView().findViewById(R.id.report).performClick();
		// The report dialog's first choice files a report against the date's owner, mike, with the
		// reason key wantToDate.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		List<Map<String, String>> reports = Dates.backend.area(PeopleArea.class).reports;
		assertTrue(Start.runUntil(5000, () -> reports.size() == 1));
		assertEquals(String.valueOf(mike.no), reports.get(0).get("u"));
		assertEquals("wantToDate", reports.get(0).get("p"));
	}

	@Test
	public void aManMustOpenTheWayToAWomanFirstAndThatIsPaid() throws Exception {
		DatingArea.Dating d = Dates.dates.add(amy, "101", 2, 3, 1, 0, "", "Tea after work");
		MainActivity main = Dates.main(mike);
		DatingV2_One one = open(main);
		assertEquals("Tea after work", ((TextView) one.getView().findViewById(R.id.tv_msg)).getText().toString());
		one.getView().findViewById(R.id.btn_add).performClick();
		// For a man the tap starts the purchase-check screen instead of applying, so the date
		// stays without applicants.
		assertEquals(BillDialogV3.class.getName(), Start.nextStarted(5000).getComponent().getClassName());
		assertTrue(d.applicants.isEmpty());
	}
}
