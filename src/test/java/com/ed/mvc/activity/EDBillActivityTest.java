/*
 * Exercises the likes store opened from the drawer and the handling of Play purchase results. The
 * setup gives the phone one Google account and permission to read it. store() opens the store and
 * waits for its two like products. Purchase results are fed straight into onActivityResult with
 * intents built by Shop.Play, which records consumed tokens. Shop.area holds the orders the
 * backend accepted.
 */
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
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.galsarex.bill.Google_Over;
import com.galsarex.bill.Shop;
import com.galsarex.part.LandingActivity;
import com.galsarex.part.MainActivity;

import galsarex.com.eddate.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Start;

@RunWith(RobolectricTestRunner.class)
public class EDBillActivityTest {
	private backend.Account bob;

	@Before
	public void setUp() throws Exception {
		Shop.fresh();
		// The third argument to Shop.member is passed as given and is not examined by these tests.
		bob = Shop.member("bob", "M", "101");
		Application app = RuntimeEnvironment.getApplication();
		// Granting GET_ACCOUNTS and registering a com.google account gives any account lookup by
		// the store exactly one result.
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		shadowOf(AccountManager.get(app)).addAccount(new Account("bob@gmail.example.com", "com.google"));
	}

	/** The store as the drawer opens it, once its products are shown. */
	static EDBillActivity store(MainActivity main) throws Exception {
		main.findViewById(R.id.menu_vip).performClick();
		EDBillActivity store = Start.open(EDBillActivity.class);
		LinearLayout likes = (LinearLayout) store.findViewById(R.id.likes_products);
		// Two like products must be laid out before any row is clicked.
		assertTrue(Start.runUntil(5000, () -> likes.getChildCount() == 2));
		return store;
	}

	@Test
	public void theDrawersStoreListsTheLikesButABuyDoesNotGoThrough() throws Exception {
		EDBillActivity store = store(Start.main(bob));
		// Only the likes section is shown. The VIP product section stays hidden.
		assertEquals(View.GONE, store.findViewById(R.id.div_vip_products).getVisibility());
		View row = ((LinearLayout) store.findViewById(R.id.likes_products)).getChildAt(0);
		assertEquals("30 likes", Start.text(row, R.id.tv_title));
		row.performClick();
		Start.runUntil(1000, () -> false);
		// No intent sender was launched for the first row, so no Play purchase started and no
		// order reached the backend.
		assertNull(shadowOf(store).getLastIntentSenderRequest());
		assertTrue(Shop.area.playOrders.isEmpty());
	}

	@Test
	public void aVerifiedPlayPurchaseIsConsumedAndGoogleOverRestartsTheApp() throws Exception {
		Shop.Play play = new Shop.Play();
		MainActivity main = Start.main(bob);
		EDBillActivity store = store(main);
		((LinearLayout) store.findViewById(R.id.likes_products)).getChildAt(1).performClick();
		// The second row launches the Play flow with request code 1001, the code fed back below.
		assertEquals(1001, shadowOf(store).getLastIntentSenderRequest().requestCode);
		store.onActivityResult(1001, Activity.RESULT_OK, play.bought("likes_100"));

		Google_Over over = Start.open(Google_Over.class);
		// The consumed token follows the "tok-" plus product id form that Shop.Play uses.
		assertTrue(Start.runUntil(5000, () -> play.consumed.contains("tok-likes_100")));
		assertEquals(1, Shop.area.playOrders.size());
		assertEquals(bob.no, Shop.area.playOrders.get(0).get("member"));
		over.findViewById(R.id.btn_ok).performClick();
		// The confirm button on Google_Over finishes the main screen, and the app then starts
		// again at LandingActivity.
		assertTrue(main.isFinishing());
		Start.started(LandingActivity.class);
	}

	@Test
	public void aPurchaseThatDoesNotVerifyIsRefusedAndKeptAndOneCountedBeforeIsOnlyConsumed() throws Exception {
		Shop.Play play = new Shop.Play();
		EDBillActivity store = store(Start.main(bob));
		((LinearLayout) store.findViewById(R.id.likes_products)).getChildAt(0).performClick();
		// Overwrites the purchase data with hand-written JSON that keeps the product and token but
		// carries its own order id, so the extras no longer match what Play returned.
		Intent forged = play.bought("likes_30").putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"likes_30\",\"purchaseToken\":\"tok-likes_30\",\"orderId\":\"free\"}");
		store.onActivityResult(1001, Activity.RESULT_OK, forged);
		Start.runUntil(2000, () -> false);
		// The forged result adds no order and consumes nothing.
		assertTrue(Shop.area.playOrders.isEmpty());
		assertTrue(play.consumed.isEmpty());

		store.onActivityResult(1001, Activity.RESULT_OK, play.bought("likes_30"));
		Start.open(Google_Over.class);
		// Repeats a purchase already counted: it is consumed again (two in total) but adds no
		// second order.
		store.onActivityResult(1001, Activity.RESULT_OK, play.bought("likes_30"));
		assertTrue(Start.runUntil(5000, () -> play.consumed.size() == 2));
		assertEquals(1, Shop.area.playOrders.size());
		// After the Google_Over screen taken above, the repeat starts no further screen.
		assertNull(shadowOf(store).getNextStartedActivity());
	}
}
