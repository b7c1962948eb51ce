/*
 * Checks the purchase check the app runs at login against Shop.Play, which binds itself as the
 * billing service and gives the backend its key. The three purchases Play reports are two in-app
 * items and one subscription, and likes_30 is forged. Only signed purchases should reach the
 * backend as orders, only the genuine in-app one should be consumed, and the forged one should be
 * reported.
 */
package com.galsarex.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Account;
import start.Start;

@RunWith(RobolectricTestRunner.class)
public class BillCheckerTest {
	@Test
	public void atLoginOwnedPurchasesAreReCheckedAndOnlyVerifiedOnesConsumed() throws Exception {
		Shop.fresh();
		Account bob = Shop.member("bob", "M", "101");
		Shop.Play play = new Shop.Play();
		// Marked forged, so its data no longer matches its signature.
		play.own("inapp", "likes_30", true);
		play.own("inapp", "likes_100", false);
		play.own("subs", "vip_1m", false);

		Start.main(bob);
		// Waits for two stored orders, a consumption and a report that names the forged likes_30.
		assertTrue(Start.runUntil(10000, () -> Shop.area.playOrders.size() == 2 && !play.consumed.isEmpty()
				&& Shop.backend.reports.stream().anyMatch(r -> r.get("data").contains("likes_30"))));
		// Compared as a set, since the two orders may arrive in either order.
		assertEquals(new HashSet<Object>(Arrays.asList("likes_100", "vip_1m")),
				new HashSet<Object>(Arrays.asList(Shop.area.playOrders.get(0).get("productId"), Shop.area.playOrders.get(1).get("productId"))));
		// The subscription is not consumed, and neither is the forged item, so only tok-likes_100
		// is.
		assertEquals(Arrays.asList("tok-likes_100"), play.consumed);
	}
}
