/*
 * Tests LoveBomb_v2, the greeting screen opened from the nearby tab, on a backend and members
 * built by NearByV2Test. setUp writes the current time into both schedule marks in shared
 * preferences. openFromNearby then logs a member in, switches to the nearby tab and presses
 * btn_lovbomb. The tests check who receives a woman's free greeting, and that a man's send goes to
 * billing.
 */
package com.galsarex.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ed.mvc.fragment.NearByV2Test;
import com.galsarex.bill.BillDialogV3;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Account;
import backend.Backend;
import backend.PeopleArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class LoveBomb_v2Test {
	private Backend backend;
	private PeopleArea people;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		backend = NearByV2Test.freshBackend();
		people = backend.area(PeopleArea.class);
		// outside the greeting schedule's slots, so only the nearby button opens the screen
		long now = System.currentTimeMillis();
		RuntimeEnvironment.getApplication().getSharedPreferences("ipart", 0).edit()
				.putLong("LoveBombTimeMark", now).putLong("DateDialogMark", now).commit();
	}

	private LoveBomb_v2 openFromNearby(Account me) throws Exception {
		main = Start.main(me);
		main.findViewById(R.id.div_nearby_tag).performClick();
		// Gives the nearby tab a moment to show its button before it is pressed.
		Start.runUntil(300, () -> false);
		main.findViewById(R.id.btn_lovbomb).performClick();
		return Start.open(LoveBomb_v2.class);
	}

	@Test
	public void aWomansFreeGreetingReachesTheMenOfTheShownAgesAndUsesHerFreeSend() throws Exception {
		Account amy = NearByV2Test.member("amy", "F", 0);
		Account bob = NearByV2Test.member("bob", "M", 2);
		Account old = NearByV2Test.member("old", "M", 1);
		// An old birth date puts this man outside the shown ages, so bob alone may get the
		// greeting.
		old.birth = "1950/1/1";
		LoveBomb_v2 bomb = openFromNearby(amy);
		bomb.findViewById(R.id.button).performClick();
		assertTrue(Start.runUntil(10000, bomb::isFinishing));
		assertEquals(1, people.greetings.size());
		assertEquals(bob.no, people.greetings.get(0).to);

		// Pressing again after the free send is expected to show this toast rather than send a
		// second greeting.
		main.findViewById(R.id.btn_lovbomb).performClick();
		assertTrue(Start.runUntil(10000, () -> main.getString(R.string.ezdating_string00000296).equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void aManPaysThroughThePaidCheckWhichAnswersUnpaid() throws Exception {
		Account bob = NearByV2Test.member("bob", "M", 0);
		NearByV2Test.member("amy", "F", 2);
		LoveBomb_v2 bomb = openFromNearby(bob);
		bomb.findViewById(R.id.button).performClick();
		// The man's send opens BillDialogV3 with the server answer, stores no greeting and leaves
		// the screen open.
		assertTrue(Start.started(BillDialogV3.class).hasExtra("SERVER_JSON"));
		assertTrue(people.greetings.isEmpty());
		assertTrue(!bomb.isFinishing());
	}
}
