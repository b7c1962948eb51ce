package com.ed.mvc.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ed.mvc.activity.EDBillActivity;
import com.galsarex.config.AppConfig;
import com.galsarex.config.SearchConfig;
import com.galsarex.config.UserConfig;
import com.galsarex.moudle.ScreenAdmin;
import com.galsarex.part.MainActivity;
import com.galsarex.search.Search_NearBy;

import galsarex.com.eddate.R;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Account;
import backend.Backend;
import backend.PeopleArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class NearByV2Test {
	public static final double LAT = 25.0330, LNG = 121.5654;
	private Backend backend;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		backend = freshBackend();
	}

	/** Puts back what these jobs change in memory (the device's place, the search settings, the nearby tab, queued screens), as a new process has it. */
	@After
	public void after() throws Exception {
		restore();
	}

	public static void restore() throws Exception {
		AppConfig.lat = AppConfig.lng = 0;
		SearchConfig.NearByOption = 8;
		SearchConfig.AgeStart = SearchConfig.SearchSex = 0;
		SearchConfig.AgeEnd = 99;
		Field f = NearByV2.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		f = ScreenAdmin.class.getDeclaredField("queue");
		f.setAccessible(true);
		((java.util.Collection<?>) f.get(null)).clear();
	}

	/** A fresh backend, a new nearby tab, no queued screens, the default filter and the device at LAT, LNG. */
	public static Backend freshBackend() throws Exception {
		restore();
		AppConfig.lat = LAT;
		AppConfig.lng = LNG;
		return Start.freshBackend();
	}

	/** A member of that sex km north of the user, aged 31. */
	public static Account member(String name, String gender, double km) {
		Account a = Start.member(name + "@mail.example.com", "secret");
		a.gender = gender;
		a.birth = (java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 31) + "/1/1";
		a.lat = LAT + km / 111.2;
		a.lng = LNG;
		return a;
	}

	/** The next activity a started for a result whose class (or else action) is what, skipping others. */
	public static ShadowActivity.IntentForResult forResult(android.app.Activity a, String what) throws Exception {
		ShadowActivity.IntentForResult[] hit = new ShadowActivity.IntentForResult[1];
		Start.runUntil(10000, () -> {
			for (ShadowActivity.IntentForResult i; (i = shadowOf(a).getNextStartedActivityForResult()) != null;) {
				if (what.equals(i.intent.getComponent() != null ? i.intent.getComponent().getClassName() : i.intent.getAction()))
					return (hit[0] = i) != null;
			}
			return false;
		});
		assertTrue(what + " did not open", hit[0] != null);
		return hit[0];
	}

	private RecyclerView openNearby(Account me) throws Exception {
		main = Robolectric.buildActivity(MainActivity.class, Start.login(me.email, "secret")).setup().get();
		main.findViewById(R.id.div_nearby_tag).performClick();
		Start.runUntil(500, () -> false);
		return (RecyclerView) frag(R.id.frag_display).getView().findViewById(R.id.rec_layout);
	}

	private Fragment frag(int id) {
		return main.getSupportFragmentManager().findFragmentById(id);
	}

	private static String name(RecyclerView list, int pos) {
		return ((TextView) list.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.div_name)).getText().toString();
	}

	@Test
	public void nearbyListsTheOtherSexByDistanceTheFilterNarrowsItAndARowOpensTheProfile() throws Exception {
		Account amy = member("amy", "F", 0);
		member("carl", "M", 40);
		member("bob", "M", 2);
		member("eve", "F", 1);
		RecyclerView list = openNearby(amy);
		assertTrue(Start.runUntil(10000, () -> list.getAdapter().getItemCount() == 2));
		assertEquals("bob", name(list, 0));
		assertEquals("carl", name(list, 1));

		frag(R.id.frag_display).getView().findViewById(R.id.btn_search).performClick();
		ShadowActivity.IntentForResult filter = forResult(main, Search_NearBy.class.getName());
		Search_NearBy search = Robolectric.buildActivity(Search_NearBy.class, filter.intent).setup().get();
		search.findViewById(R.id.opt_5km).performClick();
		search.findViewById(R.id.btn_ok).performClick();
		shadowOf(main).receiveResult(filter.intent, shadowOf(search).getResultCode(), null);
		assertTrue(Start.runUntil(10000, () -> list.getAdapter().getItemCount() == 1 && "bob".equals(name(list, 0))));

		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		assertTrue(Start.runUntil(10000, () -> frag(R.id.frag_alldisplay) instanceof OtherProfileV2
				&& "bob".equals(((TextView) frag(R.id.frag_alldisplay).getView().findViewById(R.id.bigname)).getText().toString())));
	}

	@Test
	public void theSortMenuPutsTheMostVisitedFirst() throws Exception {
		Account amy = member("amy", "F", 0);
		member("bob", "M", 1);
		backend.area(PeopleArea.class).visit(amy, member("carl", "M", 5));
		RecyclerView list = openNearby(amy);
		assertTrue(Start.runUntil(10000, () -> list.getAdapter().getItemCount() == 2 && "bob".equals(name(list, 0))));
		frag(R.id.frag_display).getView().findViewById(R.id.tv_window_title).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(Start.runUntil(10000, () -> list.getAdapter().getItemCount() == 2 && "carl".equals(name(list, 0))));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() throws Exception {
		Account bob = member("bob", "M", 0);
		for (int i = 0; i < 31; i++)
			member("f" + i, "F", 1 + i);
		RecyclerView list = openNearby(bob);
		assertTrue(Start.runUntil(10000, () -> list.getAdapter().getItemCount() >= 30));
		list.scrollToPosition(29);
		assertTrue(Start.runUntil(10000, () -> list.getAdapter().getItemCount() == 31));
		list.scrollToPosition(30);
		assertTrue(Start.runUntil(2000, () -> list.findViewHolderForAdapterPosition(30) != null && "f30".equals(name(list, 30))));
	}

	@Test
	public void aBlockedNearbyAccountSeesBlurredRowsThatOpenTheStore() throws Exception {
		Account bob = member("bob", "M", 0);
		member("amy", "F", 1);
		RecyclerView list = openNearby(bob);
		UserConfig.getInstance().nearby_block = 1;
		assertTrue(Start.runUntil(10000, () -> list.getAdapter().getItemCount() == 1));
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		assertEquals(EDBillActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		Start.runUntil(300, () -> false);
		assertTrue(frag(R.id.frag_alldisplay) == null);
	}
}
