/*
 * Connects the shop UI to in-app billing. It reads product data from Catalog, queries the store
 * inventory, starts purchase flows and applies bought goods to the game. refreshInventory and
 * purchase post their work to the UI thread, which hands the billing call to a background task
 * whose listener reports the result. Progress is kept in game.activity.status: setStatus(-1) also
 * sets busy, so getStatus reports -1 until a later setStatus clears it. A successful query stores
 * the Inventory, applies each bought product through consumePurchase, and takes back the items of
 * non-gold products that have no purchase record.
 */
package jp.co.cymevan.spoonpetatsume;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.cymevan.engine.core.Graphics;
import jp.co.cymevan.framework.core.StringUtils;
import jp.co.cymevan.spoonpetatsume.billing.BillingHelper;
import jp.co.cymevan.spoonpetatsume.billing.BillingResult;
import jp.co.cymevan.spoonpetatsume.billing.ConsumePurchaseTask;
import jp.co.cymevan.spoonpetatsume.billing.Inventory;
import jp.co.cymevan.spoonpetatsume.billing.Purchase;
import jp.co.cymevan.spoonpetatsume.billing.QueryInventoryTask;
import jp.co.cymevan.spoonpetatsume.billing.SkuDetails;

public final class ShopController {

   Catalog catalog;

   private Graphics graphics;
   String errorMessage;
   int state;
   GameUtils game;
   /**
    * Volatile so that the value assigned in the query listener is seen by other threads reading
    * it. Null means no successful query yet, or a refresh in progress.
    */
   volatile Inventory inventory;

   public ShopController(GameUtils gameUtils) {
      this.game = gameUtils;
      this.graphics = gameUtils.graphics;
      // In state 8, refreshInventory and purchase start billing work; in state 10 they report
      // status 1 instead.
      this.state = 8;
      this.catalog = new Catalog();
   }

   /**
    * Returns null when no inventory is loaded or the sku has no details; callers treat null as
    * unavailable.
    */
   private String getPrice(String sku) {
      if (!this.hasInventory())
         return null;
      SkuDetails details = this.inventory.skuMap.get(sku);
      return details == null ? null : details.price;
   }

   private void runOnUiThread(Runnable runnable) {
      this.game.activity.runOnUiThread(runnable);
   }

   /**
    * Gold packs are identified by Catalog index 0 to 3, which matches the true entries of
    * Catalog.isGold.
    */
   private static boolean isGoldIndex(int i) {
      return i >= 0 && i <= 3;
   }

   /**
    * Applies one purchase. Gold packs add coins and are then consumed through a background
    * ConsumePurchaseTask. Other products grant their grantItems and unlock their clearItems and
    * are not consumed. A null purchase or sku is ignored.
    */
   public final void consumePurchase(Purchase purchase) {
      if (purchase == null)
         return;

      String sku = purchase.sku;
      if (sku == null)
         return;

      /*
       * sku ごとに処理を分ける。
       * ・消費型  ：ゴールドを加算する
       * ・非消費型：アイテムを解放する
       */

      boolean unlocked = false;

      /** 消費型（ゴールドパック） */
      boolean isGoldPack = isGoldIndex(this.catalog.indexOfSku(sku));

      if (isGoldPack) {
         /** 消費アイテム（ゴールド） */
         final int amount = this.catalog.getGoldAmount(sku);
         // For example, index 1 adds 120 coins. A non-positive amount adds nothing, but the
         // purchase is still consumed below.
         if (amount > 0) {
            this.game.addCoins(amount);
            this.game.markChanged(false);
         }
         unlocked = true;
      }

      if (unlocked) {
         GActivity activity = this.game.activity;
         BillingHelper billingHelper = activity.billingHelper;
         BillingHelper.ConsumeListener consumeListener = activity.consumeListener;

         {
            // The consume task takes a list, which here holds just this purchase.
            final List consumables = new ArrayList();
            consumables.add(purchase);

            // new Handler() binds to the calling thread's Looper, so consumePurchase must run on a
            // thread that has one; the handler is passed to the task along with the listener.
            Handler handler = new Handler();
            billingHelper.ensureReady();
            billingHelper.beginOperation("consume");

            billingHelper.logOperation("consume");

            (new Thread(new ConsumePurchaseTask(billingHelper, consumables, consumeListener, handler))).start();
         }

      } else {
         /** 非消費アイテム（通常アイテム） */

         if (sku != null) {
            int index = this.catalog.indexOfSku(sku);
            // An unknown sku grants nothing.
            if (index >= 0) {
               // アイテムを解放する
               boolean changed = false;

               // Each grantItems id is granted and each clearItems id is unlocked, e.g.
               // spoonpetatsume_12 grants item 7. markChanged runs only if at least one id was
               // processed.
               for (int i = 0; i < this.catalog.grantItems[index].length; ++i) {
                  int itemId = this.catalog.grantItems[index][i];
                  this.game.grantItem(itemId);
                  changed = true;
               }
               for (int i = 0; i < this.catalog.clearItems[index].length; ++i) {
                  int itemId = this.catalog.clearItems[index][i];
                  this.game.unlockItem(itemId);
                  changed = true;
               }

               if (changed)
                  this.game.markChanged(false);
            }
         }
      }
   }

