// Stand-in for Play services analytics' ecommerce ProductAction
// (com.google.android.gms.analytics.ecommerce.ProductAction), which no registry serves.
// It holds a transaction's fields for a hit.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {
	/**
	 * Only the purchase action has a constant in this stub; the library also names others, such as
	 * add, checkout and refund.
	 */
	public static final String ACTION_PURCHASE = "purchase";

	private final Map<String, String> values = new HashMap<String, String>();

	public ProductAction(String action) {
		values.put("&pa", action);
	}

	private ProductAction put(String key, String value) {
		values.put(key, value);
		return this;
	}

	public Map<String, String> values() {
		return values;
	}

	public ProductAction setTransactionId(String id) {
		return put("&ti", id);
	}

	public ProductAction setTransactionAffiliation(String affiliation) {
		return put("&ta", affiliation);
	}

	public ProductAction setTransactionRevenue(double revenue) {
		return put("&tr", String.valueOf(revenue));
	}

	public ProductAction setTransactionTax(double tax) {
		return put("&tt", String.valueOf(tax));
	}

	public ProductAction setTransactionShipping(double shipping) {
		return put("&ts", String.valueOf(shipping));
	}
}
