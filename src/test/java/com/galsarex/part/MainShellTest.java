/*
 * Robolectric tests of the main screen's shell. Tabs and drawer items open their fragments or
 * activities, and Back unwinds stacked pages before the exit prompt. Badges show counts from the
 * backend's `ShellArea` until their pages are seen. A newer published version asks for an update,
 * and a woman gets the greeting and then the date dialog at most once a day. A man is shown a
 * mutual pair, and privacy terms are asked until accepted. `afternoon` moves the default time zone
 * so local time is 15:00, and `tearDown` puts the zone back.
 */
package com.galsarex.part;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.ed.mvc.activity.DateDialogActivity;
import com.ed.mvc.activity.EDBillActivity;
import com.ed.mvc.activity.FAQActivity;
import com.ed.mvc.fragment.IMV3ChatListFragment;
import com.ed.mvc.fragment.InterestFragment;
import com.ed.mvc.fragment.MyProfileV2;
import com.ed.mvc.fragment.NearByV2;
import com.ed.mvc.fragment.OtherProfileV2;
import com.ed.mvc.fragment.PrivateListFragment;
import com.galsarex.action.InterestAction;
import com.galsarex.dating.DatingV2_RobbyList;
import com.galsarex.friend.BadFriendList;
import com.galsarex.friend.SeemeList;
import com.galsarex.murmur.MurMur_Nearby;
import com.galsarex.setting.LoveBomb_v2;

import galsarex.com.eddate.R;

