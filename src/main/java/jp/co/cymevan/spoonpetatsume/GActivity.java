/*
 * Builds the game view and GameUtils, connects the billing callbacks to the store's status, and
 * drives the game with a handler loop on the main thread. While the activity is resumed, the loop
 * runs update and then invalidate about every 33 ms, so update and draw share one thread. Back
 * presses and activity results are passed on to the game and the billing helper.
 */
package jp.co.cymevan.spoonpetatsume;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import jp.co.cymevan.engine.core.GameView;
import jp.co.cymevan.spoonpetatsume.billing.BillingHelper;

/** The start: the game's view, the game, the billing helper and the frame loop (30 frames a second). */
public class GActivity extends Activity {
    /** The state of the store's connection check. */
    static final class Connection {
        /**
         * Volatile, so a write from any thread is seen by readers without locking.
         */
        volatile boolean running;
        volatile boolean failed;
    }

    GameUtils game;
    public BillingHelper billingHelper;
    BillingHelper.ConsumeListener consumeListener;
    BillingHelper.PurchaseListener purchaseListener;
    volatile int status;
    volatile boolean busy;
    final Connection connection = new Connection();
    private GameView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            game.update();
            view.invalidate();
            // Reschedules itself, so the one post in onResume keeps the loop going. 33 ms gives
            // roughly 30 frames a second, plus the time the frame itself takes.
            handler.postDelayed(this, 33);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new GameView(this);
        setContentView(view);
        // GameUtils sets the view's painter here, before the first draw can run.
        game = new GameUtils(this, view);
        // On success the purchase is consumed before the status is set. Status 0 means success and
        // 1 means failure.
        purchaseListener = (result, purchase) -> {
            if (result.isSuccess()) {
                game.store.consumePurchase(purchase);
            }
            game.store.setStatus(result.isSuccess() ? 0 : 1);
        };
        consumeListener = (purchase, result) -> game.store.setStatus(result.isSuccess() ? 0 : 1);
        billingHelper = new BillingHelper(this);
        billingHelper.startSetup();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause removes this callback, so no update runs while the activity is paused.
        handler.post(frame);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(frame);
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so back never finishes the activity. It only sets a flag that the
        // game reads and clears each frame.
        game.backPressed = true;
    }

    boolean isBillingReady() {
        return billingHelper.setupDone;
    }

    /** 0 with a connected network, 2 with none. */
    int getConnectionState() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A network that is present and connected gives 0; no network, or one still connecting,
        // gives 2.
        return info != null && info.isConnected() ? 0 : 2;
    }

    /** Checks that the store answers; failed when it does not. */
    void pollConnection() {
        // Completes at once, so running is cleared right away. failed is set when billing setup is
        // not done or there is no network.
        connection.running = false;
        connection.failed = !isBillingReady() || getConnectionState() == 2;
    }
}
