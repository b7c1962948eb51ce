package com.galsarex.iconshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.galsarex.bill.BillDialogV3;
import com.galsarex.bill.Shop;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Start;

@RunWith(RobolectricTestRunner.class)
public class StickerShopTest {
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Shop.fresh();
		main = Start.main(Shop.member("bob", "M", "101"));
	}

	/** A pack's page as the chat opens it for a pack it has not stored, once its details are in. */
	static IconShoping_Detail pack(int no) throws Exception {
		IconShoping_Detail page = Start.screen(IconShoping_Detail.class, new Intent().putExtra("item_no", no));
		assertTrue(Start.runUntil(5000, () -> "Happy cats".equals(Start.text(page, R.id.icon_name))));
		return page;
	}

	@Test
	public void aPackShowsItsPricesAndSamplesAndBuyingItNeedsCrystalsSoGettingThemLeavesTheShop() throws Exception {
		IconShoping_Detail page = pack(1001);
		assertEquals("300", Start.text(page, R.id.i_cry_val));
		assertEquals("galsarex_error00000519", Start.text(page, R.id.btn_shop));
		assertTrue(shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl().startsWith(
				"http://" + Shop.backend.host() + "/chat/app_chat_expression_sample.php?"));
		page.findViewById(R.id.btn_shop).performClick();
		BillDialogV3 check = Start.open(BillDialogV3.class);
		Shop.offer(check, "Get free crystals").performClick();
		Start.result(page, check);
		assertTrue(page.isFinishing());
		assertEquals(889, shadowOf(page).getResultCode());
	}

	@Test
	public void aPaidCheckClaimedByTheAppStillGetsNoStickersFromTheBackend() throws Exception {
		IconShoping_Detail page = pack(1001);
		page.onActivityResult(117, BillDialogV3.ACTION_OPEN_CRYSTAL, null);
		Shop.dialog();
		assertEquals(View.VISIBLE, page.findViewById(R.id.btn_shop).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.progressBar).getVisibility());
	}
}
