/*
 * Checks the gift centre: received gifts opened one at a time or all at once, a store gift's pin
 * and its thank-you, what the giver sees of a sent gift, making a wish, and a man's view of wishes
 * with sending and dropping one. Gifts and wishes go straight into the shop of a fresh backend,
 * then the app is driven from the main screen of the member named. rows looks up the shown page
 * and its list on each call, so a check made after a reload reads the current rows.
 */
package com.galsarex.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galsarex.bill.Bill_Page1_v3;
import com.galsarex.bill.Shop;
import com.galsarex.part.MainActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import galsarex.com.eddate.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Account;
import backend.ShopArea;
import backend.ShopArea.Gift;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class GiftCentreTest {
	private Account amy, bob;

	@Before
	public void setUp() throws Exception {
		Shop.fresh();
		amy = Shop.member("amy", "F", "101");
		bob = Shop.member("bob", "M", "101");
	}

	/** The rows (those holding a view of this id) of the gift centre's list on this page. */
	static List<View> rows(MainActivity main, Class<? extends com.galsarex.part.IpartFragment> page, int id) throws Exception {
		// The page's list sits inside a pull-to-refresh wrapper; getRefreshableView gives the
		// inner ListView whose rows Start.rows filters.
		ListView list = ((PullToRefreshListView) Start.shown(main, R.id.frag_alldisplay, page).getView().findViewById(R.id.listView)).getRefreshableView();
		return Start.rows(list, id);
	}

	@Test
	public void receivedGiftsOpenOneThenAllAndTheStoreGiftShowsItsPinAndTakesAThankYou() throws Exception {
		// Three gifts from bob, latte given last; the list runs newest first, so latte is row 0
		// and the bear row 2.
		Gift bear = Shop.area.give(bob, amy, ShopArea.CRYSTAL_GIFT, 2, "a bear");
		Gift cake = Shop.area.give(bob, amy, ShopArea.STORE_GIFT, 202, "sweet");
		Gift latte = Shop.area.give(bob, amy, ShopArea.STORE_GIFT, 101, "for you");
		MainActivity main = Start.main(amy);
		main.MyGiftListClick();
		// A gift dialog opens with the page and is closed before the list is read.
		Start.open(GiftDialog.class).findViewById(R.id.btn_close).performClick();
		List<View> rows = rows(main, MyGift_V3.class, R.id.gtext);
		assertEquals(3, rows.size());
		assertEquals("bob", Start.text(rows.get(0), R.id.tv_nickname));
		// Until opened, the top store gift's text is not its product name.
		assertEquals("galsarex_error00001946", Start.text(rows.get(0), R.id.gtext));
		assertEquals("Teddy bear", Start.text(rows.get(2), R.id.gtext));
		rows.get(0).findViewById(R.id.rl2).performClick();
		assertTrue(Start.runUntil(5000, () -> "Latte".equals(Start.text(rows(main, MyGift_V3.class, R.id.gtext).get(0), R.id.gtext))));
		// Opening one row names only that gift: the cake stays unopened.
		assertEquals(0, cake.opened);

		// Going to the sent page and back to the received one asks through a gift dialog;
		// confirming it and handing the result to the main screen opens the rest, giving cake and
		// bear an opened time and the cake row its name.
		Start.shown(main, R.id.frag_alldisplay, MyGift_V3.class).getView().findViewById(R.id.div_menu2).performClick();
		Start.shown(main, R.id.frag_alldisplay, SendGift_V3.class).getView().findViewById(R.id.div_menu1).performClick();
		GiftDialog ask = Start.open(GiftDialog.class);
		ask.findViewById(R.id.btn_ok).performClick();
		Start.result(main, ask);
		assertTrue(Start.runUntil(5000, () -> {
			List<View> now = rows(main, MyGift_V3.class, R.id.gtext);
			return cake.opened > 0 && bear.opened > 0 && now.size() == 3 && "Cheesecake".equals(Start.text(now.get(1), R.id.gtext));
		}));

		rows(main, MyGift_V3.class, R.id.gtext).get(0).findViewById(R.id.rl2).performClick();
		GiftOne_V3 one = Start.open(GiftOne_V3.class);
		// The opened latte's detail shows its pin as the serial.
		assertTrue(Start.runUntil(5000, () -> latte.pin.equals(Start.text(one, R.id.gift_serial))));
		// Two taps with the message box empty end with a toast asking for thanks; once text is
		// typed, the next tap hides the button and stores the reply.
		one.findViewById(R.id.btn_ty).performClick();
		one.findViewById(R.id.btn_ty).performClick();
		assertTrue(Start.runUntil(5000, () -> "Please write your thanks".equals(ShadowToast.getTextOfLatestToast())));
		((EditText) one.findViewById(R.id.edt_msg)).setText("Thank you!");
		one.findViewById(R.id.btn_ty).performClick();
		assertTrue(Start.runUntil(5000, () -> one.findViewById(R.id.btn_ty).getVisibility() == View.GONE));
		assertEquals("Thank you!", latte.reply);
	}

	@Test
	public void sentGiftsShowWhoGotThemAndWhenTheStoreGiftWasOpenedButNotItsPin() throws Exception {
		Gift latte = Shop.area.give(bob, amy, ShopArea.STORE_GIFT, 101, "for you");
		// The latte is marked opened with a known pin before bob looks, so the test can tell the
		// pin from the date.
		latte.opened = System.currentTimeMillis();
		latte.pin = "123456789012";
		MainActivity main = Start.main(bob);
		main.SendGiftListClick();
		Start.runUntil(5000, () -> rows(main, SendGift_V3.class, R.id.gtext).size() == 1);
		View row = rows(main, SendGift_V3.class, R.id.gtext).get(0);
		assertEquals("amy", Start.text(row, R.id.tv_nickname));
		assertEquals("Latte", Start.text(row, R.id.gtext));
		row.findViewById(R.id.rl2).performClick();
		GiftOne_V3 one = Start.open(GiftOne_V3.class);
		assertTrue(Start.runUntil(5000, () -> "Latte".equals(Start.text(one, R.id.itemname))));
		// The giver sees the opening date in place of the pin, and no thank-you button.
		assertTrue(Start.text(one, R.id.gift_serial).startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date(latte.opened))));
		assertEquals(View.GONE, one.findViewById(R.id.btn_ty).getVisibility());
	}

	@Test
	public void aWomanMakesAWishFromHerWishPage() throws Exception {
		MainActivity main = Start.main(amy);
		main.Gift_WishList();
		WishList_Girl page = Start.shown(main, R.id.frag_alldisplay, WishList_Girl.class);
		Start.runUntil(5000, () -> "galsarex_error00000025".equals(Start.text(page.getView(), R.id.textView2)));
		page.getView().findViewById(R.id.btn_ok).performClick();
		Wish_Activity wish = Start.open(Wish_Activity.class);
		LinearLayout shop = (LinearLayout) wish.findViewById(R.id.giftbuylist);
		// The wish screen offers three products; the first opens a dialog whose second choice is
		// the cappuccino, stored as product 102.
		assertTrue(Start.runUntil(5000, () -> shop.getChildCount() == 3));
		shop.getChildAt(0).performClick();
		shadowOf(Shop.dialog()).clickOnItem(1);
		assertEquals("Cappuccino", Start.text(wish, R.id.gname));
		((EditText) wish.findViewById(R.id.edt_msg)).setText("A warm cup, please");
		wish.findViewById(R.id.btn_send).performClick();
		// Sending finishes the screen and records one wish with the chosen product and message.
		assertTrue(Start.runUntil(5000, wish::isFinishing));
		assertEquals(1, Shop.area.wishes.size());
		assertEquals(102, Shop.area.wishes.get(0).product);
		assertEquals("A warm cup, please", Shop.area.wishes.get(0).thought);
	}

	@Test
	public void aManSeesWishesUnnamedSendingOneOffersTheTopUpAndHeDropsOne() throws Exception {
		ShopArea.Wish w = Shop.area.wish(amy, 201, "Something sweet");
		MainActivity main = Start.main(bob);
		main.Gift_WishList();
		Start.runUntil(5000, () -> rows(main, WishList_Boy.class, R.id.gift_name).size() == 1);
		View row = rows(main, WishList_Boy.class, R.id.gift_name).get(0);
		// The wisher is not shown by name; the row still names the product for 201 and carries her
		// message.
		assertEquals("galsarex_error00000494", Start.text(row, R.id.tv_nickname));
		assertEquals("Chocolate box", Start.text(row, R.id.gift_name));
		assertEquals("Something sweet", Start.text(row, R.id.gift_message));

		row.findViewById(R.id.btn_send).performClick();
		// Confirming the send opens the top-up page instead of sending, so no gift is made.
		Shop.dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Start.open(Bill_Page1_v3.class);
		assertTrue(Shop.area.gifts.isEmpty());

		row.findViewById(R.id.btn_delete).performClick();
		Shop.dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Dropping is kept per viewer: bob's dropped set gains the wish's id.
		assertTrue(Start.runUntil(5000, () -> Shop.area.dropped.containsKey(bob.no) && Shop.area.dropped.get(bob.no).contains(w.id)));
	}
}
