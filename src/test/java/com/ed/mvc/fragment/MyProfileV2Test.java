/*
 * Exercises the member's own profile screen on a fresh backend, with Amy logged in and her profile
 * open in frag_display. The first test edits nickname, brief, blood type and zone through the
 * editor overlay and its dialogs, then checks both the screen and the backend records. The second
 * sends a gallery pick through the photo editor into the second slot, then locks the photo,
 * unlocks it and makes it the head photo. The third starts from a locked photo in the third slot
 * and does the same from there. Activity results are passed back by hand, through
 * shadowOf(...).receiveResult, because Robolectric does not deliver them between activities.
 */
package com.ed.mvc.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galsarex.part.MainActivity;
import com.galsarex.photo.uploadMyPhoto;
import com.galsarex.record.ZoneDialogV2;

import galsarex.com.eddate.R;

import java.io.File;
import java.nio.file.Files;

import lib.image.PhotoEditorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import backend.Account;
import backend.Backend;
import backend.PeopleArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyProfileV2Test {
	private Backend backend;
	private PeopleArea people;
	private Account amy;
	private MainActivity main;
	private View profile;

	@Before
	public void setUp() throws Exception {
		backend = NearByV2Test.freshBackend();
		people = backend.area(PeopleArea.class);
		amy = NearByV2Test.member("amy", "F", 0);
		people.profile(amy).brief = "About amy";
		main = Start.main(amy);
		main.findViewById(R.id.menu_profile).performClick();
		// The condition never holds, so this only lets the app run for the full 300 ms, letting
		// the profile fragment attach before frag_display is read.
		Start.runUntil(300, () -> false);
		profile = main.getSupportFragmentManager().findFragmentById(R.id.frag_display).getView();
		// Waiting for the big name to read "amy" makes sure the server's profile has been bound
		// before any test reads or clicks the view.
		assertTrue(Start.runUntil(10000, () -> "amy".equals(text(R.id.bigname))));
	}

	/**
	 * Reads a TextView in the current profile view; profile must be reassigned whenever a new
	 * MainActivity is built.
	 */
	private String text(int id) {
		return ((TextView) profile.findViewById(id)).getText().toString();
	}

	@Test
	public void theEditorSavesNameBriefBloodAndPlaceAndTheProfileShowsThem() throws Exception {
		assertEquals("About amy", text(R.id.tv_aboutme));
		profile.findViewById(R.id.iv_edit).performClick();
		Start.runUntil(300, () -> false);
		View editor = main.getSupportFragmentManager().findFragmentById(R.id.frag_alldisplay).getView();
		((EditText) editor.findViewById(R.id.edt_nickname)).setText("Amelia");
		((EditText) editor.findViewById(R.id.edt_brief)).setText("Likes tea");
		editor.findViewById(R.id.btn_blood).performClick();
		// Picks the fourth entry of the blood dialog; the final check expects it to be saved as
		// "AB".
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		editor.findViewById(R.id.btn_address).performClick();
		Intent pick = Start.started(ZoneDialogV2.class);
		ZoneDialogV2 zone = Start.screen(ZoneDialogV2.class, pick);
		Spinner zones = zone.findViewById(R.id.spn_zone);
		// OK is pressed only once the zone list has loaded past one entry and has a selection,
		// since that selection is what gets saved; the test expects "10101".
		assertTrue(Start.runUntil(10000, () -> zones.getAdapter().getCount() > 1 && zones.getSelectedItem() != null));
		zone.findViewById(R.id.btn_ok).performClick();
		// Hands the zone screen's OK result back to the activity that started it, as the editor
		// would otherwise never learn the chosen place.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(zone).getResultIntent());
		editor.findViewById(R.id.btn_done).performClick();

		assertTrue(Start.runUntil(10000, () -> "Amelia".equals(text(R.id.bigname)) && "Likes tea".equals(text(R.id.tv_aboutme))));
		// A finished edit must close the editor overlay, leaving frag_alldisplay empty.
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frag_alldisplay) == null);
		assertEquals("Amelia", amy.nickname);
		assertEquals("AB", people.profile(amy).blood);
		assertEquals("10101", people.profile(amy).zone);
	}

	@Test
	public void aPhotoIsEditedUploadedLockedUnlockedAndMadeTheHeadPhoto() throws Exception {
		// AsyncTasks now run inline on the calling thread, so uploads and decodes finish inside
		// the clicks that start them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Storage and camera permissions are granted up front so the photo flow does not stop at a
		// permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		profile.findViewById(R.id.tv_updatephoto).performClick();
		uploadMyPhoto slots = Start.open(uploadMyPhoto.class);
		// The slot's first drawable is kept so the later wait can tell when the uploaded photo
		// replaces it.
		Drawable placeholder = ((ImageView) slots.findViewById(R.id.iv_photo2)).getDrawable();
		slots.findViewById(R.id.iv_photo2).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The two dialog choices in a row lead to a gallery request, found by its
		// ACTION_GET_CONTENT action and answered with a local image file.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = Start.started(Intent.ACTION_GET_CONTENT);
		shadowOf(slots).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Start.photo())));
		PhotoEditorActivity edit = Start.open(PhotoEditorActivity.class);
		Start.runUntil(500, () -> false);
		((Toolbar) edit.findViewById(lib.image.R.id.activityPhotoEditor_toolbar)).getMenu()
				.performIdentifierAction(lib.image.R.id.menuPhotoEditor_actionFinish, 0);
		assertTrue(Start.runUntil(10000, edit::isFinishing));
		shadowOf(slots).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		PeopleArea.Profile p = people.profile(amy);
		assertTrue(Start.runUntil(10000, () -> ((ImageView) slots.findViewById(R.id.iv_photo2)).getDrawable() != placeholder));
		File edited = new File(shadowOf(edit).getResultIntent().getData().getPath());
		// The backend must hold exactly the edited file's bytes under the second slot's path,
		// photos[1], which iv_photo2 shows.
		assertArrayEquals(Files.readAllBytes(edited.toPath()), backend.upload(p.photos[1]));
		String uploaded = p.photos[1];

		// The menu differs by state: an unlocked photo offers lock as item 1 and a locked one
		// offers unlock as item 0. After each step, open[1] equals lock, and lock2 is visible only
		// while open[1] is 0.
		for (int lock : new int[] { 0, 1 }) {
			slots.findViewById(R.id.iv_photo2).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(lock == 0 ? 1 : 0);
			assertTrue(Start.runUntil(10000, () -> p.open[1] == lock));
			assertEquals(lock == 0 ? View.VISIBLE : View.GONE, slots.findViewById(R.id.lock2).getVisibility());
		}
		slots.findViewById(R.id.iv_photo2).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Choosing item 0 on an unlocked photo makes it the head photo: amy.photo takes the
		// uploaded path and the second slot is emptied.
		assertTrue(Start.runUntil(10000, () -> uploaded.equals(amy.photo) && p.photos[1].isEmpty()));
	}

	@Test
	public void aLockedPhotoInTheThirdSlotAfterAnEmptyOneIsUnlockedThereAndMadeTheHeadPhoto() throws Exception {
		String path = backend.store(new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2 }, "jpg");
		// Slot index 2 is the third slot, iv_photo3; slot index 1 stays empty, and open[2] = 0
		// marks the photo as locked.
		people.profile(amy).photos[2] = path;
		people.profile(amy).open[2] = 0;
		// The activity is rebuilt after the profile changes, so the slots screen loads the locked
		// photo rather than the state seen in setUp.
		main = Start.main(amy);
		main.findViewById(R.id.menu_profile).performClick();
		Start.runUntil(300, () -> false);
		profile = main.getSupportFragmentManager().findFragmentById(R.id.frag_display).getView();
		assertTrue(Start.runUntil(10000, () -> "amy".equals(text(R.id.bigname))));
		profile.findViewById(R.id.tv_updatephoto).performClick();
		uploadMyPhoto slots = Start.open(uploadMyPhoto.class);
		assertEquals(View.VISIBLE, slots.findViewById(R.id.lock3).getVisibility());
		slots.findViewById(R.id.iv_photo3).performClick();
		// On a locked photo item 0 unlocks it, setting open[2] to 1; the same item on the now
		// unlocked photo then makes it the head photo.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(Start.runUntil(10000, () -> people.profile(amy).open[2] == 1));
		slots.findViewById(R.id.iv_photo3).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(Start.runUntil(10000, () -> path.equals(amy.photo)));
	}
}
