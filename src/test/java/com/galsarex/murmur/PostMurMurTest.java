/*
 * Robolectric tests of composing a mood post. The `compose` helper opens the new-post screen from
 * amy's own list, and `addPhoto` answers the gallery and photo-editor activities in turn. The
 * tests check that a post with text, a photo and the default audience is stored and reaches bob's
 * nearby list. They also cover removing a photo before sending, and a photo file deleted before
 * sending, which leaves a text-only post. When every upload fails, nothing is posted and a
 * notification says so.
 */
package com.galsarex.murmur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.galsarex.part.MainActivity;
import com.galsarex.part.Pushes;

import galsarex.com.eddate.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Account;
import backend.PostsArea;
import lib.image.PhotoEditorActivity;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class PostMurMurTest {
	private Account amy, bob;

	@Before
	public void setUp() throws Exception {
		Posts.fresh();
		amy = Start.member("amy", "F");
		bob = Start.member("bob", "M");
		// Storage permissions are granted up front, because picked photos are read from and copied
		// to files.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** amy's new-post screen, opened with the "+" of her own list. */
	private PostMurMur compose(MainActivity main) throws Exception {
		main.findViewById(R.id.div_moodpost_tag).performClick();
		Start.shown(main, R.id.frag_display, MurMur_MyList.class).getView().findViewById(R.id.iv_moremenu).performClick();
		return Start.open(PostMurMur.class);
	}

	/** A photo picked in the gallery and left as it is in the photo editor. */
	private void addPhoto(PostMurMur post, String name) throws Exception {
		post.findViewById(R.id.ibtn_photo).performClick();
		// Item 1 of the photo dialog is the choice that starts an `ACTION_GET_CONTENT` activity;
		// `Posts.answer` fails if another kind started.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Posts.answer(post, Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, new Intent().setData(Posts.galleryPhoto(name)));
		// The editor is answered with `RESULT_OK` and no data, which leaves the picked photo
		// unchanged.
		Posts.answer(post, PhotoEditorActivity.class.getName(), Activity.RESULT_OK, null);
	}

	@Test
	public void aNewPostWithAPhotoShowsInAnotherMembersNearbyList() throws Exception {
		PostMurMur post = compose(Start.main(amy));
		post.findViewById(R.id.div_private_option).performClick();
		MurMurPrivateSetting audience = Start.open(MurMurPrivateSetting.class);
		audience.onBackPressed();
		// The audience screen is left without a choice, so the post keeps the default `EVERYONE`
		// checked below.
		Start.result(post, audience);
		addPhoto(post, "a.jpg");
		assertTrue(Start.runInRealTimeUntil(5000, () -> post.imArr.size() == 1));
		((EditText) post.findViewById(R.id.edt_message)).setText("my first post");
		post.findViewById(R.id.btn_ok).performClick();
		// The screen finishes at once and the upload carries on after it, hence the 20-second wait
		// for the stored post.
		assertTrue(post.isFinishing());
		assertTrue(Start.runInRealTimeUntil(20000, () -> Posts.area.posts.size() == 1));
		PostsArea.Post p = Posts.area.posts.get(0);
		assertEquals("my first post", p.msg);
		assertEquals(PostsArea.EVERYONE, p.type);
		assertEquals(1, p.open);
		assertEquals(1, p.images.size());

		// The process is restarted before bob's screen opens, so his nearby list loads from the
		// backend.
		Start.restartProcess();
		MainActivity main = Start.main(bob);
		main.findViewById(R.id.div_moodpost_tag).performClick();
		assertTrue(Start.runInRealTimeUntil(5000, () -> MurMur_Nearby.arrayList.size() == 1));
		View row = Start.rows((ListView) Start.shown(main, R.id.frag_display).getView().findViewById(R.id.listView)).get(0);
		assertEquals("my first post", Start.text(row, R.id.tv_msg));
	}

	@Test
	public void aPhotoTakenOffBeforeSendingLeavesTheOthers() throws Exception {
		PostMurMur post = compose(Start.main(amy));
		addPhoto(post, "a.jpg");
		addPhoto(post, "b.jpg");
		assertTrue(Start.runInRealTimeUntil(5000, () -> post.imArr.size() == 2));
		ViewGroup strip = (ViewGroup) post.findViewById(R.id.uppic_layout);
		// Clicking the last child of the photo strip takes one photo off; only one of the two is
		// posted.
		strip.getChildAt(strip.getChildCount() - 1).performClick();
		post.findViewById(R.id.btn_ok).performClick();
		assertTrue(Start.runInRealTimeUntil(20000, () -> Posts.area.posts.size() == 1));
		assertEquals(1, Posts.area.posts.get(0).images.size());
	}

	@Test
	public void aPhotoGoneBeforeSendingLeavesATextPost() throws Exception {
		PostMurMur post = compose(Start.main(amy));
		addPhoto(post, "a.jpg");
		assertTrue(Start.runInRealTimeUntil(5000, () -> post.imArr.size() == 1));
		// Deleting the picked file before sending leaves the post with its text and zero images.
		assertTrue(new File(post.imArr.get(0).path).delete());
		((EditText) post.findViewById(R.id.edt_message)).setText("words only");
		post.findViewById(R.id.btn_ok).performClick();
		assertTrue(Start.runInRealTimeUntil(20000, () -> Posts.area.posts.size() == 1));
		assertEquals("words only", Posts.area.posts.get(0).msg);
		assertEquals(0, Posts.area.posts.get(0).images.size());
	}

	@Test
	public void aPostWhosePhotosAllFailToUploadIsNotSentAndSaysSo() throws Exception {
		PostMurMur post = compose(Start.main(amy));
		addPhoto(post, "a.jpg");
		assertTrue(Start.runInRealTimeUntil(5000, () -> post.imArr.size() == 1));
		// Makes the backend's binary uploads fail, so the only photo cannot be stored.
		Posts.backend.binaryUploadDown = true;
		((EditText) post.findViewById(R.id.edt_message)).setText("words and a photo");
		post.findViewById(R.id.btn_ok).performClick();
		String failed = post.getString(R.string.ezdating_string00000298);
		assertTrue(Start.runInRealTimeUntil(20000, () -> Pushes.notifications().stream()
				.anyMatch(n -> failed.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))));
		// `assertFalse` here means no post appeared within 3 seconds.
		assertFalse(Start.runInRealTimeUntil(3000, () -> Posts.area.posts.size() > 0));
	}
}
