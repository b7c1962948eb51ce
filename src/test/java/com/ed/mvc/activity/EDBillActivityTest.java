package com.ed.mvc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.android.vending.billing.IInAppBillingService;
import com.galsarex.bill.Google_Over;
import com.galsarex.bill.Shop;
import com.galsarex.function.RareFunction;
import com.galsarex.part.LandingActivity;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Start;

@RunWith(RobolectricTestRunner.class)
public class EDBillActivityTest {
	private backend.Account bob;

	/** Play as a test plays it: it sells whatever is asked for, signs the purchase with its key and lets it be consumed. */
	static final class PaidPlay extends IInAppBillingService.Stub {
		final KeyPair key;
		final List<String> consumed = new ArrayList<String>();

		PaidPlay() throws Exception {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			key = g.generateKeyPair();
		}

		/** The result the Play screen hands back for a purchase of sku: its data and signature. */
		Intent bought(String sku) throws Exception {
			String data = "{\"orderId\":\"GPA.1\",\"packageName\":\"galsarex.com.eddate\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"tok-" + sku + "\"}";
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(key.getPrivate());
			s.update(data.getBytes(StandardCharsets.UTF_8));
			return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
					.putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(s.sign()));
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return 0;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			b.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
			return b;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			Application app = RuntimeEnvironment.getApplication();
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, new Intent(Intent.ACTION_VIEW), PendingIntent.FLAG_IMMUTABLE));
			return b;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			for (String k : new String[] { "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST" })
				b.putStringArrayList(k, new ArrayList<String>());
			return b;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String token) {
			consumed.add(token);
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		Shop.fresh();
		bob = Shop.member("bob", "M", "101");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		shadowOf(AccountManager.get(app)).addAccount(new Account("bob@gmail.example.com", "com.google"));
	}

	/** The store as the drawer opens it, once its products are shown. */
	static EDBillActivity store(MainActivity main) throws Exception {
		main.findViewById(R.id.menu_vip).performClick();
		EDBillActivity store = Shop.open(main, EDBillActivity.class);
		LinearLayout likes = (LinearLayout) store.findViewById(R.id.likes_products);
		assertTrue(Start.runUntil(5000, () -> likes.getChildCount() == 2));
		return store;
	}

	@Test
	public void theDrawersStoreListsTheLikesButABuyDoesNotGoThrough() throws Exception {
		EDBillActivity store = store(Shop.main(bob));
		assertEquals(View.GONE, store.findViewById(R.id.div_vip_products).getVisibility());
		View row = ((LinearLayout) store.findViewById(R.id.likes_products)).getChildAt(0);
		assertEquals("30 likes", Shop.text(row, R.id.tv_title));
		row.performClick();
		Start.runUntil(1000, () -> false);
		assertNull(shadowOf(store).getLastIntentSenderRequest());
		assertTrue(Shop.area.playOrders.isEmpty());
	}

	/** Binds Play to the paid stand-in of this test, as Robolectric lets a test do. */
	static PaidPlay paidPlay() throws Exception {
		PaidPlay play = new PaidPlay();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(RareFunction.getExplicitIapIntent(app),
				new ComponentName("com.android.vending", "Billing"), play);
		Shop.area.playKey = play.key.getPublic();
		return play;
	}

	@Test
	public void aVerifiedPlayPurchaseIsConsumedAndGoogleOverRestartsTheApp() throws Exception {
		PaidPlay play = paidPlay();
		MainActivity main = Shop.main(bob);
		EDBillActivity store = store(main);
		((LinearLayout) store.findViewById(R.id.likes_products)).getChildAt(1).performClick();
		assertEquals(1001, shadowOf(store).getLastIntentSenderRequest().requestCode);
		store.onActivityResult(1001, Activity.RESULT_OK, play.bought("likes_100"));

		Google_Over over = Shop.open(store, Google_Over.class);
		assertTrue(Start.runUntil(5000, () -> play.consumed.contains("tok-likes_100")));
		assertEquals(1, Shop.area.playOrders.size());
		assertEquals(bob.no, Shop.area.playOrders.get(0).get("member"));
		over.findViewById(R.id.btn_ok).performClick();
		assertTrue(main.isFinishing());
		Shop.started(over, LandingActivity.class);
	}

	@Test
	public void aPurchaseThatDoesNotVerifyIsRefusedAndKeptAndOneCountedBeforeIsOnlyConsumed() throws Exception {
		PaidPlay play = paidPlay();
		EDBillActivity store = store(Shop.main(bob));
		((LinearLayout) store.findViewById(R.id.likes_products)).getChildAt(0).performClick();
		Intent forged = play.bought("likes_30").putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"likes_30\",\"purchaseToken\":\"tok-likes_30\",\"orderId\":\"free\"}");
		store.onActivityResult(1001, Activity.RESULT_OK, forged);
		Start.runUntil(2000, () -> false);
		assertTrue(Shop.area.playOrders.isEmpty());
		assertTrue(play.consumed.isEmpty());

		store.onActivityResult(1001, Activity.RESULT_OK, play.bought("likes_30"));
		Shop.open(store, Google_Over.class);
		store.onActivityResult(1001, Activity.RESULT_OK, play.bought("likes_30"));
		assertTrue(Start.runUntil(5000, () -> play.consumed.size() == 2));
		assertEquals(1, Shop.area.playOrders.size());
		assertNull(shadowOf(store).getNextStartedActivityForResult());
	}
}
