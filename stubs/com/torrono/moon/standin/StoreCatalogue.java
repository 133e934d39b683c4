// Stand-in for what the game sells in the stores, as set up in each store's console: the products
// that the Google Play and ONE store stand-ins offer. It starts empty; add(...) puts a product on sale.
package com.torrono.moon.standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StoreCatalogue {
    public static final class Item {
        public final String productId;
        public final long priceMicros;
        public final String currency;
        public final String title;

        Item(String productId, long priceMicros, String currency, String title) {
            this.productId = productId;
            this.priceMicros = priceMicros;
            this.currency = currency;
            this.title = title;
        }
    }

    private static final Map<String, Item> items = new ConcurrentHashMap<>();

    private StoreCatalogue() {
    }

    /** Puts a product on sale in both stores at its price in millionths of the currency unit. */
    public static void add(String productId, long priceMicros, String currency, String title) {
        items.put(productId, new Item(productId, priceMicros, currency, title));
        System.out.println("StoreCatalogue " + productId + " " + priceMicros + " " + currency + " " + title);
    }

    public static Item find(String productId) {
        return items.get(productId);
    }
}
