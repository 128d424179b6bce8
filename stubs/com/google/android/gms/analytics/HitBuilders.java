package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics service's hit builders (an analytics service, not rebuilt): each
 * builder collects a hit's fields under plain names, its kind under "type"; build() gives them
 * as a map for Tracker.send.
 */
public class HitBuilders {

	static class Builder<T extends Builder<T>> {
		private final Map<String, String> fields = new HashMap<String, String>();

		/**
		 * The hit's kind goes under the plain key "type", and the setters below also use plain
		 * keys such as "category". The analytics library's builders key the same fields with an
		 * ampersand code instead, such as "&t" for the kind and "&ec" for an event's category.
		 */
		Builder(String type) {
			fields.put("type", type);
		}

		@SuppressWarnings("unchecked")
		T set(String name, Object value) {
			if (value != null)
				fields.put(name, String.valueOf(value));
			return (T) this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(fields);
		}
	}

	public static class EventBuilder extends Builder<EventBuilder> {
		public EventBuilder() {
			super("event");
		}

		public EventBuilder setCategory(String category) {
			return set("category", category);
		}

		public EventBuilder setAction(String action) {
			return set("action", action);
		}

		public EventBuilder setLabel(String label) {
			return set("label", label);
		}

		public EventBuilder setValue(long value) {
			return set("value", value);
		}
	}

	public static class TimingBuilder extends Builder<TimingBuilder> {
		public TimingBuilder() {
			super("timing");
		}

		public TimingBuilder setCategory(String category) {
			return set("category", category);
		}

		public TimingBuilder setVariable(String variable) {
			return set("variable", variable);
		}

		public TimingBuilder setLabel(String label) {
			return set("label", label);
		}

		/** The elapsed time in milliseconds. */
		public TimingBuilder setValue(long value) {
			return set("value", value);
		}
	}

	public static class AppViewBuilder extends Builder<AppViewBuilder> {
		public AppViewBuilder() {
			super("appview");
		}
	}

	public static class TransactionBuilder extends Builder<TransactionBuilder> {
		public TransactionBuilder() {
			super("transaction");
		}

		public TransactionBuilder setTransactionId(String id) {
			return set("transaction", id);
		}

		public TransactionBuilder setAffiliation(String affiliation) {
			return set("affiliation", affiliation);
		}

		public TransactionBuilder setRevenue(double revenue) {
			return set("revenue", revenue);
		}

		public TransactionBuilder setTax(double tax) {
			return set("tax", tax);
		}

		public TransactionBuilder setShipping(double shipping) {
			return set("shipping", shipping);
		}

		public TransactionBuilder setCurrencyCode(String currency) {
			return set("currency", currency);
		}
	}

	public static class ItemBuilder extends Builder<ItemBuilder> {
		public ItemBuilder() {
			super("item");
		}

		public ItemBuilder setTransactionId(String id) {
			return set("transaction", id);
		}

		public ItemBuilder setName(String name) {
			return set("name", name);
		}

		public ItemBuilder setSku(String sku) {
			return set("sku", sku);
		}

		public ItemBuilder setPrice(double price) {
			return set("price", price);
		}

		public ItemBuilder setCurrencyCode(String currency) {
			return set("currency", currency);
		}

		public ItemBuilder setQuantity(long quantity) {
			return set("quantity", quantity);
		}
	}
}