   public final boolean hasInventory() {
      return this.inventory != null;
   }

   /**
    * i is a Catalog index. The result stays null until an inventory with details for that sku is
    * loaded.
    */
   public final String getPriceAt(int i) {
      // インベントリから sku の値段を取得する
      return this.getPrice(this.catalog.skus[i]);
   }

   public final void refreshInventory() {
      // The error text is set first, so it is already in place whichever way the refresh fails.
      this.errorMessage = "道具清单获得失败%r请确认信号情况或终端设定%r情况后再试";

      if (!this.game.activity.isBillingReady()) {
         this.setStatus(1);
         return;
      }

      // Only state 8 starts a query. Status becomes -1 (busy), and the old inventory is cleared so
      // prices read as unavailable until the new one arrives.
      switch (this.state) {
         case 8:
            this.setStatus(-1);
            this.inventory = null;

            this.runOnUiThread(new Runnable() {
               @Override
               public final void run() {
                  // すべての sku を取得して、どの sku が購入済みかを判定する
                  List skus = Arrays.asList(ShopController.this.catalog.skus);

                  BillingHelper billingHelper = ShopController.this.game.activity.billingHelper;
                  BillingHelper.QueryListener queryListener = new BillingHelper.QueryListener() {
                     @Override
                     public final void onQueryInventoryFinished(BillingResult result, Inventory inv) {
                        // On failure, status becomes 1 and inventory stays null.
                        if (result.isFailure()) {
                           new StringBuilder("result:").append(result);
                           ShopController.this.setStatus(1);
                        } else {
                           // The inventory is stored before the loop, so prices can be read from
                           // it as soon as it arrives.
                           ShopController.this.inventory = inv;

                           // 過去に購入した商品のチェックと、購入した商品の消費を行う
                           for (int i = 0; i < ShopController.this.catalog.count; ++i) {
                              // 商品データを取得する
                              String sku = ShopController.this.catalog.skus[i];
                              Purchase purchase = inv.purchaseMap.get(sku);

                              // Every catalog sku is checked; a purchase record is applied through
                              // consumePurchase, which consumes gold packs and grants the items of
                              // item products again.
                              if (purchase != null) {
                                 // 購入済みの商品の処理
                                 ShopController.this.consumePurchase(purchase);
                              }
                              else {
                                 // 未購入の商品の処理：非消費型のアイテムを取り上げる
                                 int index = ShopController.this.catalog.indexOfSku(sku);
                                 // With no purchase record, the items of a non-gold product are
                                 // taken back. Owned granted items are removed from itemRegistry
                                 // at itemId + 50 and all 30 of their slots are set to -1, and
                                 // each clearItems id is reset to 0 in unlockedItems.
                                 if (index >= 0) {
                                    if (!ShopController.this.catalog.isGold[index]) {
                                       for (int j = 0; j < ShopController.this.catalog.grantItems[index].length; ++j) {
                                          int itemId = ShopController.this.catalog.grantItems[index][j];
                                          if (ShopController.this.game.isItemOwned(itemId)) {
                                             ShopController.this.game.itemRegistry.remove(itemId + 50);
                                             for (int slot = 0; slot < 30; ++slot) {
                                                ShopController.this.game.itemSlots[itemId][slot] = -1;
                                             }
                                          }
                                       }
                                       for (int j = 0; j < ShopController.this.catalog.clearItems[index].length; ++j) {
                                          int itemId = ShopController.this.catalog.clearItems[index][j];
                                          ShopController.this.game.unlockedItems[itemId] = 0;
                                       }
                                    }
                                 }
                              }
                           }

                           // インベントリ取得後に通常状態に戻す
                           ShopController.this.setStatus(0);
                        }
                     }
                  };

                  // This runs inside the UI-thread runnable, so the handler is bound to the main
                  // thread's Looper.
                  Handler handler = new Handler();

                  billingHelper.ensureReady();
                  billingHelper.beginOperation("queryInventory");
                  billingHelper.logOperation("refresh inventory");

                  // The query runs on a new thread, and the listener above receives its result.
                  Thread thread = new Thread(new QueryInventoryTask(billingHelper, skus, queryListener, handler));
                  thread.start();
               }
            });
            break;
         // State 10 reports failure without querying; other states do nothing.
         case 10:
            this.setStatus(1);
            break;
         default:
            ;
      }
   }

