/*
 * Reads productId and the price string from one entry of the store's details list; a missing field
 * throws JSONException.
 */
package jp.co.cymevan.spoonpetatsume.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details, read from the store's JSON. */
public final class SkuDetails {
    public final String sku;
    public final String price;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.sku = o.getString("productId");
        this.price = o.getString("price");
    }
}
