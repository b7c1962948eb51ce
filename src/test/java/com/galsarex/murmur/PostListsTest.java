/*
 * Robolectric tests of the mood-post lists. The nearby list is covered with liking and unliking,
 * and the member's own list with deleting, changing the audience and picking up a post made
 * outside the app. Another member's profile shows the latest public post, and a relations-only
 * post in the second menu stays locked after the paid check is left. Each test starts from a new
 * backend with two members, and reads the list views through the `list` helper.
 */
package com.galsarex.murmur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.ed.mvc.fragment.OtherProfileV2Test;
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
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class PostListsTest {
	private Account amy, bob;

	@Before
	public void setUp() throws Exception {
		Posts.fresh();
		amy = Start.member("amy", "F");
		bob = Start.member("bob", "M");
	}

	/**
	 * Finds the `listView` inside whichever fragment the given container shows.
	 */
	private static ListView list(MainActivity main, int container) {
		return (ListView) Start.shown(main, container).getView().findViewById(R.id.listView);
	}

	@Test
	public void nearbyShowsAnotherMembersPostAndLikesAndUnlikesIt() throws Exception {
		PostsArea.Post p = Posts.post(amy, "hello from amy", PostsArea.EVERYONE, Posts.photo());
		MainActivity main = Start.main(bob);
		main.findViewById(R.id.div_moodpost_tag).performClick();
		// `MurMur_Nearby.arrayList` is static, so it is read from the class rather than from the
		// shown fragment.
		assertTrue(Start.runInRealTimeUntil(5000, () -> MurMur_Nearby.arrayList.size() > 0));
		List<View> rows = Start.rows(list(main, R.id.frag_display));
		assertEquals(1, rows.size());
		assertEquals("amy", Start.text(rows.get(0), R.id.tv_nickname));
		assertEquals("hello from amy", Start.text(rows.get(0), R.id.tv_msg));
		rows.get(0).findViewById(R.id.div_like).performClick();
		assertTrue(Start.runInRealTimeUntil(5000, () -> p.likers.contains(bob.no)));
		assertEquals("1", Start.text(rows.get(0), R.id.tv_likenum));
		rows.get(0).findViewById(R.id.div_like).performClick();
		// A second tap on the same like button removes bob's like again.
		assertTrue(Start.runInRealTimeUntil(5000, () -> p.likers.isEmpty()));
	}

	@Test
	public void ownListDeletesAPostAndSetsTheAudienceOfAnother() throws Exception {
		PostsArea.Post first = Posts.post(amy, "first", PostsArea.EVERYONE);
		PostsArea.Post second = Posts.post(amy, "second", PostsArea.EVERYONE);
		MainActivity main = Start.main(amy);
		main.findViewById(R.id.div_moodpost_tag).performClick();
		MurMur_MyList mine = Start.shown(main, R.id.frag_display, MurMur_MyList.class);
		// Two posts plus the list's leading entry give 3.
		assertTrue(Start.runInRealTimeUntil(5000, () -> mine.arrayList.size() == 3));
		List<View> rows = Start.rows(list(main, R.id.frag_display));
		// Row 1 is "second", so the newer post comes first, right after the leading entry.
		assertEquals("second", Start.text(rows.get(1), R.id.tv_msg));
		rows.get(1).findViewById(R.id.div_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Start.runInRealTimeUntil(5000, () -> mine.arrayList.size() == 2));
		assertFalse(Posts.area.posts.contains(second));

		// After the delete, row 1 is "first", the post whose audience is changed.
		Start.rows(list(main, R.id.frag_display)).get(1).findViewById(R.id.limit_menu).performClick();
		MurMurPrivateSetting audience = Start.open(MurMurPrivateSetting.class);
		// `btn2` picks the relations audience; leaving with Back passes the choice back to main.
		audience.findViewById(R.id.btn2).performClick();
		audience.onBackPressed();
		Start.result(main, audience);
		assertTrue(Start.runInRealTimeUntil(5000, () -> first.type == PostsArea.RELATION));
	}

	@Test
	public void ownListShowsAPostMadeElsewhereWithinSeconds() throws Exception {
		Posts.post(amy, "first", PostsArea.EVERYONE);
		MainActivity main = Start.main(amy);
		main.findViewById(R.id.div_moodpost_tag).performClick();
		MurMur_MyList mine = Start.shown(main, R.id.frag_display, MurMur_MyList.class);
		assertTrue(Start.runInRealTimeUntil(5000, () -> mine.arrayList.size() == 2));
		Posts.post(amy, "from the web", PostsArea.EVERYONE);
		// A longer wait than elsewhere, because the post was added only in the backend and the
		// list must find it on its own.
		assertTrue(Start.runInRealTimeUntil(8000, () -> mine.arrayList.size() == 3));
		assertEquals("from the web", mine.arrayList.get(1).msg);
	}

	@Test
	public void anotherMembersProfileShowsWhatSheSharesWithAllAndOpensHerList() throws Exception {
		Posts.post(amy, "for all", PostsArea.EVERYONE);
		Posts.post(amy, "just me", PostsArea.SELF);
		MainActivity main = Start.main(bob);
		View profile = OtherProfileV2Test.open(main, amy);
		// Only the public post is shown; the SELF post is left out of both the profile and her
		// list.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.div_moodpost).getVisibility());
		assertEquals("for all", Start.text(profile, R.id.tv_mood));
		profile.findViewById(R.id.div_moodpost).performClick();
		MurMur_MyList hers = Start.shown(main, R.id.frag_alldisplay, MurMur_MyList.class);
		assertTrue(Start.runInRealTimeUntil(5000, () -> hers.arrayList.size() > 1));
		List<View> rows = Start.rows(list(main, R.id.frag_alldisplay));
		// The leading entry plus the single public post.
		assertEquals(2, rows.size());
		assertEquals("for all", Start.text(rows.get(1), R.id.tv_msg));
	}

	@Test
	public void aLockedMeetPostGoesThroughThePaidCheckAndStaysLocked() throws Exception {
		Posts.post(amy, "for my relations", PostsArea.RELATION, Posts.photo());
		MainActivity main = Start.main(bob);
		main.findViewById(R.id.div_moodpost_tag).performClick();
		// `div_menu2` switches the display to the `MurMur_Fav` list, where the relations-only post
		// appears.
		Start.shown(main, R.id.frag_display, MurMur_Nearby.class).getView().findViewById(R.id.div_menu2).performClick();
		Start.shown(main, R.id.frag_display, MurMur_Fav.class);
		assertTrue(Start.runInRealTimeUntil(5000, () -> MurMur_Fav.arrayList.size() == 1));
		ListView list = list(main, R.id.frag_display);
		View row = Start.rows(list).get(0);
		// The like button is hidden while the post is locked.
		assertEquals(View.GONE, row.findViewById(R.id.div_like).getVisibility());
		list.performItemClick(row, 0, 0);
		BillDialogV3 check = Start.open(BillDialogV3.class);
		check.findViewById(R.id.btn_exit).performClick();
		Start.result(main, check);
		// The condition is never true, so this simply lets pending work run for a second before
		// the check.
		Start.runInRealTimeUntil(1000, () -> false);
		// `need_open_type` is still "1" after the paid check is left with exit.
		assertEquals("1", MurMur_Fav.arrayList.get(0).need_open_type);
	}
}
