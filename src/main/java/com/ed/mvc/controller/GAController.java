/*
 * Sends Google Analytics hits through one Tracker that the constructor builds from a fixed
 * tracking id, with exception reporting turned on. Each method logs its arguments under the
 * "analytics" debug tag and sends a single hit: a screen view, a timing, an event, or a purchase.
 * The tracker's screen name is shared state. setNowScreenName and sendEC both change it, so later
 * hits carry whichever name was set last.
 */
package com.ed.mvc.controller;

import android.content.Context;

import com.galsarex.function.RareFunction;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

public class GAController {
	private Tracker tracker;
	private Context mContext;
	String APPName = "GalsaRex";
	String TrackingId = "UA-00000000-0";
	public GAController(Context c) {
		mContext = c;
		// Every controller instance creates its own tracker.
		tracker = GoogleAnalytics.getInstance(mContext).newTracker(TrackingId);
		tracker.enableExceptionReporting(true);

	}

	/**
	 * 設定目前使用者正在的AP畫面名稱。
	 * 
	 * @param screenname
	 */
	public void setNowScreenName(String screenname) {
		RareFunction.debug("analytics", "send ScreenName = " + screenname);
		tracker.setScreenName(screenname);
		// The name is set before sending so that this view hit, and any later hit, carries it.
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * 衡量在應用程式中進行的效能時間。例如，可使用計時效果衡量資源載入時間，或是使用者在特定組建上互動所要,花費的時間。
	 * 
	 * @param category
	 * @param timeinterval
	 *            (設定的間格值，如啟動程式所花的時間，一般為毫秒)
	 * @param name
	 *            (名稱)
	 * @param label
	 *            (顯示的標籤名稱)
	 */
	public void sendUserTiming(String category, long timeinterval, String name,
			String label) {
		RareFunction.debug("analytics", "sendUserTiming category = " + category
				+ " ," + "name = " + name + "," + "time = " + timeinterval
				+ "," + "label = " + label);
		// The name argument becomes the timing variable and timeinterval becomes the timing value.
		tracker.send(new HitBuilders.TimingBuilder().setCategory(category)
				.setValue(timeinterval).setVariable(name).setLabel(label)
				.build());
	}

	/**
	 * 衡量使用者的互動事件，例如點擊按鈕
	 * 
	 * @param category
	 * @param action
	 *            (Touch)
	 * @param label
	 *            (Menu Button)
	 * @param value
	 */
	public void sendEvent(String category, String action, String label,
			long value) {
		RareFunction.debug("analytics", "sendEvent category = " + category
				+ " ," + "action = " + action + "," + "label = " + label + ","
				+ "value = " + value);
		tracker.send(new HitBuilders.EventBuilder().setCategory(category)
				.setAction(action).setLabel(label).setValue(value).build());
	}

	/**
	 * GA 的商業分析
	 * @param OrderId
	 * @param productName
	 * @param productSKU 產品SKU專用編號
	 * @param productCategory 商品型態
	 * @param productPrice
	 * @param currencyCode 幣別
	 */
	public void sendEC(String OrderId, String productName, String productSKU,
			String productCategory, double productPrice, String currencyCode) {
		String inputMsg = "oriderId = " + OrderId + "\nproductName = "
				+ productName + "\nproductSKU = " + productSKU
				+ "\nproductCategory = " + productCategory
				+ "\nproductPrice = " + productPrice + "\ncurrencyCode = "
				+ currencyCode + "\n";
		// Shows every purchase field to the user as a toast before the hit is sent.
		RareFunction.ToastMsg(mContext, inputMsg, 60 * 1000);

		// Always records one unit, uses the app's package name as the brand, and uses the fixed
		// variant "Variant".
		Product product = new Product()
				.setId(productSKU)
				.setName(productName)
				.setCategory(productCategory)
				.setBrand(mContext.getPackageName())
				.setVariant("Variant")
				.setPrice(productPrice)
				.setQuantity(1);
		// Revenue equals the single item price, tax and shipping are 0.0, and the SKU is also used
		// as the affiliation.
		ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
				.setTransactionId(OrderId).setTransactionAffiliation(productSKU)
				.setTransactionRevenue(productPrice).setTransactionTax(0.0)
				.setTransactionShipping(0.0);
		HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
				.addProduct(product).setProductAction(productAction);
		// Both the "Vip" screen name and the "&cu" currency code stay on the tracker, so later
		// hits from this controller also carry them.
		tracker.setScreenName("Vip");
		tracker.set("&cu", currencyCode);
		tracker.send(builder.build());
	}
}
