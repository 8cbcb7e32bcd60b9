/*
 * Drives the game under Robolectric for the tests. The constructor writes the save, clears the
 * shared scene instances, optionally binds the store object as the billing service and starts the
 * activity. frames advances the main looper in 33 ms steps; while the activity is busy, it first
 * answers a pending buy or waits for the billing threads. tap, drag and back build on frames,
 * while shot and status report the screen.
 */
package jp.co.cymevan.spoonpetatsume;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.android.vending.billing.StoreStandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs GActivity under Robolectric as a device would: the player's save, the store's stand-in bound
 * as its billing service (where withStore), frames of 33 ms, touches in logical coordinates (the
 * view is 640 x 960), the back key and screenshots.
 */
final class GameHost {
    final StoreStandIn store;
    final GActivity activity;
    final GameUtils game;

    GameHost(Map<String, Integer> save, boolean withStore) {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor editor = app.getSharedPreferences("save", Context.MODE_PRIVATE).edit();
        save.forEach(editor::putInt);
        // commit writes at once, so the activity reads this save when it starts.
        editor.commit();
        for (Class<?> scene : List.of(PageGridScene.class, SpoonSelectScene.class)) {
            try {
                // A new process: the scenes' shared instances (the page scroller, the picker) start anew.
                Field instance = scene.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        store = new StoreStandIn(app);
        if (withStore) {
            // Registered before the activity is built, so its billing setup can bind to the store
            // object.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Store"), store);
        }
        activity = Robolectric.buildActivity(GActivity.class).setup().get();
        game = activity.game;
        // Lets the start-up frames run before a test acts.
        frames(20);
    }

    /** Goes to the scene and lets it settle. */
    GameHost open(int scene) {
        game.changeScene(scene, 0, 4);
        frames(10);
        return this;
    }

    /** Runs n frames, answering the store's buy screen and waiting for the billing threads first. */
    void frames(int n) {
        for (int i = 0; i < n; i++) {
            // At most 400 waits of about 5 ms each, so a frame stops waiting after roughly two
            // seconds.
            for (int wait = 0; activity.busy && wait < 400; wait++) {
                if (store.pendingSku != null) {
                    Intent data = store.finishBuy();
                    // A missing response code defaults to 1, so the buy counts as canceled.
                    // handleActivityResult ignores the result unless requestCode is 10001.
                    int code = data.getIntExtra("RESPONSE_CODE", 1) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
                    activity.onActivityResult(10001, code, data);
                } else {
                    pause();
                }
                // Runs whatever was posted to the main looper, such as the billing tasks' results.
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
        }
    }

    /** Gives the billing threads 5 ms of real time. */
    private static void pause() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs frames until done, for at most two seconds. */
    void until(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            frames(1);
            pause();
        }
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        game.view.dispatchTouchEvent(event);
        event.recycle();
    }

    void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // A frame between down and up lets the game see the press before its release.
        frames(1);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(2);
    }

    void drag(int x1, int y1, int x2, int y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        frames(1);
        for (int i = 1; i <= 8; i++) {
            // Eight even steps, e.g. from y 800 to 400 each move is 50 pixels, one per frame.
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
            frames(1);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        // The 30 frames let a fling wind down: at friction 0.9, a 50 pixel velocity falls to about
        // 2.
        frames(30);
    }

    void back() {
        activity.onBackPressed();
        frames(2);
    }

    Bitmap shot() {
        Bitmap bitmap = Bitmap.createBitmap(game.view.getWidth(), game.view.getHeight(), Bitmap.Config.ARGB_8888);
        game.view.draw(new Canvas(bitmap));
        return bitmap;
    }

    String status() {
        // Text stays null outside a message or question, so the line then ends at the state.
        String text = game.messageShowing ? " message: " : game.yesNoShowing ? " question: " : null;
        return "scene " + game.scene + " state " + game.state + (text == null ? "" : text + game.dialogText.replace("%r", " "));
    }
}
