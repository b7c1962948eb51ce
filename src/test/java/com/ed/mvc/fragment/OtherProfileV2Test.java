/*
 * Tests the profile screen shown for another member, opened by Amy on Bob's account number in the
 * full-screen frag_alldisplay slot. The first test checks Bob's brief and date message, then like,
 * favourite and report, and then the links to his date and to chat. The second checks that a
 * locked photo shows a request cover, sends a request message, and shows uncovered once Bob grants
 * access. The static open helper is also available to other tests in this package.
 */
package com.ed.mvc.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.galsarex.dating.DatingV2_One;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Account;
import backend.Backend;
import backend.ChatArea;
import backend.DatingArea;
import backend.InterestArea;
import backend.PeopleArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class OtherProfileV2Test {
	private Backend backend;
	private PeopleArea people;
	private Account amy, bob;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		backend = NearByV2Test.freshBackend();
		people = backend.area(PeopleArea.class);
		amy = NearByV2Test.member("amy", "F", 0);
		bob = NearByV2Test.member("bob", "M", 1);
		people.profile(bob).brief = "I like hiking";
		main = Start.main(amy);
	}

	/** Opens no's profile as a row tap does and waits for the server's copy. */
	public static View open(MainActivity main, Account a) throws Exception {
		main.OtherProfileClick(a.no);
		// A wait with a condition that never holds lets the profile fragment attach before
		// frag_alldisplay is read.
		Start.runUntil(300, () -> false);
		View v = main.getSupportFragmentManager().findFragmentById(R.id.frag_alldisplay).getView();
		assertTrue(Start.runUntil(10000, () -> a.nickname.equals(((TextView) v.findViewById(R.id.bigname)).getText().toString())));
		return v;
	}

	/**
	 * Returns whatever fragment fills the full-screen slot at call time, so each check sees the
	 * overlay that is current.
	 */
	private Fragment overlay() {
		return main.getSupportFragmentManager().findFragmentById(R.id.frag_alldisplay);
	}

	@Test
	public void theProfileShowsAndItsLikeReportFavouriteAndLinksReachTheirPlaces() throws Exception {
		// Bob owns a date, so his profile shows its message "Dinner?" and offers the date link.
		DatingArea.Dating date = backend.area(DatingArea.class).add(bob, "", 2, 1, 1, 0, "USD", "Dinner?");
		View v = open(main, bob);
		assertEquals("I like hiking", ((TextView) v.findViewById(R.id.tv_aboutme)).getText().toString());
		assertEquals("Dinner?", ((TextView) v.findViewById(R.id.date_msg)).getText().toString());

		v.findViewById(R.id.tv_like).performClick();
		v.findViewById(R.id.btn_fav).performClick();
		v.findViewById(R.id.btn_report).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The like, the favourite bit 0x10 of chatStatus and a single report are awaited together,
		// since each reaches the backend on its own.
		assertTrue(Start.runUntil(10000, () -> backend.area(InterestArea.class).liked(amy.no, bob.no)
				&& (backend.area(ChatArea.class).chatStatus(amy.no, bob.no) & 0x10) != 0 && people.reports.size() == 1));
		assertEquals(String.valueOf(bob.no), people.reports.get(0).get("u"));
		// Report choice item 1 is stored with type "2", and the reported account is in "u".
		assertEquals("2", people.reports.get(0).get("t"));

		v.findViewById(R.id.div_sub_date).performClick();
		Start.runUntil(300, () -> false);
		assertTrue(overlay() instanceof DatingV2_One);
		// Back from the date screen returns to Bob's profile, whose chat link then opens the
		// one-to-one chat.
		main.onBackPressed();
		Start.runUntil(300, () -> false);
		overlay().getView().findViewById(R.id.tv_chat).performClick();
		Start.runUntil(300, () -> false);
		assertTrue(overlay() instanceof IMV3_1by1Fragment);
	}

	@Test
	public void aLockedPhotoIsCoveredAndItsRequestReachesTheOwner() throws Exception {
		String path = backend.store(new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2 }, "jpg");
		people.profile(bob).photos[1] = path;
		people.profile(bob).open[1] = 0;
		View v = open(main, bob);
		ViewPager pager = (ViewPager) v.findViewById(R.id.pager_photos);
		View locked = null;
		// Scans every page the pager has built and keeps the last one that shows the request
		// cover; only the second photo is locked.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).findViewById(R.id.authorize).getVisibility() == View.VISIBLE)
				locked = pager.getChildAt(i);
		}
		locked.findViewById(R.id.authorize).performClick();
		assertTrue(Start.runUntil(10000, () -> main.getString(R.string.ezdating_string00000449).equals(ShadowToast.getTextOfLatestToast())));
		// The request is expected as the first chat message stored, sent from Amy to Bob.
		ChatArea.Msg ask = backend.area(ChatArea.class).messages.get(0);
		assertEquals(amy.no, ask.from);
		assertEquals(bob.no, ask.to);

		// Once Bob grants Amy access, reopening the profile must show no cover on any page.
		people.grantPrivate(bob.no, amy.no);
		main.onBackPressed();
		ViewPager shown = (ViewPager) open(main, bob).findViewById(R.id.pager_photos);
		assertTrue(Start.runUntil(10000, () -> {
			for (int i = 0; i < shown.getChildCount(); i++) {
				if (shown.getChildAt(i).findViewById(R.id.authorize).getVisibility() == View.VISIBLE)
					return false;
			}
			// Requires at least one page, so an empty pager cannot pass the check.
			return shown.getChildCount() > 0;
		}));
	}
}
