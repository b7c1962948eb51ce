/*
 * Creates dates through the date tab's create screen on a backend whose billing service cannot be
 * bound. fill picks the options and sends, Dates.open runs each started create screen and returns
 * its result to the main screen, and the test then reads Dates.dates on the backend. The first
 * test follows one posted date into My Dates and into a woman's lobby; the second shows a second
 * date on the same day being sent to the store.
 */
package com.galsarex.dating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.ed.mvc.activity.EDBillActivity;
import com.ed.mvc.fragment.MyDateV3Fragment;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Account;
import backend.DatingArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class DatingV2_CreateDateTest {
	private Account mike;

	@Before
	public void setUp() throws Exception {
		Dates.fresh();
		mike = Start.member("mike", "M");
	}

	/** Picks the third budget and the third kind of date, writes the message and sends. */
	private static void fill(DatingV2_CreateDate c) {
		c.findViewById(R.id.edt_datecost_num).performClick();
		// Item 2 is the third budget, stored as budget 3.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		// The third kind of date, stored as type 3.
		c.findViewById(R.id.rl_type3).performClick();
		((EditText) c.findViewById(R.id.edt_msg)).setText("Dinner downtown?");
		c.findViewById(R.id.btn_ok).performClick();
	}

	@Test
	public void aPostedDateShowsInMyDatesAndInTheLobbyOfAWoman() throws Exception {
		MainActivity main = Dates.main(mike);
		DatingV2_RobbyList lobby = Dates.lobby(main);
		lobby.getView().findViewById(R.id.ibtn_new).performClick();
		// Dates.open runs the started create screen through fill and returns its result to the
		// main screen.
		Dates.open(main, DatingV2_CreateDate.class, DatingV2_CreateDateTest::fill);
		assertEquals(1, Dates.dates.dates.size());
		DatingArea.Dating d = Dates.dates.dates.get(0);
		assertEquals(mike.no, d.owner);
		assertEquals(3, d.type);
		assertEquals(3, d.budget);
		assertEquals("Dinner downtown?", d.content);
		// his next date waits a day (he has no points to pay for one): the lobby's button says so and opens nothing
		lobby.getView().findViewById(R.id.ibtn_new).performClick();
		// The toast shows the raw error key.
		assertEquals("galsarex_error00001696", ShadowToast.getTextOfLatestToast());
		// No screen starts within a second.
		assertNull(Start.nextStarted(1000));

		lobby.getView().findViewById(R.id.menubutton2).performClick();
		MyDateV3Fragment mine = Start.shown(main, R.id.frag_display, MyDateV3Fragment.class);
		// Waits for the date card to load in My Dates.
		assertTrue(Start.runUntil(5000, () -> mine.getView().findViewById(R.id.date_info) != null));
		assertEquals("Dinner downtown?", ((TextView) mine.getView().findViewById(R.id.date_info)).getText().toString());

		// the next date (which ends this one) starts from its choices
		mine.getView().findViewById(R.id.ibtn_new).performClick();
		// Confirms the prompt to end the current date before a new one.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Dates.open(main, DatingV2_CreateDate.class, c -> {
			assertEquals(3, c.type);
			assertEquals("Dinner downtown?", ((EditText) c.findViewById(R.id.edt_msg)).getText().toString());
			// Home leaves without sending, so the backend still holds only the first date.
			c.findViewById(R.id.btn_home).performClick();
		});

		// Amy, a woman, logged in anew, sees that one date in her lobby.
		assertEquals(1, Dates.rows(Dates.lobby(Dates.main(Start.member("amy", "F")))));
	}

	/** A date posted on another phone after the lobby loaded: the create screen finds it costs points and opens the store. */
	@Test
	public void aSecondDateTheSameDayCostsPointsSoTheStoreOpensInstead() throws Exception {
		MainActivity main = Dates.main(mike);
		DatingV2_RobbyList lobby = Dates.lobby(main);
		// Added straight to the backend after the lobby loaded, so the lobby's button still lets
		// mike in.
		Dates.dates.add(mike, "101", 1, 1, 1, 1, "USD", "first");
		lobby.getView().findViewById(R.id.ibtn_new).performClick();
		DatingV2_CreateDate c = Dates.open(main, DatingV2_CreateDate.class, DatingV2_CreateDateTest::fill);
		// Sending finishes the create screen, and the store opens next.
		assertTrue(c.isFinishing());
		assertEquals(EDBillActivity.class.getName(), Start.nextStarted(2000).getComponent().getClassName());
		// The second date was never created.
		assertEquals(1, Dates.dates.dates.size());
	}
}
