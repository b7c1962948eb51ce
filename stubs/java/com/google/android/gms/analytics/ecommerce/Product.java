// Stand-in for Play services analytics' ecommerce Product (com.google.android.gms.analytics.ecommerce.Product),
// which no registry serves. It holds a product's fields for a hit.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {
	private final Map<String, String> values = new HashMap<String, String>();

	private Product put(String key, String value) {
		values.put(key, value);
		return this;
	}

	public Map<String, String> values() {
		return values;
	}

	public Product setId(String id) {
		return put("id", id);
	}

	public Product setName(String name) {
		return put("nm", name);
	}

	public Product setCategory(String category) {
		return put("ca", category);
	}

	public Product setBrand(String brand) {
		return put("br", brand);
	}

	public Product setVariant(String variant) {
		return put("va", variant);
	}

	public Product setPrice(double price) {
		return put("pr", String.valueOf(price));
	}

	public Product setQuantity(int quantity) {
		return put("qt", String.valueOf(quantity));
	}
}