   /**
    * Returns the stored status and ignores busy, whereas getStatus reports -1 while busy.
    */
   public final int getRawStatus() {
      return this.game.activity.status;
   }

   /**
    * Gold indexes show their formatted catalog title; other indexes show the name of their first
    * granted item.
    */
   public final String getItemName(int i) {
      return isGoldIndex(i)
            ? this.game.format(this.catalog.titles[i])
            : this.game.itemData.names[this.getItemId(i)];
   }

   public final int getStatus() {
      return this.game.activity.busy ? -1 : game.activity.status;
   }

   /**
    * Callers must pass an index that has at least one grant item, such as 4 to 6, because
    * grantItems[i][0] is read directly.
    */
   public final int getItemId(int i) {
      // ※通常アイテムのみを対象とする
      return this.catalog.grantItems.length > 0 ? this.catalog.grantItems[i][0] : -1;
   }

   /**
    * True exactly when the loaded inventory has details with a price for this sku; false before
    * any inventory is loaded.
    */
   public final boolean isOwned(int i) {
      // インベントリに sku の商品情報が存在するか判定する
      return this.getPrice(this.catalog.skus[i]) != null;
   }

   /**
    * Returns false only for an invalid index, an empty sku or a gold pack without a positive
    * amount. Otherwise it returns true, even if billing is unavailable or the flow fails later;
    * the outcome is reported through status and the purchase listener.
    */
   public final boolean purchase(int i) {
      this.errorMessage = "购买失败";

      // sku がセットされていなければ購入せず終わる
      if (i < 0 || this.catalog.count <= i)
         return false;
      final String sku = this.catalog.skus[i];
      if (StringUtils.isEmpty(sku))
         return false;
      if (this.catalog.isGold[i] && this.catalog.getGoldAmount(sku) <= 0) {
         new StringBuilder("gold ").append(sku).append(":").append(this.catalog.getGoldAmount(sku));
         return false;
      }

      // ネット環境がつながっていなければ購入できない
      if (!this.game.activity.isBillingReady()) {
         // Returns true with status 1, which keeps this case apart from the false returned for an
         // invalid request.
         this.setStatus(1);
         this.errorMessage = "购买失败%r请确认信号情况或终端设定%r情况后再试";
         return true;
      }

      // Busy is set before posting, so getStatus shows -1 while the flow is prepared on the UI
      // thread.
      this.setStatus(-1);

      this.runOnUiThread(new Runnable() {
         @Override
         public final void run() {
            // The state is read again inside the runnable, when it actually runs on the UI thread.
            switch (ShopController.this.state) {
               case 8:
                  GActivity activity = ShopController.this.game.activity;
                  String _sku = sku;
                  if (!StringUtils.isEmpty(_sku)) {
                     BillingHelper billingHelper = activity.billingHelper;
                     BillingHelper.PurchaseListener purchaseListener = activity.purchaseListener;

                     // billing が OK か判定する
                     billingHelper.ensureReady();
                     billingHelper.beginOperation("launchPurchaseFlow");

                     {
                        billingHelper.logOperation("launchPurchaseFlow");

                        final String itemType = "inapp";

                        if (itemType.equals("subs") && !billingHelper.subsSupported) {
                           BillingResult result = new BillingResult(-1009, "Subscriptions are not available.");
                           billingHelper.endOperation();

                           if (purchaseListener != null)
                              purchaseListener.onPurchaseFinished(result, null);
                        } else
                           try {
                              new StringBuilder("Constructing buy intent for ").append(_sku).append(", item type: ")
                                  .append(itemType);

                              // Requests a buy intent, passing API version 3, this app's package
                              // name, the sku and the item type.
                              Bundle buyIntentBundle = billingHelper.service.getBuyIntent(
                                  3,
                                  billingHelper.context.getPackageName(),
                                  _sku,
                                  itemType,
                                  ""
                              );

                              int responseCode = BillingHelper.getResponseCode(buyIntentBundle);
                              // A response code other than 0 ends the operation and reports that
                              // code to the purchase listener with no purchase.
                              if (responseCode != 0) {
                                 new StringBuilder("Unable to buy item, Error response: ")
                                     .append(BillingHelper.responseToString(responseCode));
                                 billingHelper.endOperation();

                                 BillingResult result = new BillingResult(responseCode, "Unable to buy item");

                                 if (purchaseListener != null)
                                    purchaseListener.onPurchaseFinished(result, null);
                              } else {
                                 PendingIntent pendingIntent = (PendingIntent) buyIntentBundle
                                     .getParcelable("BUY_INTENT");

                                 new StringBuilder("Launching buy intent for ").append(_sku)
                                     .append(". Request code: 10001");
                                 // Request code 10001, the listener and the item type are stored
                                 // on the helper before the purchase screen is launched with that
                                 // same code.
                                 billingHelper.requestCode = 10001;
                                 billingHelper.pendingListener = purchaseListener;
                                 billingHelper.pendingItemType = itemType;
                                 activity.startIntentSenderForResult(
                                     pendingIntent.getIntentSender(),
                                     10001,
                                     new Intent(),
                                     0,
                                     0,
                                     0
                                 );
                              }
                           } catch (IntentSender.SendIntentException intentException) {
                              intentException.printStackTrace();

                              // Both exception paths end the operation and report a failure result
                              // with no purchase, like the non-zero response path.
                              billingHelper.endOperation();
                              BillingResult _result = new BillingResult(-1004, "Failed to send intent.");

                              if (purchaseListener != null)
                                 purchaseListener.onPurchaseFinished(_result, null);
                           } catch (RemoteException remoteException) {
                              remoteException.printStackTrace();

                              billingHelper.endOperation();
                              BillingResult _result = new BillingResult(
                                  -1001, "Remote exception while starting purchase flow");

                              if (purchaseListener != null) {
                                 purchaseListener.onPurchaseFinished(_result, null);
                              }
                           }
                     }
                  }
                  break;
               case 10:
                  ShopController.this.setStatus(1);
                  break;
               default:
                  ;
            }
         }
      });
      return true;
   }

   /**
    * -1 is the only status that sets busy, and every other value clears it. Each completion path
    * must therefore call setStatus with another value before getStatus stops reporting -1.
    */
   public final void setStatus(int status) {
      game.activity.status = status;
      if (status == -1) {
         game.activity.busy = true;
      } else {
         game.activity.busy = false;
      }
   }
}
