/*
 * Tests the nearby list with every member placed due north of a fixed device position, so distance
 * depends only on the km given to member. It checks sex filtering, distance order, the 5 km
 * filter, the most-visited sort, paging and the blocked-account path. freshBackend and member are
 * public static because other fragment tests build their accounts through them.
 */
package com.ed.mvc.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ed.mvc.activity.EDBillActivity;
import com.galsarex.config.AppConfig;
import com.galsarex.part.MainActivity;
import com.galsarex.search.Search_NearBy;

import galsarex.com.eddate.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Account;
import backend.Backend;
import backend.PeopleArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class NearByV2Test {
	/**
	 * The device position written into AppConfig by freshBackend; members are placed relative to
	 * it.
	 */
	public static final double LAT = 25.0330, LNG = 121.5654;
	private Backend backend;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		backend = freshBackend();
	}

	/** A fresh backend and app, the device at LAT, LNG. */
	public static Backend freshBackend() throws Exception {
		// AppConfig's coordinates are set after the backend is reset, so they are in place before
		// any activity reads them.
		Backend b = Start.freshBackend();
		AppConfig.lat = LAT;
		AppConfig.lng = LNG;
		return b;
	}

	/** A member of that sex km north of the user, aged 31. */
	public static Account member(String name, String gender, double km) {
		Account a = Start.member(name, gender);
		// Birth is set to 1 January of the year 31 years back, so the member is 31 years old on
		// any day of the current year.
		a.birth = (java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 31) + "/1/1";
		// About 111.2 km per degree of latitude, so 2 km north adds 2 / 111.2 ≈ 0.018 degrees;
		// longitude stays the same.
		a.lat = LAT + km / 111.2;
		a.lng = LNG;
		return a;
	}

	private RecyclerView openNearby(Account me) throws Exception {
		main = Start.main(me);
		main.findViewById(R.id.div_nearby_tag).performClick();
		// Runs the app for 500 ms so the nearby fragment is attached before its RecyclerView is
		// read.
		Start.runUntil(500, () -> false);
		return (RecyclerView) Start.shown(main, R.id.frag_display).getView().findViewById(R.id.rec_layout);
	}

	private static String name(RecyclerView list, int pos) {
		// Throws if the row at pos is not laid out, so callers first wait on the adapter count.
		return ((TextView) list.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.div_name)).getText().toString();
	}

	@Test
	public void nearbyListsTheOtherSexByDistanceTheFilterNarrowsItAndARowOpensTheProfile() throws Exception {
		Account amy = member("amy", "F", 0);
		member("carl", "M", 40);
		member("bob", "M", 2);
		member("eve", "F", 1);
		RecyclerView list = openNearby(amy);
		// Amy is a woman, so only the two men are listed; eve is left out even though she is
		// closest, and bob at 2 km comes before carl at 40 km.
		assertTrue(Start.runUntil(10000, () -> list.getAdapter().getItemCount() == 2));
		assertEquals("bob", name(list, 0));
		assertEquals("carl", name(list, 1));

		Start.shown(main, R.id.frag_display).getView().findViewById(R.id.btn_search).performClick();
		Intent filter = Start.started(Search_NearBy.class);
		Search_NearBy search = Start.screen(Search_NearBy.class, filter);
		search.findViewById(R.id.opt_5km).performClick();
		search.findViewById(R.id.btn_ok).performClick();
		// The filter screen returns no data, only its result code; the 5 km option keeps bob at 2
		// km and drops carl at 40 km.
		shadowOf(main).receiveResult(filter, shadowOf(search).getResultCode(), null);
		assertTrue(Start.runUntil(10000, () -> list.getAdapter().getItemCount() == 1 && "bob".equals(name(list, 0))));

		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		// Tapping the row opens OtherProfileV2 in frag_alldisplay, and the test waits until its
		// name reads bob.
		assertTrue(Start.runUntil(10000, () -> Start.shown(main, R.id.frag_alldisplay) instanceof OtherProfileV2
				&& "bob".equals(((TextView) Start.shown(main, R.id.frag_alldisplay).getView().findViewById(R.id.bigname)).getText().toString())));
	}

	@Test
	public void theSortMenuPutsTheMostVisitedFirst() throws Exception {
		Account amy = member("amy", "F", 0);
		member("bob", "M", 1);
		// Only carl has a recorded visit with Amy, so he is sorted last by distance but first once
		// item 1 of the title menu is chosen.
		backend.area(PeopleArea.class).visit(amy, member("carl", "M", 5));
		RecyclerView list = openNearby(amy);
		assertTrue(Start.runUntil(10000, () -> list.getAdapter().getItemCount() == 2 && "bob".equals(name(list, 0))));
		Start.shown(main, R.id.frag_display).getView().findViewById(R.id.tv_window_title).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(Start.runUntil(10000, () -> list.getAdapter().getItemCount() == 2 && "carl".equals(name(list, 0))));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() throws Exception {
		Account bob = member("bob", "M", 0);
		// 31 women at 1 to 31 km, so f0 is nearest and f30, at 31 km, is last.
		for (int i = 0; i < 31; i++)
			member("f" + i, "F", 1 + i);
		RecyclerView list = openNearby(bob);
		assertTrue(Start.runUntil(10000, () -> list.getAdapter().getItemCount() >= 30));
		list.scrollToPosition(29);
		// Scrolling to position 29 reaches the end of the first page and must load the one
		// remaining member, bringing the count to 31.
		assertTrue(Start.runUntil(10000, () -> list.getAdapter().getItemCount() == 31));
		list.scrollToPosition(30);
		assertTrue(Start.runUntil(2000, () -> list.findViewHolderForAdapterPosition(30) != null && "f30".equals(name(list, 30))));
	}

	@Test
	public void aBlockedNearbyAccountSeesBlurredRowsThatOpenTheStore() throws Exception {
		Account bob = member("bob", "M", 0);
		// With nearbyBlock set, the row still appears, but tapping it must start EDBillActivity
		// and must not open a profile overlay.
		bob.nearbyBlock = 1;
		member("amy", "F", 1);
		RecyclerView list = openNearby(bob);
		assertTrue(Start.runUntil(10000, () -> list.getAdapter().getItemCount() == 1));
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		assertEquals(EDBillActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		Start.runUntil(300, () -> false);
		assertTrue(Start.shown(main, R.id.frag_alldisplay) == null);
	}
}
