/*
 * Two SKU-keyed maps, filled by BillingHelper.queryInventory; a repeated SKU keeps only the last
 * entry.
 */
package jp.co.cymevan.spoonpetatsume.billing;

import java.util.HashMap;
import java.util.Map;

/** The store's product details and the player's purchases, by SKU. */
public final class Inventory {
    public final Map<String, SkuDetails> skuMap = new HashMap<>();
    public final Map<String, Purchase> purchaseMap = new HashMap<>();
}
