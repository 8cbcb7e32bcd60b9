/*
 * Reads productId and purchaseToken from the store's purchase JSON. A missing field throws
 * JSONException. The token is what consume sends back to the store.
 */
package jp.co.cymevan.spoonpetatsume.billing;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, read from the store's purchase data (JSON). */
public final class Purchase {
    public final String sku;
    public final String token;

    public Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.sku = o.getString("productId");
        this.token = o.getString("purchaseToken");
    }
}
