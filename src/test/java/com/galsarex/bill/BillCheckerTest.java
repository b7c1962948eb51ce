package com.galsarex.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.galsarex.function.RareFunction;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Account;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class BillCheckerTest {
	static final String[] LISTS = { "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST" };

	/** Play as this test sets it to paid: it holds the member's purchases by type, signed with its key, and lets them be consumed. */
	static final class OwnedPlay extends IInAppBillingService.Stub {
		final KeyPair key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		final Map<String, Bundle> owned = new HashMap<String, Bundle>();
		final List<String> consumed = new ArrayList<String>();

		OwnedPlay() throws Exception {
			for (String type : new String[] { "inapp", "subs" }) {
				Bundle b = new Bundle();
				for (String k : LISTS)
					b.putStringArrayList(k, new ArrayList<String>());
				owned.put(type, b);
			}
		}

		/** A purchase of sku in type; a forged one's data was changed after Play signed it. */
		void own(String type, String sku, boolean forged) throws Exception {
			String data = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"tok-" + sku + "\"}";
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(key.getPrivate());
			s.update(data.getBytes(StandardCharsets.UTF_8));
			String[] row = { sku, forged ? data.replace("}", ",\"orderId\":\"free\"}") : data, Base64.getEncoder().encodeToString(s.sign()) };
			for (int i = 0; i < 3; i++)
				owned.get(type).getStringArrayList(LISTS[i]).add(row[i]);
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return 0;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
			return new Bundle();
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			return new Bundle();
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
			return owned.get(type);
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String token) {
			consumed.add(token);
			return 0;
		}
	}

	@Test
	public void atLoginOwnedPurchasesAreReCheckedAndOnlyVerifiedOnesConsumed() throws Exception {
		Shop.fresh();
		Account bob = Shop.member("bob", "M", "101");
		OwnedPlay play = new OwnedPlay();
		play.own("inapp", "likes_30", true);
		play.own("inapp", "likes_100", false);
		play.own("subs", "vip_1m", false);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(RareFunction.getExplicitIapIntent(app),
				new ComponentName("com.android.vending", "Billing"), play);
		Shop.area.playKey = play.key.getPublic();

		Shop.main(bob);
		assertTrue(Start.runUntil(10000, () -> Shop.area.playOrders.size() == 2 && !play.consumed.isEmpty()
				&& Shop.backend.reports.stream().anyMatch(r -> r.get("data").contains("likes_30"))));
		assertEquals(new HashSet<Object>(Arrays.asList("likes_100", "vip_1m")),
				new HashSet<Object>(Arrays.asList(Shop.area.playOrders.get(0).get("productId"), Shop.area.playOrders.get(1).get("productId"))));
		assertEquals(Arrays.asList("tok-likes_100"), play.consumed);
	}
}
