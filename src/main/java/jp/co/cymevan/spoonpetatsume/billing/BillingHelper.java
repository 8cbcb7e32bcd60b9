/*
 * Wraps the store's in-app billing service at API version 3. startSetup binds the service and sets
 * setupDone from the service's answer. queryInventory and consume make blocking remote calls;
 * QueryInventoryTask and ConsumePurchaseTask run them and call endOperation before posting
 * results. A buy's outcome comes back through handleActivityResult, which matches requestCode and
 * reports to pendingListener.
 */
package jp.co.cymevan.spoonpetatsume.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Binds the store's billing service (API 3) and runs its calls: the inventory query, consumes
 * and, through its caller, the buy flow, whose result comes back in handleActivityResult.
 */
public final class BillingHelper {
    private static final String TAG = "BillingHelper";

    public interface ConsumeListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public interface QueryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public final Context context;
    /**
     * Set on connect and cleared on disconnect; volatile, so other threads see the newest binder.
     */
    public volatile IInAppBillingService service;
    public volatile boolean setupDone;
    public boolean subsSupported;
    public int requestCode;
    public PurchaseListener pendingListener;
    public String pendingItemType;
    private volatile String operation;

    public BillingHelper(Context context) {
        this.context = context;
    }

    /** Binds the store's service; setupDone once it answers that it bills in-app products. */
    public void startSetup() {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                try {
                    String packageName = context.getPackageName();
                    // Response 0 means supported; subs is asked only after inapp succeeded, so
                    // subsSupported is false whenever inapp is not supported.
                    setupDone = service != null && service.isBillingSupported(3, packageName, "inapp") == 0;
                    subsSupported = setupDone && service.isBillingSupported(3, packageName, "subs") == 0;
                } catch (RemoteException e) {
                    // Any remote failure while asking leaves billing off.
                    setupDone = false;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                setupDone = false;
                service = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    public void ensureReady() {
        if (!setupDone) {
            throw new IllegalStateException("Billing is not set up.");
        }
    }

    public void beginOperation(String name) {
        operation = name;
    }

    public void logOperation(String name) {
        Log.d(TAG, "Starting async operation: " + name);
    }

    public void endOperation() {
        // Logs the name set by beginOperation, then clears it; logOperation only logs and never
        // sets it.
        Log.d(TAG, "Ending async operation: " + operation);
        operation = null;
    }

    public static int getResponseCode(Bundle bundle) {
        Object code = bundle.get("RESPONSE_CODE");
        // A missing code counts as 0, OK; casting through Number accepts both Integer and Long
        // values.
        return code == null ? 0 : ((Number) code).intValue();
    }

    public static String responseToString(int code) {
        String[] names = {"OK", "User Canceled", "Unknown", "Billing Unavailable", "Item unavailable",
                "Developer Error", "Error", "Item Already Owned", "Item not owned"};
        // Codes 0 to 8 map to names; any other code, e.g. 12 or -1, becomes "12:Unknown" or
        // "-1:Unknown".
        return code >= 0 && code < names.length ? names[code] : code + ":Unknown";
    }

    /** Fills inventory with the purchases and the details of skus; returns the store's response code. */
    int queryInventory(List<String> skus, Inventory inventory) throws RemoteException, JSONException {
        String packageName = context.getPackageName();
        Bundle owned = service.getPurchases(3, packageName, "inapp", null);
        int code = getResponseCode(owned);
        // Stops at the first failing call. A failure in the details call leaves the purchases that
        // were already added.
        if (code != 0) {
            return code;
        }
        for (String data : owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
            Purchase purchase = new Purchase(data);
            // A later purchase with the same SKU replaces an earlier one in the map.
            inventory.purchaseMap.put(purchase.sku, purchase);
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(skus));
        Bundle details = service.getSkuDetails(3, packageName, "inapp", query);
        code = getResponseCode(details);
        if (code != 0) {
            return code;
        }
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            SkuDetails sku = new SkuDetails(json);
            inventory.skuMap.put(sku.sku, sku);
        }
        return 0;
    }

    int consume(Purchase purchase) throws RemoteException {
        // Returns the store's code for the purchase's token; 0 means it was consumed.
        return service.consumePurchase(3, context.getPackageName(), purchase.token);
    }

    /** Ends the buy flow started with requestCode and tells pendingListener; false for other requests. */
    public boolean handleActivityResult(int request, int resultCode, Intent data) {
        if (request != requestCode) {
            // Other requests are left untouched, for the caller to handle.
            return false;
        }
        endOperation();
        // Missing data counts as code 6, which responseToString names Error.
        int code = data == null ? 6 : getResponseCode(data.getExtras());
        BillingResult result;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_OK && code == 0) {
            try {
                purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"));
                result = new BillingResult(0, "Success");
            } catch (JSONException e) {
                result = new BillingResult(-1002, "Failed to parse purchase data.");
            }
        } else {
            // E.g. if the player cancels, RESULT_CANCELED with code 1 gives -1005 and "Purchase
            // not completed: User Canceled". RESULT_OK with a nonzero code gives -1006.
            result = new BillingResult(resultCode == Activity.RESULT_CANCELED ? -1005 : -1006,
                    "Purchase not completed: " + responseToString(code));
        }
        // The result is reported only when a listener is set, but true is returned either way
        // because the request was this helper's.
        if (pendingListener != null) {
            pendingListener.onPurchaseFinished(result, purchase);
        }
        return true;
    }
}
