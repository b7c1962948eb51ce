// Stand-in for Play services analytics' hit builders (com.google.android.gms.analytics.HitBuilders),
// which no registry serves. Each builder gathers a hit's values for Tracker.send.
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	protected static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> values = new HashMap<String, String>();

		@SuppressWarnings("unchecked")
		public T set(String key, String value) {
			// A null key is stored here, unlike the library, which logs it and skips it.
			values.put(key, value);
			return (T) this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(values);
		}
	}

	public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
		public AppViewBuilder() {
			set("&t", "screenview");
		}
	}

	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
		private int products;

		public ScreenViewBuilder() {
			set("&t", "screenview");
		}

		public ScreenViewBuilder addProduct(Product product) {
			products++;
			// The product's fields are copied at this call, not at build() as in the library, so
			// later changes to the Product are lost here.
			for (Map.Entry<String, String> e : product.values().entrySet())
				set("&pr" + products + e.getKey(), e.getValue());
			return this;
		}

		public ScreenViewBuilder setProductAction(ProductAction action) {
			for (Map.Entry<String, String> e : action.values().entrySet())
				set(e.getKey(), e.getValue());
			return this;
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder() {
			set("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			return set("&ec", category);
		}

		public EventBuilder setAction(String action) {
			return set("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			return set("&el", label);
		}

		public EventBuilder setValue(long value) {
			return set("&ev", String.valueOf(value));
		}
	}

	public static class TimingBuilder extends HitBuilder<TimingBuilder> {
		public TimingBuilder() {
			set("&t", "timing");
		}

		public TimingBuilder setCategory(String category) {
			return set("&utc", category);
		}

		public TimingBuilder setVariable(String variable) {
			return set("&utv", variable);
		}

		public TimingBuilder setValue(long value) {
			return set("&utt", String.valueOf(value));
		}

		public TimingBuilder setLabel(String label) {
			return set("&utl", label);
		}
	}
}
