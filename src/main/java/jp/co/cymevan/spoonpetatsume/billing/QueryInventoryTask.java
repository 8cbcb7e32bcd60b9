/*
 * Runs BillingHelper.queryInventory into a fresh Inventory and turns the code or exception into a
 * BillingResult. It then ends the helper's operation and posts the result and inventory to the
 * listener through the handler.
 */
package jp.co.cymevan.spoonpetatsume.billing;

import android.os.Handler;
import android.os.RemoteException;

import java.util.List;

import org.json.JSONException;

/** Reads the purchases and the details of skus from the store, then posts the inventory to the listener. */
public final class QueryInventoryTask implements Runnable {
    private final BillingHelper helper;
    private final List<String> skus;
    private final BillingHelper.QueryListener listener;
    private final Handler handler;

    public QueryInventoryTask(BillingHelper helper, List<String> skus, BillingHelper.QueryListener listener, Handler handler) {
        this.helper = helper;
        this.skus = skus;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        final Inventory inventory = new Inventory();
        BillingResult result;
        try {
            int code = helper.queryInventory(skus, inventory);
            result = new BillingResult(code, code == 0 ? "Inventory refresh successful."
                    : "Error refreshing inventory: " + BillingHelper.responseToString(code));
        } catch (RemoteException | JSONException e) {
            result = new BillingResult(-1001, "Error refreshing inventory: " + e);
        }
        helper.endOperation();
        final BillingResult finished = result;
        // The inventory is posted even on failure, and may hold purchases but no details.
        handler.post(() -> listener.onQueryInventoryFinished(finished, inventory));
    }
}
