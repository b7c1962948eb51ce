/*
 * Follows the promotion screens that the top-up, purchase-check, posts and rules flows lead to,
 * for member bob in city 101, logged in before each test. Each test taps through the app, takes
 * the next screen with Start.open, and checks the lists it loads or the page its web view shows.
 * served checks web views by fetching the last URL they loaded from the backend with the member's
 * session cookie and returning the page text.
 */
package com.galsarex.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.galsarex.bill.Action_NewWindow;
import com.galsarex.bill.BillDialogV3;
import com.galsarex.bill.Bill_Page1_v3;
import com.galsarex.bill.Shop;
import com.galsarex.function.CommonFunction;
import com.galsarex.function.RareFunction;
import com.galsarex.iconshop.IconShoping_Detail;
import com.galsarex.murmur.MurMur_Nearby;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Account;
import backend.PostsArea;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {
	private Account bob;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Shop.fresh must come first, since Shop.member adds the member to the backend it sets up.
		Shop.fresh();
		bob = Shop.member("bob", "M", "101");
		main = Start.main(bob);
	}

	/** The page the web view shows, as the backend serves it to the member. */
	static String served(WebView view) throws Exception {
		String url = shadowOf(view).getLastLoadedUrl();
		// Fails with the URL as the message when the view loaded a page from anywhere but the
		// backend host.
		assertTrue(url, url.startsWith("http://" + Shop.backend.host() + "/"));
		// Fetches the same URL again with the app's SID cookie, so the page is the one this member
		// gets.
		return Start.get(url, RareFunction.getCookie("SID"));
	}

	@Test
	public void theTopUpBannerOpensTheInvitePageWithTheMembersCode() throws Exception {
		// Shows the top-up dialog; its positive button opens the top-up page.
		CommonFunction.ValueAdd(main);
		Shop.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Bill_Page1_v3 page = Start.open(Bill_Page1_v3.class);
		// The banner stays hidden until the page has loaded it.
		assertTrue(Start.runUntil(5000, () -> page.findViewById(R.id.iv_banner).getVisibility() == View.VISIBLE));
		page.findViewById(R.id.iv_banner).performClick();
		Action2013_inviteCode invite = Start.open(Action2013_inviteCode.class);
		// The invite page shows the member's own number as his invite code.
		assertTrue(served((WebView) invite.findViewById(R.id.webview)).contains("Your invite code is <b>" + bob.no + "</b>"));
	}

	@Test
	public void theCheckDialogsInviteOpensTheFreeVipHubWithItsGamesAndApps() throws Exception {
		// Opens the detail screen of item 1002 and waits until the backend's name for it shows.
		IconShoping_Detail pack = Start.screen(IconShoping_Detail.class, new Intent().putExtra("item_no", 1002));
		assertTrue(Start.runUntil(5000, () -> "Lovely dogs".equals(Start.text(pack, R.id.icon_name))));
		pack.findViewById(R.id.btn_shop).performClick();
		BillDialogV3 check = Start.open(BillDialogV3.class);
		// Shop.offer finds the offer button by its exact text, or fails.
		Shop.offer(check, "Invite friends for free VIP days").performClick();
		Action_select hub = Start.open(Action_select.class);
		// Box 3 appears only after the hub loads, and box 2 is visible by then.
		assertTrue(Start.runUntil(5000, () -> hub.findViewById(R.id.ll_eventbox_3).getVisibility() == View.VISIBLE));
		assertEquals(View.VISIBLE, hub.findViewById(R.id.ll_eventbox_2).getVisibility());

		hub.findViewById(R.id.btn_invateGame).performClick();
		Action_PhoneGameList2 games = Start.open(Action_PhoneGameList2.class);
		ListView list = (ListView) games.findViewById(R.id.lv_games);
		// Waits for the backend's two games; the second row is checked by its name.
		assertTrue(Start.runUntil(5000, () -> list.getAdapter().getCount() == 2));
		assertEquals("Star Racer", Start.text(Start.rows(list, R.id.tv_gameName).get(1), R.id.tv_gameName));

		hub.findViewById(R.id.rl_downloadApp).performClick();
		Action_appdriver apps = Start.open(Action_appdriver.class);
		ListView appList = (ListView) apps.findViewById(R.id.lv_games);
		// The adapter is null until the app list loads, so it is checked before its count.
		assertTrue(Start.runUntil(5000, () -> appList.getAdapter() != null && appList.getAdapter().getCount() == 3));
	}

	@Test
	public void theMoodPostsGameAdListsGamesWhoseDetailOpensTheStore() throws Exception {
		Account amy = Shop.member("amy", "F", "101");
		for (int i = 0; i < 5; i++)
			Shop.backend.area(PostsArea.class).post(amy, "post " + i, PostsArea.EVERYONE, 1, new ArrayList<String>());
		main.findViewById(R.id.div_moodpost_tag).performClick();
		// Five posts plus one ad row makes six entries; this wait runs in real time rather than on
		// the paused clock.
		assertTrue(Start.runInRealTimeUntil(5000, () -> MurMur_Nearby.arrayList.size() == 6));
		ListView posts = (ListView) Start.shown(main, R.id.frag_display).getView().findViewById(R.id.listView);
		// The ad is the sixth row, after the five posts.
		View ad = Start.rows(posts).get(5);
		assertEquals("Games", Start.text(ad, R.id.tv_nickname));
		// Taps row 5 the way the list would, with position and id both 5.
		posts.performItemClick(ad, 5, 5);
		Action_PhoneGameList games = Start.open(Action_PhoneGameList.class);
		ListView list = (ListView) games.findViewById(R.id.lv_games);
		assertTrue(Start.runUntil(5000, () -> list.getAdapter().getCount() == 2));
		Start.rows(list, R.id.tv_gamename).get(0).performClick();
		Action_PhoneGameDetail detail = Start.open(Action_PhoneGameDetail.class);
		assertEquals("Tile Garden", Start.text(detail, R.id.tv_gamename));
		detail.findViewById(R.id.button).performClick();
		// The detail's button starts the store link for the game, read from the intent it started
		// for a result.
		assertEquals("market://details?id=example.tilegarden", String.valueOf(shadowOf(detail).getNextStartedActivityForResult().intent.getData()));
	}

	@Test
	public void theRulesAndNewWindowPagesShowTheBackendsPages() throws Exception {
		TrueLove100_rules rules = Start.screen(TrueLove100_rules.class, null);
		rules.findViewById(R.id.tv_rule).performClick();
		// The rules dialog's view holds the web view as its first child.
		WebView clause = (WebView) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
		assertTrue(served(clause).contains("Love plan rules"));

		// The new-window screen takes its page and title from the url and title extras.
		Action_NewWindow page = Start.screen(Action_NewWindow.class, new Intent()
				.putExtra("url", "http://" + Shop.backend.host() + "/ilife/familymart/brand12/data.php?").putExtra("title", "Store gifts"));
		assertEquals("Store gifts", Start.text(page, R.id.tv_title));
		assertTrue(served((WebView) page.findViewById(R.id.webview)).contains("PIN"));
	}
}
