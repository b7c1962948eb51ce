/*
 * Drives the account pages end to end against a fresh test backend: deleting the account, the FAQ
 * and service centre, and the phone-number gate. Each test starts from the main screen as the
 * member amy and reaches each screen by clicking, with Start.open taking the screen each click
 * started. Each test then checks what the user sees (toasts, views) against what the SettingsArea
 * recorded. Because replies arrive asynchronously, the checks poll with Start.runUntil instead of
 * asserting at once.
 */
package com.ed.mvc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galsarex.config.UserConfig;
import com.galsarex.part.MainActivity;
import com.galsarex.part.SettingV2;
import com.galsarex.setting.LoveBomb_v2;
import com.valvavia.Ed_login;

import galsarex.com.eddate.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Account;
import backend.SettingsArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {
	/**
	 * The backend's settings area, read after the UI steps to confirm deletions, questions, texted
	 * codes and stored phone numbers.
	 */
	private SettingsArea area;
	private Account amy;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// The backend must be reset before the member is created, so each test starts with amy as
		// the only account and with empty question, deletion and text lists.
		area = Start.freshBackend().area(SettingsArea.class);
		amy = Start.member("amy", "F");
	}

	/**
	 * Casts without checking, so the id must name an EditText on that activity.
	 */
	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void deletingTheAccountTakesTheCodeAndAReasonThenLogsOut() throws Exception {
		main = Start.main(amy);
		main.findViewById(R.id.menu_setting).performClick();
		SettingV2 settings = Start.open(SettingV2.class);
		settings.findViewById(R.id.delete_account).performClick();
		DeleteAccountActvity delete = Start.open(DeleteAccountActvity.class);
		TextView code = (TextView) delete.findViewById(R.id.tv_code);
		// The code is fetched asynchronously, so the wait ends once the four characters are shown.
		assertTrue(Start.runUntil(5000, () -> code.getText().length() == 4));
		// Prefixing "1" makes a five-character entry, which cannot equal the four-character code
		// (shown "4821", typed "14821").
		type(delete, R.id.edt_code, "1" + code.getText());
		delete.findViewById(R.id.btn_delete).performClick();
		// The mismatch is refused with this resource string, and the screen stays open for a
		// second try.
		assertEquals(delete.getString(R.string.ezdating_string00000387), ShadowToast.getTextOfLatestToast());
		type(delete, R.id.edt_code, code.getText().toString());
		// This second attempt uses the exact code and moves on to the reason screen.
		delete.findViewById(R.id.btn_delete).performClick();

		DeleteAccountReportActivity report = Start.open(DeleteAccountReportActivity.class);
		ViewGroup reasons = (ViewGroup) report.findViewById(R.id.report_list);
		View other = null;
		for (int i = 0; i < reasons.getChildCount(); i++) {
			// Picks the reason row whose check view is tagged with Integer 1, because that row
			// carries the free-text field used below. If several rows match, the last one wins.
			if (Integer.valueOf(1).equals(reasons.getChildAt(i).findViewById(R.id.check).getTag()))
				other = reasons.getChildAt(i);
		}
		other.findViewById(R.id.check).performClick();
		report.findViewById(R.id.btn_delete).performClick();
		Start.press(Start.alert(), DialogInterface.BUTTON_POSITIVE);
		// Confirming with the reason checked but its text still empty is refused with this toast.
		assertEquals(report.getString(R.string.ezdating_string00000487), ShadowToast.getTextOfLatestToast());
		((EditText) other.findViewById(R.id.editText)).setText("Moving abroad");
		report.findViewById(R.id.btn_delete).performClick();
		Start.press(Start.alert(), DialogInterface.BUTTON_POSITIVE);
		// Only once the reason text is filled does the confirmed delete finish the report screen.
		assertTrue(Start.runUntil(5000, report::isFinishing));

		// Results are passed back child first (report to delete, then delete to settings),
		// matching the order in which the screens were stacked.
		Start.result(delete, report);
		Start.result(settings, delete);
		assertTrue(Start.started(3000).contains(Ed_login.class.getName()));
		assertTrue(area.isDeleted(amy.no));
		// Each deletion record is an array whose third element holds the typed reason.
		assertEquals("Moving abroad", area.deletions.get(0)[2]);
		// Once the account is deleted, the same credentials no longer log in.
		assertNull(Start.login("amy@mail.example.com", "secret"));
	}

	@Test
	public void theFaqAnswersAndTheServiceCentreTakesAQuestionAndShowsTheReply() throws Exception {
		main = Start.main(amy);
		main.findViewById(R.id.menu_service).performClick();
		FAQActivity faq = Start.open(FAQActivity.class);
		ViewGroup rows = (ViewGroup) faq.findViewById(R.id.div_faqdata);
		// Six FAQ rows must be built before any row is touched.
		assertTrue(Start.runUntil(5000, () -> rows.getChildCount() == 6));
		View question = rows.getChildAt(1);
		question.findViewById(R.id.tv_faq_q).performClick();
		// Tapping a question reveals its answer inside the same row.
		assertEquals(View.VISIBLE, question.findViewById(R.id.tv_faq_ans).getVisibility());

		faq.findViewById(R.id.btn_add).performClick();
		ServiceCenterTabActivity centre = Start.open(ServiceCenterTabActivity.class);
		type(centre, R.id.sc_contents, "My photo does not show");
		centre.findViewById(R.id.btn_send).performClick();
		// Polls the toast, because the question is sent asynchronously.
		assertTrue(Start.runUntil(5000, () -> centre.getString(R.string.ezdating_string00000325).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(1, area.questions().size());
		// The size check above makes this question the only one, so the reply is attached to it.
		area.reply(1, "It shows now, please look again");

		centre.findViewById(R.id.div_menu2).performClick();
		// The condition never holds, so this only lets the tab switch settle for 300 ms.
		Start.runUntil(300, () -> false);
		ListView list = (ListView) centre.findViewById(R.id.list);
		assertTrue(Start.runUntil(5000, () -> list.getAdapter().getCount() == 1));
		View row = list.getAdapter().getView(0, null, list);
		// tv_ans shows the member's own question and tv_response shows the service's reply.
		assertEquals("My photo does not show", ((TextView) row.findViewById(R.id.tv_ans)).getText().toString());
		assertEquals("It shows now, please look again", ((TextView) row.findViewById(R.id.tv_response)).getText().toString());
	}

	@Test
	public void theMobileGateTakesOnlyTheTextedCode() throws Exception {
		// Set on the backend account before login, so the session starts with the gate active.
		amy.mobileAuth = 1; // the service asks this member to verify a number
		main = Start.main(amy);
		main.findViewById(R.id.div_nearby_tag).performClick();
		// Lets the tab switch settle before the button on it is clicked.
		Start.runUntil(300, () -> false);
		// While the gate is active, this button opens MobileAuthActivity instead of LoveBomb_v2.
		main.findViewById(R.id.btn_lovbomb).performClick();
		MobileAuthActivity auth = Start.open(MobileAuthActivity.class);
		assertTrue(Start.runUntil(5000, () -> "+886".equals(((TextView) auth.findViewById(R.id.tv_mobile_code)).getText().toString())));
		type(auth, R.id.edt_phone, "0912 345 678");
		auth.findViewById(R.id.tv_auth).performClick();
		assertTrue(Start.runUntil(5000, () -> auth.findViewById(R.id.div_check_code).getVisibility() == View.VISIBLE));
		// The second element of the first texted record is the code sent to the phone.
		String texted = area.texts.get(0)[1];
		// Rotates the code left by one and appends a digit that differs from the first digit. The
		// result equals the code only if every digit were the same, and the appended digit rules
		// that out (texted "4821" becomes "8219").
		type(auth, R.id.edt_authcode, texted.substring(1) + (texted.charAt(0) == '9' ? "1" : "9"));
		auth.findViewById(R.id.tv_continue).performClick();
		assertTrue(Start.runUntil(5000, () -> "The code is wrong".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(auth.isFinishing());
		// A wrong code leaves both the screen and the local gate flag unchanged.
		assertEquals(1, UserConfig.getInstance().mobile_auth);

		type(auth, R.id.edt_authcode, texted);
		auth.findViewById(R.id.tv_continue).performClick();
		assertTrue(Start.runUntil(5000, auth::isFinishing));
		assertEquals(0, UserConfig.getInstance().mobile_auth);
		// The spaced local number loses its leading zero and spaces and gains the +886 prefix.
		assertEquals("+886912345678", area.phone(amy.no));
		assertEquals(0, amy.mobileAuth);
		// With the gate cleared, the same button now reaches LoveBomb_v2.
		main.findViewById(R.id.btn_lovbomb).performClick();
		Start.open(LoveBomb_v2.class);
	}
}
