package com.galsarex.murmur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.galsarex.bill.BillDialogV3;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Account;
import backend.PostsArea;

@RunWith(RobolectricTestRunner.class)
public class PostListsTest {
	private Account amy, bob;

	@Before
	public void setUp() throws Exception {
		Posts.fresh();
		amy = Posts.member("amy", "F");
		bob = Posts.member("bob", "M");
	}

	private static ListView list(MainActivity main, int container) {
		return (ListView) Posts.shown(main, container).getView().findViewById(R.id.listView);
	}

	@Test
	public void nearbyShowsAnotherMembersPostAndLikesAndUnlikesIt() throws Exception {
		PostsArea.Post p = Posts.post(amy, "hello from amy", PostsArea.EVERYONE, Posts.photo());
		MainActivity main = Posts.main(bob);
		main.findViewById(R.id.div_moodpost_tag).performClick();
		assertTrue(Posts.await(5000, () -> MurMur_Nearby.arrayList.size() > 0));
		List<View> rows = Posts.rows(list(main, R.id.frag_display));
		assertEquals(1, rows.size());
		assertEquals("amy", Posts.text(rows.get(0), R.id.tv_nickname));
		assertEquals("hello from amy", Posts.text(rows.get(0), R.id.tv_msg));
		rows.get(0).findViewById(R.id.div_like).performClick();
		assertTrue(Posts.await(5000, () -> p.likers.contains(bob.no)));
		assertEquals("1", Posts.text(rows.get(0), R.id.tv_likenum));
		rows.get(0).findViewById(R.id.div_like).performClick();
		assertTrue(Posts.await(5000, () -> p.likers.isEmpty()));
	}

	@Test
	public void ownListDeletesAPostAndSetsTheAudienceOfAnother() throws Exception {
		PostsArea.Post first = Posts.post(amy, "first", PostsArea.EVERYONE);
		PostsArea.Post second = Posts.post(amy, "second", PostsArea.EVERYONE);
		MainActivity main = Posts.main(amy);
		main.findViewById(R.id.div_moodpost_tag).performClick();
		MurMur_MyList mine = Posts.shown(main, R.id.frag_display, MurMur_MyList.class);
		assertTrue(Posts.await(5000, () -> mine.arrayList.size() == 3));
		List<View> rows = Posts.rows(list(main, R.id.frag_display));
		assertEquals("second", Posts.text(rows.get(1), R.id.tv_msg));
		rows.get(1).findViewById(R.id.div_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Posts.await(5000, () -> mine.arrayList.size() == 2));
		assertFalse(Posts.area.posts.contains(second));

		Posts.rows(list(main, R.id.frag_display)).get(1).findViewById(R.id.limit_menu).performClick();
		MurMurPrivateSetting audience = Posts.open(main, MurMurPrivateSetting.class);
		audience.findViewById(R.id.btn2).performClick();
		audience.onBackPressed();
		Posts.result(main, audience);
		assertTrue(Posts.await(5000, () -> first.type == PostsArea.RELATION));
	}

	@Test
	public void ownListShowsAPostMadeElsewhereWithinSeconds() throws Exception {
		Posts.post(amy, "first", PostsArea.EVERYONE);
		MainActivity main = Posts.main(amy);
		main.findViewById(R.id.div_moodpost_tag).performClick();
		MurMur_MyList mine = Posts.shown(main, R.id.frag_display, MurMur_MyList.class);
		assertTrue(Posts.await(5000, () -> mine.arrayList.size() == 2));
		Posts.post(amy, "from the web", PostsArea.EVERYONE);
		assertTrue(Posts.await(8000, () -> mine.arrayList.size() == 3));
		assertEquals("from the web", mine.arrayList.get(1).msg);
	}

	@Test
	public void anotherMembersListShowsWhatSheSharesWithAll() throws Exception {
		Posts.post(amy, "for all", PostsArea.EVERYONE);
		Posts.post(amy, "just me", PostsArea.SELF);
		MainActivity main = Posts.main(bob);
		main.MurMur_OtherClick(amy.no, true);
		MurMur_MyList hers = Posts.shown(main, R.id.frag_alldisplay, MurMur_MyList.class);
		assertTrue(Posts.await(5000, () -> hers.arrayList.size() > 1));
		List<View> rows = Posts.rows(list(main, R.id.frag_alldisplay));
		assertEquals(2, rows.size());
		assertEquals("for all", Posts.text(rows.get(1), R.id.tv_msg));
	}

	@Test
	public void aLockedMeetPostGoesThroughThePaidCheckAndStaysLocked() throws Exception {
		Posts.post(amy, "for my relations", PostsArea.RELATION, Posts.photo());
		MainActivity main = Posts.main(bob);
		main.findViewById(R.id.div_moodpost_tag).performClick();
		Posts.shown(main, R.id.frag_display, MurMur_Nearby.class).getView().findViewById(R.id.div_menu2).performClick();
		Posts.shown(main, R.id.frag_display, MurMur_Fav.class);
		assertTrue(Posts.await(5000, () -> MurMur_Fav.arrayList.size() == 1));
		ListView list = list(main, R.id.frag_display);
		View row = Posts.rows(list).get(0);
		assertEquals(View.GONE, row.findViewById(R.id.div_like).getVisibility());
		list.performItemClick(row, 0, 0);
		BillDialogV3 check = Posts.open(main, BillDialogV3.class);
		check.findViewById(R.id.btn_exit).performClick();
		Posts.result(main, check);
		Posts.await(1000, () -> false);
		assertEquals("1", MurMur_Fav.arrayList.get(0).need_open_type);
	}
}
