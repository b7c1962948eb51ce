/*
 * Robolectric tests of the single-post screen, reached from the mood-post tab, with the backend
 * driven directly through `Posts`. `setUp` gives each test a new backend and three members.
 * `openFromNearby` is the shared path into the screen: tap the tab, wait for the nearby list, tap
 * the first row, then wait for the post text. The tests cover replying to a post, deleting that
 * reply, reporting the post, the author's list of likers, and opening the photo viewer from a
 * tile.
 */
package com.galsarex.murmur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Account;
import backend.PeopleArea;
import backend.PostsArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class MurMur_OneTest {
	/**
	 * Assigned again by `setUp` before every test, so no test sees members made by another.
	 */
	private Account amy, bob, carl;

	@Before
	public void setUp() throws Exception {
		// `Posts.fresh` replaces the shared `Posts.backend` and `Posts.area`, so posts left over
		// from an earlier test are gone.
		Posts.fresh();
		amy = Start.member("amy", "F");
		bob = Start.member("bob", "M");
		carl = Start.member("carl", "M");
	}

	/** The post that the member opens from the nearby list. */
	public static MurMur_One openFromNearby(MainActivity main, String text) throws Exception {
		main.findViewById(R.id.div_moodpost_tag).performClick();
		// The result is not asserted here; if the list stays empty, the row lookup below fails
		// instead.
		Start.runInRealTimeUntil(5000, () -> MurMur_Nearby.arrayList.size() > 0);
		ListView list = (ListView) Start.shown(main, R.id.frag_display).getView().findViewById(R.id.listView);
		Start.rows(list).get(0).findViewById(R.id.div_msg).performClick();
		MurMur_One one = Start.shown(main, R.id.frag_alldisplay, MurMur_One.class);
		// The post body loads after the fragment is shown, so `tv_msg` can still be missing at
		// first; the null check comes before reading its text.
		assertTrue(Start.runInRealTimeUntil(5000, () -> one.getView().findViewById(R.id.tv_msg) != null
				&& text.equals(Start.text(one.getView(), R.id.tv_msg))));
		return one;
	}

	@Test
	public void aMemberRepliesDeletesHisReplyAndReportsThePost() throws Exception {
		// bob's vip field is set to 1 before his main screen opens; the photo-tile test does the
		// same.
		bob.vip = 1;
		PostsArea.Post p = Posts.post(amy, "hello", PostsArea.EVERYONE);
		// The reply is addressed to carl's number and shows as "carl:hi carl". Index 4 is the
		// colon, so the span found over 5..6 sits on the message part, not the name.
		Posts.area.reply(p, amy, carl.no, "hi carl");
		MurMur_One one = openFromNearby(Start.main(bob), "hello");
		ViewGroup replies = (ViewGroup) one.getView().findViewById(R.id.ll_othermsg);
		assertEquals(1, replies.getChildCount());
		Spanned answer = (Spanned) ((TextView) replies.getChildAt(0).findViewById(R.id.tv_text)).getText();
		assertEquals("carl:hi carl", answer.toString());
		assertEquals(1, answer.getSpans(5, 6, MurMur_One.ReplyClickSpan.class).length);

		((EditText) one.getView().findViewById(R.id.edt_msg)).setText("nice");
		one.getView().findViewById(R.id.btn_send).performClick();
		// The backend list and the row count are waited on together, because the stored reply and
		// the new row arrive separately.
		assertTrue(Start.runInRealTimeUntil(5000, () -> p.replies.size() == 2 && replies.getChildCount() == 2));
		assertEquals("nice", p.replies.get(1).msg);
		// Row 1 is bob's own "nice" reply. The positive button of the confirm dialog deletes it,
		// leaving only carl's reply.
		replies.getChildAt(1).findViewById(R.id.del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Start.runInRealTimeUntil(5000, () -> p.replies.size() == 1 && replies.getChildCount() == 1));

		one.getView().findViewById(R.id.div_report).performClick();
		// The first item of the report dialog is picked; the resulting report records the post's
		// author, a "moodpost" kind and the post's `t`.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		PeopleArea people = Posts.backend.area(PeopleArea.class);
		assertTrue(Start.runInRealTimeUntil(5000, () -> people.reports.size() == 1));
		Map<String, String> report = people.reports.get(0);
		assertEquals(String.valueOf(amy.no), report.get("u"));
		assertEquals("moodpost", report.get("p"));
		assertEquals(p.t, report.get("d"));
	}

	@Test
	public void theAuthorSeesWhoLikedHerPost() throws Exception {
		PostsArea.Post p = Posts.post(amy, "hello", PostsArea.EVERYONE);
		// The like is stored before amy's screen opens, so it is already there on her first load.
		Posts.area.like(p, bob);
		MainActivity main = Start.main(amy);
		main.findViewById(R.id.div_moodpost_tag).performClick();
		MurMur_MyList mine = Start.shown(main, R.id.frag_display, MurMur_MyList.class);
		// One post gives a size of 2, so the list holds one extra entry before the posts and the
		// post is row 1.
		assertTrue(Start.runInRealTimeUntil(5000, () -> mine.arrayList.size() == 2));
		ListView list = (ListView) mine.getView().findViewById(R.id.listView);
		Start.rows(list).get(1).findViewById(R.id.div_msg).performClick();
		MurMur_One one = Start.shown(main, R.id.frag_alldisplay, MurMur_One.class);
		assertTrue(Start.runInRealTimeUntil(5000, () -> one.getView().findViewById(R.id.tv_goodlist_str) != null
				&& "bob".equals(Start.text(one.getView(), R.id.tv_goodlist_str))));
		one.getView().findViewById(R.id.div_goodlist).performClick();
		MurMur_GoodList likers = Start.shown(main, R.id.frag_alldisplay, MurMur_GoodList.class);
		assertTrue(Start.runInRealTimeUntil(5000, () -> likers.Item_arrs.size() == 1));
		View row = Start.rows((ListView) likers.getView().findViewById(R.id.myListView1)).get(1); // after the list's header
		assertEquals("bob", Start.text(row, R.id.tv_nickname));
	}

	@Test
	public void aTileOfAPostOpensTheViewerAtThatPhoto() throws Exception {
		bob.vip = 1;
		// Two photos make two tiles; the second tile's viewer index reads "2/2".
		Posts.post(amy, "two", PostsArea.EVERYONE, Posts.photo(), Posts.photo());
		MainActivity main = Start.main(bob);
		MurMur_One one = openFromNearby(main, "two");
		ViewGroup tiles = (ViewGroup) one.getView().findViewById(R.id.scroll_manyphoto);
		tiles.getChildAt(1).findViewById(R.id.iv).performClick();
		PhotoShowMeMurMur2 viewer = Start.open(PhotoShowMeMurMur2.class);
		assertEquals("2/2", Start.text(viewer.getWindow().getDecorView(), R.id.tv_index));
	}
}
