/*
 * Robolectric tests of the notice list that amy opens from the title of her own mood-post list.
 * `setUp` gives each test a new backend, two members and one public post by amy. The tests check
 * that a like notice leads back to the liked post. They also check that scrolling to the bottom
 * loads a second page of notices, and that a member's name opens that member's profile.
 */
package com.galsarex.murmur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ScrollView;

import com.ed.mvc.fragment.OtherProfileV2;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Account;
import backend.PostsArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class MurMur_noticeTest {
	private Account amy, bob;
	private PostsArea.Post post;

	@Before
	public void setUp() throws Exception {
		Posts.fresh();
		amy = Start.member("amy", "F");
		bob = Start.member("bob", "M");
		// Both tests add likes or replies to this one post.
		post = Posts.post(amy, "hello", PostsArea.EVERYONE);
	}

	/** amy's notices, opened from the title of her own list. */
	private MurMur_notice notices(MainActivity main) throws Exception {
		main.findViewById(R.id.div_moodpost_tag).performClick();
		Start.shown(main, R.id.frag_display, MurMur_MyList.class).getView().findViewById(R.id.tv_window_title).performClick();
		// The title tap starts the notices activity rather than a fragment.
		return Start.open(MurMur_notice.class);
	}

	@Test
	public void aLikeNoticeOpensTheLikedPost() throws Exception {
		Posts.area.like(post, bob);
		MainActivity main = Start.main(amy);
		MurMur_notice notices = notices(main);
		ViewGroup rows = (ViewGroup) notices.findViewById(R.id.content);
		assertTrue(Start.runInRealTimeUntil(5000, () -> rows.getChildCount() == 1));
		assertEquals("bob likes your post", Start.text(rows.getChildAt(0), R.id.tv_msg));
		rows.getChildAt(0).performClick();
		// The notices screen's result is handed back to main, which then shows the post in
		// `frag_alldisplay`.
		Start.result(main, notices);
		MurMur_One one = Start.shown(main, R.id.frag_alldisplay, MurMur_One.class);
		assertTrue(Start.runInRealTimeUntil(5000, () -> one.getView().findViewById(R.id.tv_msg) != null
				&& "hello".equals(Start.text(one.getView(), R.id.tv_msg))));
	}

	@Test
	public void theNextPageOfNoticesAddsToTheFirstAndANameOpensTheProfile() throws Exception {
		// Sixteen replies are one more than the first page holds, so the last one only appears
		// after scrolling. The 0 is passed as the addressed member.
		for (int i = 0; i < 16; i++)
			Posts.area.reply(post, bob, 0, "reply " + i);
		MainActivity main = Start.main(amy);
		MurMur_notice notices = notices(main);
		ViewGroup rows = (ViewGroup) notices.findViewById(R.id.content);
		assertTrue(Start.runInRealTimeUntil(5000, () -> rows.getChildCount() == 15));
		ScrollView scroll = (ScrollView) notices.findViewById(R.id.scrollView);
		// Sizes are set by hand, an 800-high window over 20000-high content, so that `scrollTo`
		// has room to reach the bottom and trigger the next page.
		scroll.layout(0, 0, 480, 800);
		scroll.getChildAt(0).layout(0, 0, 480, 20000);
		scroll.scrollTo(0, 20000);
		assertTrue(Start.runInRealTimeUntil(5000, () -> rows.getChildCount() == 16));
		// The added row is "reply 0", the oldest reply, at the end; the first page holds the 15
		// newer ones.
		assertEquals("reply 0", Start.text(rows.getChildAt(15), R.id.tv_msg));

		rows.getChildAt(0).findViewById(R.id.tv_nicename).performClick();
		Start.result(main, notices);
		OtherProfileV2 profile = Start.shown(main, R.id.frag_alldisplay, OtherProfileV2.class);
		// The profile fragment's `Tno` argument carries the number of the member whose name was
		// tapped.
		assertEquals(bob.no, profile.getArguments().getInt("Tno"));
	}
}
