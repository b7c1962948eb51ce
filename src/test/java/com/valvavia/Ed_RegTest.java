/*
 * Tests the two-page registration screen Ed_Reg against a fresh backend. page1 fills the account,
 * password and repeat fields and presses next; the second page counts as shown once edt_nick
 * exists. register walks a woman through both pages, including the ZoneDialogV2 city pick and a
 * photo that is picked, edited in PhotoEditorActivity and uploaded. It then returns the screen
 * started after btn_done. The tests check that the account is created and signed in, that a VIP
 * award shows over the main screen, and the refusals on each page.
 */
package com.valvavia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ed.mvc.activity.ShowVipDialogActivity;
import com.galsarex.part.MainActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Account;
import backend.Backend;
import start.Start;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Ed_RegTest {
	private Backend backend;
	private Ed_Reg reg;

	@Before
	public void setUp() throws Exception {
		backend = Start.freshBackend();
		// Opened with no intent, so each test begins on the first page.
		reg = Start.screen(Ed_Reg.class, null);
	}

	private void page1(String email) {
		page1(email, "secret", "secret");
	}

	private void page1(String email, String password, String again) {
		page1(reg, email, password, again);
	}

	private static void page1(Ed_Reg reg, String email, String password, String again) {
		((EditText) reg.findViewById(R.id.ev_account)).setText(email);
		((EditText) reg.findViewById(R.id.ev_pw)).setText(password);
		((EditText) reg.findViewById(R.id.ev_pw2)).setText(again);
		reg.findViewById(R.id.button_next).performClick();
	}

	@Test
	public void registrationWithPhotoAndCitySignsTheNewMemberIn() throws Exception {
		Intent next = register(reg, "bea@mail.example.com", "Bea");
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		Account bea = backend.byEmail("bea@mail.example.com");
		assertEquals("Bea", bea.nickname);
		assertEquals("F", bea.gender);
		assertEquals("101", bea.city);
		// The stored upload must equal the bytes of the file the screen kept as rellyPhoto.
		assertArrayEquals(Files.readAllBytes(new File(reg.uInfo.rellyPhoto).toPath()), backend.upload(bea.photo));
		assertTrue(backend.loggedIn(bea));
		// The new member's number is also stored as UNO in the UserConfig preferences.
		assertEquals(bea.no, reg.getSharedPreferences("UserConfig", 0).getInt("UNO", 0));
	}

	@Test
	public void vipDaysThatTheRegistrationAwardsShowOverTheMainScreen() throws Exception {
		// vipDesc is a format string, and the dialog is expected to fill its %s with vipDays,
		// giving "VIP for 7 days".
		backend.vipDays = 7;
		backend.vipDesc = "VIP for %s days";
		Start.screen(MainActivity.class, register(reg, "bea@mail.example.com", "Bea"));
		assertEquals(1, backend.byEmail("bea@mail.example.com").vip);
		ShowVipDialogActivity award = Start.open(ShowVipDialogActivity.class);
		assertTrue(Start.runUntil(10000, () -> award.findViewById(R.id.btn_start).getVisibility() == View.VISIBLE));
		assertEquals("VIP for 7 days", ((TextView) award.findViewById(R.id.action_message)).getText().toString());
		award.findViewById(R.id.btn_start).performClick();
		assertTrue(award.isFinishing());
	}

	/** Fills both pages of the registration screen as a new woman does (name, gender, birthday, city, photo) and sends them: the screen the app starts next. */
	private static Intent register(Ed_Reg reg, String email, String nick) throws Exception {
		page1(reg, email, "secret", "secret");
		// The second page's views appear only after page one is accepted, so the check polls for
		// edt_nick.
		assertTrue(Start.runUntil(10000, () -> reg.findViewById(R.id.edt_nick) != null));
		((EditText) reg.findViewById(R.id.edt_nick)).setText(nick);
		((RadioButton) reg.findViewById(R.id.radioButton_F)).setChecked(true);
		// The birthday dialog is confirmed with its preset date, so no date is chosen explicitly.
		reg.findViewById(R.id.user_birthday).performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		reg.findViewById(R.id.edt_city).performClick();
		ZoneDialogV2 zone = Start.openNext(ZoneDialogV2.class);
		Spinner zones = zone.findViewById(R.id.spn_zone);
		assertTrue(Start.runUntil(10000, () -> zones.getAdapter() != null && zones.getAdapter().getCount() > 1));
		// An extra second of idle time lets late spinner updates land before OK is pressed.
		Start.runUntil(1000, () -> false);
		zone.findViewById(R.id.btn_ok).performClick();
		// Results are not passed between these activities automatically here, so the zone dialog's
		// result is handed to reg by hand; the picker and editor results below are passed the same
		// way.
		shadowOf(reg).receiveResult(zone.getIntent(), Activity.RESULT_OK, shadowOf(zone).getResultIntent());

		// Granting both storage permissions up front keeps the photo step from stopping at a
		// permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		reg.findViewById(R.id.rl_image).performClick();
		// Item 1 of the photo source dialog is the one expected to start an ACTION_GET_CONTENT
		// pick.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = Start.nextStarted(1000);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The pick returns a file URI for the test photo, which is expected to open
		// PhotoEditorActivity.
		shadowOf(reg).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(Start.photo())));
		PhotoEditorActivity editor = Start.openNext(PhotoEditorActivity.class);
		Start.runUntil(500, () -> false);
		((Toolbar) editor.findViewById(lib.image.R.id.activityPhotoEditor_toolbar)).getMenu()
				.performIdentifierAction(lib.image.R.id.menuPhotoEditor_actionFinish, 0);
		assertTrue(Start.runUntil(10000, editor::isFinishing));
		// The editor's own result code and intent are passed back unchanged.
		shadowOf(reg).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertTrue("the photo's upload host must reach the backend",
				Start.runUntil(10000, () -> reg.uInfo.user_photo.length() > 0));

		reg.findViewById(R.id.btn_done).performClick();
		// Registration, upload and login can take a while, so up to 20 seconds are allowed for the
		// next screen.
		return Start.nextStarted(20000);
	}

	@Test
	public void aTakenEmailIsRefusedOnTheFirstPage() throws Exception {
		Start.member("amy", "F");
		page1("amy@mail.example.com");
		assertTrue(Start.runUntil(10000, () -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals("This e-mail is already registered", ShadowToast.getTextOfLatestToast());
		// No second page is built after the refusal.
		assertNull(reg.findViewById(R.id.edt_nick));
	}

	@Test
	public void theFirstPageRefusesAMalformedEmailAShortOrRepeatedWrongPassword() throws Exception {
		// Each bad first page is refused at once with its own toast: an address without a dotted
		// domain, a three-letter password, and a repeat that differs only in case.
		page1("bea@mail", "secret", "secret");
		assertEquals(reg.getString(R.string.ezdating_string00000068), ShadowToast.getTextOfLatestToast());
		page1("bea@mail.example.com", "abc", "abc");
		assertEquals(reg.getString(R.string.ezdating_string00000083), ShadowToast.getTextOfLatestToast());
		page1("bea@mail.example.com", "secret", "secreT");
		assertEquals(reg.getString(R.string.ezdating_string00000030), ShadowToast.getTextOfLatestToast());
		Start.runUntil(500, () -> false);
		assertNull(reg.findViewById(R.id.edt_nick));
	}

	@Test
	public void anEmailWithATopLevelDomainOfMoreThanFourLettersOpensTheSecondPage() throws Exception {
		// A five-letter top-level domain must pass the address check.
		page1("bea@mail.example.travel");
		assertTrue(Start.runUntil(10000, () -> reg.findViewById(R.id.edt_nick) != null));
	}

	/** Name, gender, photo, city and birthday are all needed before the form is sent. */
	@Test
	public void theSecondPageNamesEachMissingFieldAndSendsNothing() throws Exception {
		page1("bea@mail.example.com");
		assertTrue(Start.runUntil(10000, () -> reg.findViewById(R.id.edt_nick) != null));
		reg.findViewById(R.id.btn_done).performClick();
		String said = ShadowToast.getTextOfLatestToast();
		// One toast names every missing field, checked here through five strings, and afterwards
		// no account exists for the address.
		for (int missing : new int[] { R.string.ezdating_string00000031, R.string.ezdating_string00000032,
				R.string.ezdating_string00000027, R.string.ezdating_string00000257, R.string.ezdating_string00000085 })
			assertTrue(said, said.contains(reg.getString(missing)));
		Start.runUntil(500, () -> false);
		assertNull(backend.byEmail("bea@mail.example.com"));
	}
}
