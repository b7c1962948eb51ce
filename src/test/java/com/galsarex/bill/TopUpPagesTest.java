/*
 * Walks the top-up screens against a fresh shop backend: for bob in 101, from the top-up dialog to
 * the payment, coin shop and cancel pages, and for carl in 301 the overseas page. Each page is
 * taken with Start.open and checked after its lists load from the backend, and shop dialogs are
 * answered through Shop.dialog.
 */
package com.galsarex.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.galsarex.action.Action2013_inviteCode;
import com.galsarex.function.CommonFunction;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Account;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class TopUpPagesTest {
	@Before
	public void setUp() throws Exception {
		Shop.fresh();
	}

	@Test
	public void theTopUpPageLeadsToThePaymentPageTheCoinShopWhichSellsNothingAndTheCancelPage() throws Exception {
		Account bob = Shop.member("bob", "M", "101");
		MainActivity main = Start.main(bob);
		CommonFunction.ValueAdd(main);
		Shop.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Bill_Page1_v3 page = Start.open(Bill_Page1_v3.class);
		ViewGroup kinds = (ViewGroup) page.findViewById(R.id.top_box);
		// Waits until the page lists three kinds; the second one, Points, opens the payment page.
		assertTrue(Start.runUntil(5000, () -> Start.rows(kinds, R.id.body).size() == 3));
		List<View> rows = Start.rows(kinds, R.id.body);
		assertEquals("Points", Start.text(rows.get(1), R.id.title));
		rows.get(1).performClick();
		Bill_Page2 pay = Start.open(Bill_Page2.class);
		// The payment page is told which kind was picked through product_ct.
		assertEquals("ipoint", pay.getIntent().getStringExtra("product_ct"));

		page.findViewById(R.id.pointbuy).performClick();
		iCoin_Shop coins = Start.open(iCoin_Shop.class);
		LinearLayout kinds2 = (LinearLayout) coins.findViewById(R.id.ll_secbody);
		// The coin shop loads one kind, which holds two cases.
		assertTrue(Start.runUntil(5000, () -> kinds2.getChildCount() == 1));
		LinearLayout cases = (LinearLayout) kinds2.getChildAt(0).findViewById(R.id.extra);
		assertEquals(2, cases.getChildCount());
		cases.getChildAt(0).performClick();
		// Confirms the purchase of the first case; the backend's reply shows in a new dialog
		// starting with Not enough points.
		Shop.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Start.runUntil(5000, () -> String.valueOf(shadowOf(Shop.dialog()).getMessage()).startsWith("Not enough points")));

		page.findViewById(R.id.cancelbuy).performClick();
		Bill_cancel cancel = Start.open(Bill_cancel.class);
		// The cancel page shows the member's number, and after two seconds its list is still
		// empty.
		assertEquals(String.valueOf(bob.no), Start.text(cancel, R.id.tv_firstbody));
		Start.runUntil(2000, () -> false);
		assertEquals(0, ((LinearLayout) cancel.findViewById(R.id.ll_secbody)).getChildCount());
	}

	@Test
	public void abroadTheTopUpIsTheOverseasPageWhoseStoreHasNothingSoItOffersTheInvite() throws Exception {
		// City 301 makes the top-up go to the overseas page.
		Account carl = Shop.member("carl", "M", "301");
		MainActivity main = Start.main(carl);
		CommonFunction.ValueAddDialog(main, true);
		Bill_SEAV2 sea = Start.open(Bill_SEAV2.class);
		// Waits until the page has its IAP data, then gives the store list two more seconds, after
		// which it is still empty.
		assertTrue(Start.runUntil(5000, () -> sea.IAP.length() > 0));
		Start.runUntil(2000, () -> false);
		assertEquals(0, ((LinearLayout) sea.findViewById(R.id.pgc2)).getChildCount());
		sea.findViewById(R.id.btn_invite).performClick();
		Start.open(Action2013_inviteCode.class);
		// The invite button opens the invite page and closes the overseas page.
		assertTrue(sea.isFinishing());
	}
}
