package com.galsarex.bill;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.vending.billing.IInAppBillingService;
import com.galsarex.function.RareFunction;

import galsarex.com.eddate.R;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.Account;
import backend.Backend;
import backend.ShopArea;
import start.Start;

/** What the shop tests share: the shop of the backend, members of a city, the dialogs and offers that show, and Play set to paid. */
public final class Shop {
	public static Backend backend;
	public static ShopArea area;

	private Shop() {
	}

	public static void fresh() throws Exception {
		backend = Start.freshBackend();
		area = backend.area(ShopArea.class);
	}

	/** A member living in the city (101 Taipei, 301 Kuala Lumpur...). */
	public static Account member(String name, String gender, String city) {
		Account a = Start.member(name, gender);
		a.city = city;
		return a;
	}

	/** The latest dialog, once one that is not a progress box shows. */
	public static AlertDialog dialog() throws Exception {
		Start.runUntil(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The purchase-check dialog's offer with this text. */
	public static Button offer(BillDialogV3 check, String text) {
		View row = Start.row((ViewGroup) check.findViewById(R.id.rl_mid), R.id.btn, text::equals);
		if (row == null)
			throw new AssertionError("no offer " + text);
		return (Button) row.findViewById(R.id.btn);
	}

	static final String[] LISTS = { "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST" };

	/** Play as a test sets it to paid: it sells what is asked for, holds the member's purchases by type, signs them with its key and lets them be consumed. */
	public static final class Play extends IInAppBillingService.Stub {
		final KeyPair key;
		final Map<String, Bundle> owned = new HashMap<String, Bundle>();
		public final List<String> consumed = new ArrayList<String>();

		/** Play bound for the app, its key the one the backend checks purchases with. */
		public Play() throws Exception {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(1024);
			key = g.generateKeyPair();
			for (String type : new String[] { "inapp", "subs" }) {
				Bundle b = new Bundle();
				b.putInt("RESPONSE_CODE", 0);
				for (String k : LISTS)
					b.putStringArrayList(k, new ArrayList<String>());
				owned.put(type, b);
			}
			Application app = RuntimeEnvironment.getApplication();
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(RareFunction.getExplicitIapIntent(app),
					new ComponentName("com.android.vending", "Billing"), this);
			area.playKey = key.getPublic();
		}

		private String[] signed(String data) throws Exception {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(key.getPrivate());
			s.update(data.getBytes(StandardCharsets.UTF_8));
			return new String[] { data, Base64.getEncoder().encodeToString(s.sign()) };
		}

		/** A purchase of sku in type that the member owns; a forged one's data was changed after Play signed it. */
		public void own(String type, String sku, boolean forged) throws Exception {
			String[] d = signed("{\"productId\":\"" + sku + "\",\"purchaseToken\":\"tok-" + sku + "\"}");
			String[] row = { sku, forged ? d[0].replace("}", ",\"orderId\":\"free\"}") : d[0], d[1] };
			for (int i = 0; i < 3; i++)
				owned.get(type).getStringArrayList(LISTS[i]).add(row[i]);
		}

		/** The result the Play screen hands back for a purchase of sku: its data and signature. */
		public Intent bought(String sku) throws Exception {
			String[] d = signed("{\"orderId\":\"GPA.1\",\"packageName\":\"galsarex.com.eddate\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"tok-" + sku + "\"}");
			return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", d[0]).putExtra("INAPP_DATA_SIGNATURE", d[1]);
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
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", 0);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(Intent.ACTION_VIEW), PendingIntent.FLAG_IMMUTABLE));
			return b;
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
}