import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Account;
import backend.Backend;
import backend.ShellArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class MainShellTest {
	/**
	 * Captured when the test instance is made, before any test changes it, and restored in
	 * `tearDown`.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private Backend backend;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		backend = Start.freshBackend();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	private void tap(int id) throws Exception {
		main.findViewById(id).performClick();
		// The never-true condition just lets 300 ms of posted work run after each tap.
		Start.runUntil(300, () -> false);
	}

	/** Local time is 15:00 now: the 09:00 greeting slot has opened and the 21:00 one not yet. */
	private static void afternoon() {
		long utcMin = System.currentTimeMillis() / 60000 % 1440;
		// Finds the minute offset that makes local time 15:00, kept within -720..719. At 10:30
		// UTC, 900 - 630 = 270 gives GMT+04:30. At 20:00 UTC, -300 % 1440 stays -300 in Java, and
		// (-300 + 2160) % 1440 - 720 = -300 gives GMT-05:00.
		long off = ((15 * 60 - utcMin) % 1440 + 1440 + 720) % 1440 - 720;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", off < 0 ? "-" : "+", Math.abs(off) / 60, Math.abs(off) % 60)));
	}

	@Test
	public void tabsAndDrawerOpenTheirScreensAndBackUnwindsBeforeAskingToExit() throws Exception {
		Account bob = Start.member("bob", "M");
		Account amy = Start.member("amy", "F");
		main = Start.main(bob);
		int[] tabs = { R.id.div_nearby_tag, R.id.div_message_tag, R.id.div_date_tag, R.id.div_moodpost_tag, R.id.div_interest_tag };
		Class<?>[] screens = { NearByV2.class, IMV3ChatListFragment.class, DatingV2_RobbyList.class, MurMur_Nearby.class, InterestFragment.class };
		for (int i = 0; i < tabs.length; i++) {
			tap(tabs[i]);
			assertEquals(screens[i], Start.shown(main, R.id.frag_display).getClass());
		}
		int[] menu = { R.id.menu_block, R.id.menu_private, R.id.menu_seeme, R.id.menu_profile };
		screens = new Class<?>[] { BadFriendList.class, PrivateListFragment.class, SeemeList.class, MyProfileV2.class };
		for (int i = 0; i < menu.length; i++) {
			tap(menu[i]);
			assertEquals(screens[i], Start.shown(main, R.id.frag_display).getClass());
		}
		for (Class<?> page : new Class<?>[] { EDBillActivity.class, SettingV2.class, FAQActivity.class }) {
			tap(page == EDBillActivity.class ? R.id.menu_vip : page == SettingV2.class ? R.id.menu_setting : R.id.menu_service);
			// Each call takes the next started activity off the queue, so the three pages are
			// checked in the order they were tapped.
			assertEquals(page.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		}

		main.OtherProfileClick(amy.no);
		Start.runUntil(300, () -> false);
		assertTrue(Start.shown(main, R.id.frag_alldisplay) instanceof OtherProfileV2);
		main.onBackPressed();
		Start.runUntil(300, () -> false);
		assertNull(Start.shown(main, R.id.frag_alldisplay));
		// The drawer pages were opened block, private, seeme, profile. Back first removes the
		// profile page, showing `SeemeList`, and then `PrivateListFragment`.
		for (Class<?> under : new Class<?>[] { SeemeList.class, PrivateListFragment.class }) {
			main.onBackPressed(); // the stacked pages go in turn
			Start.runUntil(300, () -> false);
			assertEquals(under, Start.shown(main, R.id.frag_display).getClass());
		}
		Start.runUntil(5000, () -> !main.isAnimRunning); // the bar ignores Back while it moves
		main.onBackPressed(); // the tab bar the pages hid comes back
		assertNull(Start.alert());
		Start.runUntil(5000, () -> !main.isAnimRunning);
		main.onBackPressed();
		AlertDialog exit = Start.alert();
		// The exit prompt's message is the app string `ezdating_string00000271`; its negative
		// button keeps the app running.
		assertEquals(main.getString(R.string.ezdating_string00000271), shadowOf(exit).getMessage().toString());
		Start.press(exit, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(exit.isShowing() || main.isFinishing());
	}

	@Test
	public void badgesShowWhatIsNewSinceTheLastPollUntilTheirPageIsSeen() throws Exception {
		Account amy = Start.member("amy", "F");
		ShellArea shell = backend.area(ShellArea.class);
		// `TOTAL_INT` is bumped twice, so the interest badge reads "2"; the other keys show as "N"
		// or a visible dot.
		for (String key : new String[] { "TOTAL_INT", "TOTAL_INT", "USR_VST", "DAT_NEW", "WAL_LIK", "PAY_MSG" })
			shell.bump(amy.no, key);
		main = Start.main(amy);
		TextView interest = (TextView) main.findViewById(R.id.cnt_interest), visitors = (TextView) main.findViewById(R.id.seeme_badage);
		assertTrue(Start.runUntil(5000, () -> interest.getVisibility() == View.VISIBLE));
		assertEquals("2", interest.getText().toString());
		assertEquals("N", visitors.getText().toString());
		assertEquals("N", ((TextView) main.findViewById(R.id.cnt_date)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.cnt_mood).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.limit_badage).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.cnt_msg).getVisibility());

		tap(R.id.div_interest_tag);
		tap(R.id.menu_seeme);
		// Visiting the interest and visitors pages hides both badges.
		assertEquals(View.GONE, interest.getVisibility());
		assertEquals(View.GONE, visitors.getVisibility());
		shell.bump(amy.no, "TOTAL_INT");
		// The new bump only shows after the next poll. The badge then reads "1", counted since the
		// last poll, not 3.
		assertTrue(Start.runUntil(UnreadCenter.POLL_MS + 2000, () -> interest.getVisibility() == View.VISIBLE));
		assertEquals("1", interest.getText().toString());
		assertEquals(View.GONE, visitors.getVisibility());
	}

	@Test
	public void onlyANewerReleaseAsksForTheUpdate() throws Exception {
		Account amy = Start.member("amy", "F");
		main = Start.main(amy);
		Start.runUntil(2000, () -> false);
		// With the default published version, no update dialog appears.
		assertNull(Start.alert());

		// The published version is raised and main is opened again, since the check runs when main
		// is opened.
		backend.area(ShellArea.class).publishedVersion = 2;
		main = Start.screen(MainActivity.class, main.getIntent());
		assertTrue(Start.runUntil(5000, () -> Start.alert() != null));
		AlertDialog update = Start.alert();
		assertEquals(main.getString(R.string.ezdating_string00000041), shadowOf(update).getTitle().toString());
		Start.press(update, DialogInterface.BUTTON_POSITIVE);
		Intent store;
		// Other started activities are skipped until the `ACTION_VIEW` one that opens the store.
		while (!Intent.ACTION_VIEW.equals((store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).getAction()))
			;
		assertTrue(store.getDataString().endsWith("id=" + main.getPackageName()));
		assertTrue(main.isFinishing());
	}

	@Test
	public void aWomanGetsTheGreetingInItsSlotThenTheDateDialogOnceADay() throws Exception {
		afternoon();
		Account amy = Start.member("amy", "F");
		main = Start.main(amy);
		LoveBomb_v2 bomb = Start.open(LoveBomb_v2.class);
		// The greeting screen gets a positive `left` extra.
		assertTrue(bomb.getIntent().getIntExtra("left", 0) > 0);

		main = Start.screen(MainActivity.class, main.getIntent());
		// A second open on the same day starts the date dialog but not the greeting; a third
		// starts neither.
		List<String> second = Start.started(3000);
		assertTrue(second.contains(DateDialogActivity.class.getName()));
		assertFalse(second.contains(LoveBomb_v2.class.getName()));
		main = Start.screen(MainActivity.class, main.getIntent());
		List<String> third = Start.started(3000);
		assertFalse(third.contains(DateDialogActivity.class.getName()) || third.contains(LoveBomb_v2.class.getName()));
	}

	@Test
	public void aManIsShownAHiddenMutualPairInTheGreetingSlot() throws Exception {
		afternoon();
		Account bob = Start.member("bob", "M"), amy = Start.member("amy", "F");
		// Each member marks the other with `interestYes`, which makes them a mutual pair.
		new Start.Phone(amy).get("/gt/interest/index.php?type=interestYes&target_no=" + bob.no);
		new Start.Phone(bob).get("/gt/interest/index.php?type=interestYes&target_no=" + amy.no);
		main = Start.main(bob);
		InterestAction pair = Start.open(InterestAction.class);
		// The pair screen gets "Taipei City" as `from` and "0" as `visible`.
		assertEquals("Taipei City", pair.getIntent().getStringExtra("from"));
		assertEquals("0", pair.getIntent().getStringExtra("visible"));
	}

	@Test
	public void privacyTermsAreAskedAfterLoginUntilAccepted() throws Exception {
		Account amy = Start.member("amy", "F");
		main = Start.main(amy);
		Advertising terms = Start.open(Advertising.class);
		// The terms screen is opened with action "3".
		assertEquals("3", terms.getIntent().getStringExtra("action"));
		Start.press(Start.alert(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(terms.isFinishing());
		assertTrue(Start.runUntil(5000, () -> amy.privacyAgreed));
		// Accepting records the agreement in the backend and sets `isPrivateNotRead` to false on
		// the device.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("ipart", Context.MODE_PRIVATE).getBoolean("isPrivateNotRead", true));

		Start.restartProcess();
		main = Start.main(amy);
		// After a restart, the accepted terms are not asked again.
		assertFalse(Start.started(3000).contains(Advertising.class.getName()));
	}
}
