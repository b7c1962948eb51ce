package com.galsarex.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.ed.mvc.activity.EDBillActivity;
import com.galsarex.bill.BillDialogV3;
import com.galsarex.bill.Shop;
import com.galsarex.function.CommonFunction;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Account;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class SendGiftTest {
	private Account amy, bob;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Shop.fresh();
		amy = Shop.member("amy", "F", "101");
		bob = Shop.member("bob", "M", "101");
		main = Start.main(bob);
		CommonFunction.SendGift(main, String.valueOf(amy.no), amy.nickname, true);
	}

	@Test
	public void aStoreGiftNeedsPointsSoNothingIsSentAndTheCheckLeadsToTheStore() throws Exception {
		shadowOf(Shop.dialog()).clickOnItem(0);
		Gift_Activity buy = Start.open(Gift_Activity.class);
		assertEquals("amy", Start.text(buy, R.id.nickname));
		LinearLayout shop = (LinearLayout) buy.findViewById(R.id.giftbuylist);
		assertTrue(Start.runUntil(5000, () -> shop.getChildCount() == 3));
		shop.getChildAt(0).performClick();
		shadowOf(Shop.dialog()).clickOnItem(0);
		assertEquals("60", Start.text(buy, R.id.gmoney));
		((EditText) buy.findViewById(R.id.edt_msg)).setText("Coffee on me");
		buy.findViewById(R.id.btn_send).performClick();

		BillDialogV3 check = Start.open(BillDialogV3.class);
		Shop.offer(check, "Become a VIP").performClick();
		Start.open(EDBillActivity.class);
		assertTrue(Shop.area.gifts.isEmpty());
	}

	@Test
	public void aCrystalGiftNeedsCrystalsAndGoingToGetThemClosesTheGiftBox() throws Exception {
		shadowOf(Shop.dialog()).clickOnItem(1);
		GiftBox box = Start.open(GiftBox.class);
		GridView grid = (GridView) box.findViewById(R.id.gv_photos);
		assertTrue(Start.runUntil(5000, () -> grid.getAdapter().getCount() == 3));
		grid.performItemClick(null, 1, 1);

		BillDialogV3 check = Start.open(BillDialogV3.class);
		Shop.offer(check, "Get free crystals").performClick();
		assertEquals(BillDialogV3.ACTION_GET_CRYSTAL, shadowOf(check).getResultCode());
		Start.result(box, check);
		assertTrue(box.isFinishing());
		assertEquals(889, shadowOf(box).getResultCode());
		assertTrue(Shop.area.gifts.isEmpty());
	}
}
