/*
 * Drives the card tab end to end against a backend rebuilt before each test, with the four members
 * from setUp and any extra ones a test adds. Each test logs a member in, or opens the main screen
 * as a guest, acts on the top card or the filter, then polls with Start.runUntil until the
 * backend's InterestArea and the card stack that Meet.cards reads both show the expected result.
 * The cases are liking with the button and passing with a fling, cards coming back on return, the
 * filter screen's round trip, the message-privacy prompt, a muted member and the guest login
 * prompt.
 */
package com.galsarex.Interest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.galsarex.config.AppConfig;
import com.galsarex.db.iPartDB;
import com.galsarex.moudle.HttpLoader;
import com.galsarex.murmur.MurMur_OneTest;
import com.galsarex.part.MainActivity;
import com.galsarex.search.Search_Interest;
import com.valvavia.Ed_login;

import galsarex.com.eddate.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Account;
import backend.PostsArea;
import backend.SettingsArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class InterestTest {
	/**
	 * Mike is the viewer in most tests; amy and bea are the women he should see, and carl, also a
	 * man, should never appear as a card.
	 */
	private Account mike, amy, bea, carl;

	@Before
	public void setUp() throws Exception {
		// Meet.fresh must run before Meet.member, since members are added to the backend it sets
		// up.
		Meet.fresh();
		mike = Meet.member("mike", "M", "1988/3/2", "101");
		amy = Meet.member("amy", "F", "1990/5/4", "101");
		bea = Meet.member("bea", "F", "1999/1/9", "104");
		carl = Meet.member("carl", "M", "1991/7/7", "101");
	}

	@Test
	public void cardsOfWomenAreLikedByButtonAndPassedByFling() throws Exception {
		MainActivity main = Meet.login(mike);
		// After login the first tab shown is the card screen.
		assertTrue(Meet.shown(main) instanceof Interest);
		// Only the two women show, top card first; neither carl nor mike himself is among them.
		assertEquals(Arrays.asList("amy", "bea"), Meet.cards(main));

		Meet.shown(main).getView().findViewById(R.id.btn_yes).performClick();
		// Polls for up to 20 seconds until the like is stored and one card is left.
		assertTrue(Start.runUntil(20000, () -> Meet.area.liked(mike.no, amy.no) && Meet.cards(main).size() == 1));

		Thread.sleep(750); // the cards take one answer in 700 ms of the wall clock
		ViewGroup stack = (ViewGroup) Meet.shown(main).getView().findViewById(R.id.div_photo);
		// The top card is the stack's last child, which is also why Meet.cards reads the children
		// from last to first.
		Interest_MainItem top = (Interest_MainItem) stack.getChildAt(stack.getChildCount() - 1);
		long t = SystemClock.uptimeMillis();
		float[] xs = { 400, 300, 150, 50 };
		for (int i = 0; i < xs.length; i++) {
			// The first event is ACTION_DOWN, the last ACTION_UP and the two between are
			// ACTION_MOVE.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// The events are 10 ms apart at y 300, so x going 400, 300, 150, 50 is a leftward drag
			// of 350 px within 30 ms.
			top.onTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, xs[i], 300, 0));
		}
		// The fling records an answer for bea and clears the stack, but the next line shows the
		// answer is not a like, so it is a pass.
		assertTrue(Start.runUntil(20000, () -> Meet.area.answer(mike.no, bea.no) != null && Meet.cards(main).isEmpty()));
		assertFalse(Meet.area.liked(mike.no, bea.no));
		// Carl was never shown, so he has no answer at all.
		assertNull(Meet.area.answer(mike.no, carl.no));
	}

	/** The cards kept on the device and not yet answered show again when the member comes back to the tab. */
	@Test
	public void unansweredCardsShowAgainOnReturn() throws Exception {
		MainActivity main = Meet.login(mike);
		Meet.shown(main).getView().findViewById(R.id.btn_yes).performClick();
		assertTrue(Start.runUntil(20000, () -> Meet.cards(main).equals(Arrays.asList("bea"))));
		Meet.shown(main).getView().findViewById(R.id.div_menu2).performClick();
		// A condition that is never true just runs the clock for the full 3 seconds.
		Start.runUntil(3000, () -> false);
		Meet.shown(main).getView().findViewById(R.id.div_menu1).performClick();
		assertTrue(Start.runUntil(20000, () -> Meet.shown(main) instanceof Interest && Meet.cards(main).equals(Arrays.asList("bea"))));
	}

	@Test
	public void theFilterReloadsTheCardsWithSexAgesAndCity() throws Exception {
		Meet.member("dave", "M", "1999/2/2", "104");
		Account eric = Meet.member("eric", "M", "1990/6/6", "104");
		MainActivity main = Meet.login(mike);
		Intent open = null;
		for (int i = 0; i < 3 && open == null; i++) { // the first tap only fetches the regions
			Meet.shown(main).getView().findViewById(R.id.iv_moremenu).performClick();
			// Returns the next started screen's intent, or null after 5 seconds, which sends the
			// loop round for another tap.
			open = Start.nextStarted(5000);
		}
		Search_Interest search = Start.screen(Search_Interest.class, open);
		Spinner city = (Spinner) search.findViewById(R.id.loc_city);
		// More than two entries means the region list has arrived from the backend.
		assertTrue(Start.runUntil(20000, () -> city.getCount() > 2));
		search.findViewById(R.id.iv_boy).performClick();
		search.SeekBarValueChanged(12, 22); // the age bar's thumbs at 30 and 40
		// a late reply to the city list (cache, then network) may put the list back, as a user slower than it would not see
		for (int n = 0; n < 5 && !"Kaohsiung City".equals(String.valueOf(city.getSelectedItem())); n++) {
			// Selects whichever entry reads Kaohsiung City; the outer loop checks again after each
			// 3-second wait, at most five times.
			for (int i = 0; i < city.getCount(); i++) {
				if (city.getItemAtPosition(i).toString().equals("Kaohsiung City"))
					city.setSelection(i);
			}
			Start.runUntil(3000, () -> false);
		}
		search.findViewById(R.id.btn_ok).performClick();
		// Pressing OK finishes the filter screen with its result.
		assertTrue(search.isFinishing());
		// Robolectric does not pass results back by itself, so the filter screen's result code
		// goes to the main screen by hand, and that makes it reload the cards.
		shadowOf(main).receiveResult(open, shadowOf(search).getResultCode(), null);
		// Eric is the only match: a man in 104 within the age range, while dave in the same city
		// is born in 1999 and carl lives in 101.
		assertTrue(Start.runUntil(20000, () -> Meet.cards(main).equals(Arrays.asList("eric"))));
		// Reloading shows eric without answering him.
		assertNull(Meet.area.answer(mike.no, eric.no));
	}

	/** A member who takes messages from nobody is asked to open them before a yes, which would let the other write; opening them lets the next yes like. */
	@Test
	public void theLikeLimitAsksFirstAndLikesNothingUntilMessagesAreOpened() throws Exception {
		mike.vip = 1; // only VIP members may narrow who writes to them
		// Logs in and keeps the intent for the main screen, so the privacy setting can be changed
		// before that screen is built.
		Intent toMain = Start.login(mike.email, "secret");
		// Posts the member's message settings through the app's own loader on the main thread,
		// with user_show_msg 0 so nobody may write to him.
		new HttpLoader(AppConfig.HttpProtocol + AppConfig.HOST_DOMAIN + "/user/app_user_mod_status.php?t=set", null, 1)
				.set_paraData("user_show_msg", 0).set_paraData("agef", 0).set_paraData("aget", 0).setPost().RunINMainThread();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
		// Waits until both women's cards have loaded.
		assertTrue(Start.runUntil(20000, () -> Meet.cards(main).size() == 2));
		Meet.shown(main).getView().findViewById(R.id.btn_yes).performClick();
		// The yes tap opens this dialog instead of liking.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals(main.getString(R.string.ezdating_string00000148), ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		Start.runUntil(2000, () -> false);
		// Two seconds later nothing has been liked and both cards are still there.
		assertFalse(Meet.area.liked(mike.no, amy.no));
		assertEquals(2, Meet.cards(main).size());

		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button changes the backend setting, and the first value of messagePrivacy
		// becomes 1.
		assertTrue(Start.runUntil(5000, () -> Meet.backend.area(SettingsArea.class).messagePrivacy(mike.no)[0] == 1));
		Start.runUntil(1000, () -> false); // the reply clears the app's limit
		// The same tap that was held back before now likes amy and removes her card.
		Meet.shown(main).getView().findViewById(R.id.btn_yes).performClick();
		assertTrue(Start.runUntil(20000, () -> Meet.area.liked(mike.no, amy.no) && Meet.cards(main).size() == 1));
	}

	/** A member the posts have muted (is_close_mouth, told with a post he opens) neither likes nor passes. */
	@Test
	public void aMutedMemberCannotLike() throws Exception {
		mike.muted = true;
		// Amy's post gives mike a post to open, and opening it is how the app learns that he is
		// muted.
		Meet.backend.area(PostsArea.class).post(amy, "hello", PostsArea.EVERYONE, 1, new ArrayList<String>());
		MainActivity main = Meet.login(mike);
		MurMur_OneTest.openFromNearby(main, "hello");
		// Goes back to the card tab after the post.
		main.findViewById(R.id.div_interest_tag).performClick();
		Start.runUntil(2000, () -> false);
		Meet.shown(main).getView().findViewById(R.id.btn_yes).performClick();
		Start.runUntil(2000, () -> false);
		// The toast shows the raw error key rather than a resolved message.
		assertEquals("galsarex_error00001281", ShadowToast.getTextOfLatestToast());
		assertFalse(Meet.area.liked(mike.no, amy.no));
		// Neither card has been answered, so both stay in place.
		assertEquals(Arrays.asList("amy", "bea"), Meet.cards(main));
	}

	/** Guests get the public cards five at a time, page after page, and their third answer asks them to log in. */
	@Test
	public void guestsPageThroughPublicCardsAndLogInAtTheThirdAnswer() throws Exception {
		// These five women plus amy and bea make seven public cards.
		for (int i = 0; i < 5; i++)
			Meet.member("f" + i, "F", "1995/1/1", "101");
		// The main screen opens with nobody logged in, so it runs as a guest.
		MainActivity main = Start.screen(MainActivity.class, null);
		iPartDB db = new iPartDB(RuntimeEnvironment.getApplication());
		// Polls the device database until all seven cards are in interestList, which needs more
		// than one page of five.
		assertTrue(Start.runUntil(20000, () -> { String[][] c = db.select("SELECT uno FROM interestList;"); return c != null && c.length == 7; }));
		// Drains every screen started so far, so the later checks see only screens started by the
		// answers.
		while (shadowOf(main).getNextStartedActivity() != null)
			;
		for (int i = 0; i < 2; i++) {
			Meet.shown(main).getView().findViewById(R.id.btn_yes).performClick();
			Start.runUntil(1000, () -> false);
			// Each wait lets the stack take the next answer.
			Thread.sleep(750);
		}
		// Two answers open no screen.
		assertNull(shadowOf(main).getNextStartedActivity());
		Meet.shown(main).getView().findViewById(R.id.btn_no).performClick();
		// The third answer, even a no, opens the login screen.
		assertEquals(Ed_login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
