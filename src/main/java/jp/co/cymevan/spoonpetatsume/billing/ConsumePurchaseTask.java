/*
 * Consumes each purchase in list order through BillingHelper.consume. It posts one result per
 * purchase to the listener through the handler, so the listener runs on the handler's thread.
 */
package jp.co.cymevan.spoonpetatsume.billing;

import android.os.Handler;
import android.os.RemoteException;

import java.util.List;

/** Consumes the purchases at the store, then posts each result to the listener. */
public final class ConsumePurchaseTask implements Runnable {
    private final BillingHelper helper;
    private final List<Purchase> purchases;
    private final BillingHelper.ConsumeListener listener;
    private final Handler handler;

    public ConsumePurchaseTask(BillingHelper helper, List<Purchase> purchases, BillingHelper.ConsumeListener listener, Handler handler) {
        this.helper = helper;
        this.purchases = purchases;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        for (Purchase purchase : purchases) {
            BillingResult result;
            try {
                int code = helper.consume(purchase);
                result = new BillingResult(code, (code == 0 ? "Consumed " : "Error consuming ") + purchase.sku);
            } catch (RemoteException e) {
                // A remote failure becomes -1001, and the loop goes on with the next purchase.
                result = new BillingResult(-1001, "Remote exception while consuming " + purchase.sku);
            }
            helper.endOperation();
            final BillingResult finished = result;
            // finished is a fresh final copy on each pass, so each posted callback keeps its own
            // result.
            handler.post(() -> listener.onConsumeFinished(purchase, finished));
        }
    }
}
