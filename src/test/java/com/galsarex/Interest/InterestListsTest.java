/*
 * Checks the incoming-likes list and the mutual list against the shared Meet backend state that
 * setUp resets. Tests set up likes with Meet.area.answer, log in a member, open a tab and find
 * rows by the start of the nickname text. They then check answers, deletions and the paid path for
 * hidden partners. Rows are polled because the lists fill after loading.
 */
package com.galsarex.Interest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galsarex.bill.BillDialogV3;
import com.galsarex.part.MainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import galsarex.com.eddate.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Account;
import start.Start;

/** Who liked me (InterestMe) and the mutual list (InterestEach). */
@RunWith(RobolectricTestRunner.class)
public class InterestListsTest {
	/**
	 * Mike is a man and Amy and Bea are women; the birth dates and codes passed to Meet.member
	 * stay fixed across tests.
	 */
	private Account mike, amy, bea;

	@Before
	public void setUp() throws Exception {
		Meet.fresh();
		mike = Meet.member("mike", "M", "1988/3/2", "101");
		amy = Meet.member("amy", "F", "1990/5/4", "101");
		bea = Meet.member("bea", "F", "1999/1/9", "104");
	}

	/** The row of the list whose nickname starts with the text, once the list shows it. */
	private static View row(ListView list, String nick) throws Exception {
		// The one-element array lets the polling lambda hand back the row it found, because a
		// lambda cannot assign a local variable.
		View[] found = new View[1];
		Start.runUntil(20000, () -> (found[0] = Start.row(list, R.id.tv_nickname, t -> t.startsWith(nick))) != null);
		return found[0];
	}

	private static ListView open(MainActivity main, int tab) throws Exception {
		Meet.shown(main).getView().findViewById(tab).performClick();
		Start.runUntil(20000, () -> Meet.shown(main) instanceof InterestMe || Meet.shown(main) instanceof InterestEach);
		View list = Meet.shown(main).getView().findViewById(R.id.listView);
		// A pull-to-refresh list wraps the real ListView, so the inner list is returned for
		// adapter and position calls.
		return list instanceof PullToRefreshListView ? ((PullToRefreshListView) list).getRefreshableView() : (ListView) list;
	}

	@Test
	public void whoLikedMeIsAnsweredYesAndNo() throws Exception {
		Meet.area.answer(amy, mike, true);
		Meet.area.answer(bea, mike, true);
		MainActivity main = Meet.login(mike);
		ListView list = open(main, R.id.div_menu2);
		row(list, "amy").findViewById(R.id.btn_yes).performClick();
		row(list, "bea").findViewById(R.id.btn_no).performClick();
		// Saying yes to Amy makes the like mutual. Saying no to Bea records an answer without a
		// like, which the next line checks.
		assertTrue(Start.runUntil(20000, () -> Meet.area.liked(mike.no, amy.no) && Meet.area.answer(mike.no, bea.no) != null));
		assertFalse(Meet.area.liked(mike.no, bea.no));
		// Once both incoming likes are answered, the list is expected to keep one row.
		assertEquals(1, list.getAdapter().getCount());
	}

	/** A man sees a mutual partner hidden; opening the row goes through the paid check, which answers unpaid. */
	@Test
	public void aHiddenPairOpensOnlyThroughThePaidCheck() throws Exception {
		Meet.area.answer(amy, mike, true);
		Meet.area.answer(mike, amy, true);
		MainActivity main = Meet.login(mike);
		ListView list = open(main, R.id.div_menu2);
		// For Mike the hidden partner's row is found by the prefix ". 36" rather than by her name.
		View hidden = row(list, ". 36");
		// Empties the queue of started activities, so the next activity started is the one the tap
		// causes.
		while (shadowOf(main).getNextStartedActivity() != null)
			;
		hidden.findViewById(R.id.tv_nickname).performClick();
		Intent check = Start.nextStarted(20000);
		assertEquals(BillDialogV3.class.getName(), check.getComponent().getClassName());
		// The check screen is given the server's JSON, and its "s" value of 0 is the unpaid
		// answer.
		assertEquals(0, new JSONObject(check.getStringExtra("SERVER_JSON")).getInt("s"));
		// After the refused check, the row still starts with ". ", so the partner stays hidden.
		assertTrue(((TextView) row(list, ". 36").findViewById(R.id.tv_nickname)).getText().toString().startsWith(". "));
	}

	/** A woman sees her mutual partners and ends a pair with a long press. */
	@Test
	public void aMutualPairIsDeletedByLongPress() throws Exception {
		Meet.area.answer(amy, mike, true);
		Meet.area.answer(mike, amy, true);
		MainActivity main = Meet.login(amy);
		ListView list = open(main, R.id.div_menu2);
		View pair = row(list, "mike");
		int at = list.getPositionForView(pair);
		// The long-click listener is called directly with the row's position and id, and the
		// latest alert is then confirmed.
		list.getOnItemLongClickListener().onItemLongClick(list, pair, at, list.getAdapter().getItemId(at));
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Start.runUntil(20000, () -> !Meet.area.liked(amy.no, mike.no)));
		// Removing the only pair empties Amy's mutual list.
		assertEquals(0, list.getAdapter().getCount());
	}

	/** The mutual list shows a man his hidden partner; the open check names the price and the open itself is refused unpaid. */
	@Test
	public void theMutualListOpensAHiddenPartnerOnlyByPaying() throws Exception {
		Meet.area.answer(amy, mike, true);
		Meet.area.answer(mike, amy, true);
		MainActivity main = Meet.login(mike);
		ListView list = open(main, R.id.div_menu3);
		// On the mutual tab the hidden partner's row shows the text "galsarex_error00000494"
		// instead of a name.
		View hidden = row(list, "galsarex_error00000494");
		int at = list.getPositionForView(hidden);
		list.performItemClick(hidden, at, list.getAdapter().getItemId(at));
		// The open check's dialog must name a price of "20 points" before the confirm button is
		// pressed.
		assertTrue(Start.runUntil(20000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("20 points")));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Start.runUntil(3000, () -> false);
		// After confirming without points and a 3 s wait, the row's text is unchanged, so the
		// partner stays hidden.
		assertEquals("galsarex_error00000494", ((TextView) row(list, "galsarex").findViewById(R.id.tv_nickname)).getText().toString());
	}
}
