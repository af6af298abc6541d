// Stand-in for Google Play services' analytics HitBuilders (not served by any registry): each
// builder collects a hit's fields into the map the Tracker sends.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {
        private final Map<String, String> fields = new HashMap<>();

        HitBuilder(String hitType) {
            fields.put("&t", hitType);
        }

        /**
         * Fields can only be set through this package-private put, so callers get none of the
         * library's public set(String, String) or custom-dimension setters.
         */
        @SuppressWarnings("unchecked")
        T put(String key, Object value) {
            fields.put(key, String.valueOf(value));
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(fields);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() { super("event"); }
        public EventBuilder setCategory(String category) { return put("&ec", category); }
        public EventBuilder setAction(String action) { return put("&ea", action); }
        public EventBuilder setLabel(String label) { return put("&el", label); }
        public EventBuilder setValue(long value) { return put("&ev", value); }
    }

    public static class SocialBuilder extends HitBuilder<SocialBuilder> {
        public SocialBuilder() { super("social"); }
        public SocialBuilder setNetwork(String network) { return put("&sn", network); }
        public SocialBuilder setAction(String action) { return put("&sa", action); }
        public SocialBuilder setTarget(String target) { return put("&st", target); }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder() { super("timing"); }
        public TimingBuilder setCategory(String category) { return put("&utc", category); }
        public TimingBuilder setValue(long value) { return put("&utt", value); }
        public TimingBuilder setVariable(String variable) { return put("&utv", variable); }
        public TimingBuilder setLabel(String label) { return put("&utl", label); }
    }

    public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
        public AppViewBuilder() { super("screenview"); }
    }

    public static class TransactionBuilder extends HitBuilder<TransactionBuilder> {
        public TransactionBuilder() { super("transaction"); }
        public TransactionBuilder setTransactionId(String id) { return put("&ti", id); }
        public TransactionBuilder setAffiliation(String affiliation) { return put("&ta", affiliation); }
        public TransactionBuilder setRevenue(double revenue) { return put("&tr", revenue); }
        public TransactionBuilder setTax(double tax) { return put("&tt", tax); }
        public TransactionBuilder setShipping(double shipping) { return put("&ts", shipping); }
        public TransactionBuilder setCurrencyCode(String currency) { return put("&cu", currency); }
    }

    public static class ItemBuilder extends HitBuilder<ItemBuilder> {
        public ItemBuilder() { super("item"); }
        public ItemBuilder setTransactionId(String id) { return put("&ti", id); }
        public ItemBuilder setName(String name) { return put("&in", name); }
        public ItemBuilder setSku(String sku) { return put("&ic", sku); }
        public ItemBuilder setCategory(String category) { return put("&iv", category); }
        public ItemBuilder setPrice(double price) { return put("&ip", price); }
        public ItemBuilder setQuantity(long quantity) { return put("&iq", quantity); }
        public ItemBuilder setCurrencyCode(String currency) { return put("&cu", currency); }
    }

    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
        public ExceptionBuilder() { super("exception"); }
        public ExceptionBuilder setDescription(String description) { return put("&exd", description); }
        public ExceptionBuilder setFatal(boolean fatal) { return put("&exf", fatal ? "1" : "0"); }
    }
}
