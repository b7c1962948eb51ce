package com.galsarex.friend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.ed.mvc.fragment.NearByV2Test;
import com.ed.mvc.fragment.OtherProfileV2;
import com.galsarex.bill.BillDialogV3;
import com.galsarex.part.MainActivity;
import com.galsarex.setting.LoveBomb_v2Test;

import galsarex.com.eddate.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.Account;
import backend.PeopleArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class SeemeListTest {
	@After
	public void after() throws Exception {
		NearByV2Test.restore();
	}

	public static String text(ListView list, int pos, int id) {
		return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void visitorsShowLatestFirstAndAnOlderHiddenOneOpensOnlyThroughThePaidCheck() throws Exception {
		PeopleArea people = NearByV2Test.freshBackend().area(PeopleArea.class);
		Account amy = NearByV2Test.member("amy", "F", 0);
		for (String name : new String[] { "bob", "carl", "dan", "eve" })
			people.visit(NearByV2Test.member(name, "M", 1), amy);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, Start.login(amy.email, "secret")).setup().get();
		main.findViewById(R.id.menu_seeme).performClick();
		Start.runUntil(300, () -> false);
		Fragment seeme = main.getSupportFragmentManager().findFragmentById(R.id.frag_display);
		ListView list = (ListView) seeme.getView().findViewById(R.id.listView);
		assertTrue(Start.runUntil(10000, () -> list.getAdapter().getCount() == 4));
		assertEquals("eve", text(list, 0, R.id.tv_nickname));
		assertEquals("carl", text(list, 2, R.id.tv_nickname));
		assertEquals("", text(list, 3, R.id.tv_nickname));

		list.performItemClick(null, 3, 3);
		assertTrue(LoveBomb_v2Test.started(BillDialogV3.class).hasExtra("SERVER_JSON"));
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frag_alldisplay) == null);

		list.performItemClick(null, 0, 0);
		assertTrue(Start.runUntil(10000, () -> main.getSupportFragmentManager().findFragmentById(R.id.frag_alldisplay) instanceof OtherProfileV2));
	}
}
