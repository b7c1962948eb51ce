/*
 * Checks that a woman opening her posts is offered the selfie-post dialog, picks a gallery photo,
 * adds a message and posts it. The dialog closes at once and the post reaches the backend later,
 * so the final check waits in real time.
 */
package com.ed.mvc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.galsarex.murmur.Posts;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Account;
import backend.PostsArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class MurDialogActivityTest {
	@Test
	public void aWomanOpeningHerPostsIsOfferedASelfiePostAndSendsIt() throws Exception {
		Posts.fresh();
		Account amy = Start.member("amy", "F");
		// Storage permissions are granted before the photo picker is used.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity main = Start.main(amy);
		main.findViewById(R.id.div_moodpost_tag).performClick();
		MurDialogActivity selfie = Start.open(MurDialogActivity.class);
		selfie.findViewById(R.id.choose_photo).performClick();
		// Item 1 of the source chooser is the one answered below with an ACTION_GET_CONTENT
		// result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Posts.answer(selfie, Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, new Intent().setData(Posts.galleryPhoto("me.jpg")));
		((EditText) selfie.findViewById(R.id.edt_message)).setText("me today");
		selfie.findViewById(R.id.button).performClick();
		// The dialog finishes on send, before the upload is done.
		assertTrue(selfie.isFinishing());
		// Waits up to 20 s of wall-clock time for the post to arrive.
		assertTrue(Start.runInRealTimeUntil(20000, () -> Posts.area.posts.size() == 1));
		PostsArea.Post p = Posts.area.posts.get(0);
		assertEquals("me today", p.msg);
		// The stored post keeps the typed message and exactly one image.
		assertEquals(1, p.images.size());
	}
}
