package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store's billing service, which is not part of this program (its host binds it
 * as the device's store would). It lists every asked product at one price, holds the purchases
 * made, consumes them, and gives buy intents whose buy screen (finishBuy) ends unpaid, cancelled,
 * unless a test set paid.
 */
public final class StoreStandIn extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, String> purchases = new LinkedHashMap<>();
    private int tokens;
    public String price = "¥120";
    /** Set only by a test's own call. */
    public boolean paid;
    /** The product whose buy screen is open, or null. */
    public String pendingSku;

    public StoreStandIn(Context context) {
        this.context = context;
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    private static String json(String... pairs) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                o.put(pairs[i], pairs[i + 1]);
            }
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Records a purchase of sku, as a buy on another device would. */
    public synchronized void addPurchase(String sku) {
        // The purchase data holds only productId and purchaseToken, whereas the Play service's
        // JSON also carries orderId, packageName, purchaseTime, purchaseState and
        // developerPayload.
        purchases.put(sku, json("productId", sku, "purchaseToken", "token-" + (++tokens)));
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only version 3 with type inapp counts as supported here, whereas the Play service also
        // supports later versions and subs.
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            details.add(json("productId", sku, "type", type, "price", price));
        }
        Bundle b = response(0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (purchases.containsKey(sku)) {
            return response(7);
        }
        pendingSku = sku;
        Bundle b = response(0);
        Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = response(0);
        // Type and continuationToken are ignored, and no INAPP_DATA_SIGNATURE_LIST is returned,
        // whereas the Play service filters by type, pages long lists and signs each purchase.
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(purchases.keySet()));
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchases.values()));
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return purchases.values().removeIf(p -> p.contains("\"" + purchaseToken + "\"")) ? 0 : 8;
    }

    /**
     * The buy screen's answer for pendingSku: the data Intent for onActivityResult, RESPONSE_CODE 0
     * with the purchase when paid (RESULT_OK), else 1, cancelled (RESULT_CANCELED).
     */
    public synchronized Intent finishBuy() {
        Intent data = new Intent();
        if (paid) {
            addPurchase(pendingSku);
            data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchases.get(pendingSku));
        } else {
            data.putExtra("RESPONSE_CODE", 1);
        }
        pendingSku = null;
        return data;
    }
}
