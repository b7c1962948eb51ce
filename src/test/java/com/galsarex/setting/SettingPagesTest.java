/*
 * Covers the pages opened from the settings screen: password change, the about and terms pages,
 * message privacy and own greetings. setUp logs amy in, opens SettingV2 from the main menu and
 * keeps it. page() clicks one of its rows and returns the activity that starts. Each test then
 * acts on that page and checks both the screen and the backend areas it writes to, polling where
 * the app answers asynchronously.
 */
package com.galsarex.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.galsarex.function.RareFunction;
import com.galsarex.part.MainActivity;
import com.galsarex.part.SettingV2;
import com.valvavia.Ed_login;

import galsarex.com.eddate.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Account;
import backend.Backend;
import backend.SettingsArea;
import backend.ShellArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class SettingPagesTest {
	private Backend backend;
	private Account amy;
	private MainActivity main;
	private SettingV2 settings;

	@Before
	public void setUp() throws Exception {
		backend = Start.freshBackend();
		amy = Start.member("amy", "F");
		main = Start.main(amy);
		main.findViewById(R.id.menu_setting).performClick();
		settings = Start.open(SettingV2.class);
	}

	/**
	 * Clicks a row on the kept settings screen and returns the started activity as the given type.
	 */
	private <T extends android.app.Activity> T page(int row, Class<T> type) throws Exception {
		settings.findViewById(row).performClick();
		return Start.open(type);
	}

	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void aNewPasswordNeedsTheOldOneAndEndsTheSession() throws Exception {
		ChangeLoginPassword change = page(R.id.change_loginpw, ChangeLoginPassword.class);
		type(change, R.id.ev_oldpw, "guess");
		type(change, R.id.ev_newpw, "fresh1");
		type(change, R.id.ev_newpw2, "fresh1");
		change.findViewById(R.id.btn_enter).performClick();
		// A wrong old password is refused at once with this toast, with no waiting needed.
		assertEquals("galsarex_error00002091", ShadowToast.getTextOfLatestToast());
		type(change, R.id.ev_oldpw, "secret");
		change.findViewById(R.id.btn_enter).performClick();
		assertTrue(Start.runUntil(5000, change::isFinishing));
		assertEquals("fresh1", amy.password);

		// The change screen's result makes settings finish, and the settings result then sends the
		// main screen to Ed_login while the backend session ends; logging in with the new password
		// reaches MainActivity again.
		Start.result(settings, change);
		assertTrue(settings.isFinishing());
		Start.result(main, settings);
		assertTrue(Start.started(3000).contains(Ed_login.class.getName()));
		assertTrue(Start.runUntil(5000, () -> !backend.loggedIn(amy)));
		assertEquals(MainActivity.class.getName(), Start.login(amy.email, "fresh1").getComponent().getClassName());
	}

	@Test
	public void theTermsOpenFromAbout() throws Exception {
		AboutIpart about = page(R.id.about_ipart, AboutIpart.class);
		about.findViewById(R.id.user_terms).performClick();
		TermsWebView terms = Start.open(TermsWebView.class);
		assertEquals("galsarex_error00002084", ((TextView) terms.findViewById(R.id.tv_title)).getText().toString());
		// The terms page loads rules_all.php with the login language as LANG.
		assertTrue(shadowOf((WebView) terms.findViewById(R.id.wv_terms)).getLastLoadedUrl().endsWith("/rules_all.php?LANG=" + RareFunction.getLoginLang(terms)));
	}

	private MsgSetting messages() throws Exception {
		MsgSetting m = page(R.id.msg_setting, MsgSetting.class);
		// The privacy page reveals its ll layout after loading, so each visit waits for it.
		assertTrue(Start.runUntil(5000, () -> m.findViewById(R.id.ll).getVisibility() == View.VISIBLE));
		return m;
	}

	@Test
	public void whoMaySendMessagesKeepsItsAgesAndOnlyVipMembersNarrowIt() throws Exception {
		SettingsArea area = backend.area(SettingsArea.class);
		MsgSetting m = messages();
		m.findViewById(R.id.cbox_age_setting).performClick();
		m.SeekBarValueChanged(7, 22); // the slider moved to 25~40
		m.findViewById(R.id.rl_friend).performClick();
		// A member with vip 0 gets this toast and the friends-only box stays hidden; the same
		// click shows the box once vip is 1.
		assertEquals("galsarex_error00001912", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, m.findViewById(R.id.ck_friend).getVisibility());
		m.findViewById(R.id.btn_home).performClick();
		// messagePrivacy is read as three numbers: the first is changed by the friends row and the
		// other two are the ages; saving happens on leaving, so it is polled.
		assertTrue(Start.runUntil(5000, () -> area.messagePrivacy(amy.no)[1] == 25));
		assertArrayEquals(new int[] { 1, 25, 40 }, area.messagePrivacy(amy.no));

		m = messages();
		assertEquals("25~40", ((TextView) m.findViewById(R.id.tv_age_value)).getText().toString());
		// Setting vip on the account takes effect when the page is next opened.
		amy.vip = 1;
		m.findViewById(R.id.btn_home).performClick();
		m = messages();
		m.findViewById(R.id.rl_friend).performClick();
		assertEquals(View.VISIBLE, m.findViewById(R.id.ck_friend).getVisibility());
		// Leaving with back also saves, as btn_home does.
		m.onBackPressed();
		assertTrue(Start.runUntil(5000, () -> area.messagePrivacy(amy.no)[0] == 2));
		assertArrayEquals(new int[] { 2, 25, 40 }, area.messagePrivacy(amy.no));
	}

	@Test
	public void ownGreetingsAreAddedForReviewAndDeletedOnceReviewed() throws Exception {
		LoveBombSelfMsg list = page(R.id.rl_selfmsg, LoveBombSelfMsg.class);
		list.findViewById(R.id.btn_set).performClick();
		LoveBombNewSelfMsg add = Start.open(LoveBombNewSelfMsg.class);
		type(add, R.id.edittext, "Coffee by the river?");
		add.findViewById(R.id.btn_finish).performClick();
		assertTrue(Start.runUntil(5000, add::isFinishing));
		Start.result(list, add);
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.message);
		assertEquals(1, rows.getChildCount());
		assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.btn_verification).getVisibility());
		// A new greeting is stored with status 0, and its row shows btn_verification until
		// reviewStatements runs.
		assertEquals(0, backend.area(ShellArea.class).statementsOf(amy.no).get(0).get("status"));

		backend.area(ShellArea.class).reviewStatements(amy.no);
		list = page(R.id.rl_selfmsg, LoveBombSelfMsg.class);
		ViewGroup reviewed = (ViewGroup) list.findViewById(R.id.message);
		assertTrue(Start.runUntil(5000, () -> reviewed.getChildCount() == 1));
		assertEquals("Coffee by the river?", ((TextView) reviewed.getChildAt(0).findViewById(R.id.tv1)).getText().toString());
		reviewed.getChildAt(0).findViewById(R.id.btn_del).performClick();
		// Deleting asks for confirmation; the positive button removes the row and the stored
		// statement while the list stays open.
		Start.press(Start.alert(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(Start.runUntil(5000, () -> reviewed.getChildCount() == 0));
		assertTrue(backend.area(ShellArea.class).statementsOf(amy.no).isEmpty());
		assertFalse(list.isFinishing());
	}
}
