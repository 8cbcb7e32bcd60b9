/*
 * Runs the pet list scene: a singleton Scene that builds a scrolling grid of owned pets, advances
 * a per-frame state machine from input, and draws each row with its name, owned/max count and
 * icon. updateState moves game.state through setup (0, 100) into the idle state 101, which routes
 * home/back, menu and row taps. A tap stores the pet in game.selectedPet and goes to the dialog
 * states 200 and 201, while the menu runs a transition in 300. draw paints the list from whatever
 * grid game.getGrid(6, 0) returns, and static helpers reach the shared instance.
 */
package jp.co.cymevan.spoonpetatsume;

import android.graphics.Rect;

public final class PetListScreen extends Scene {

   private static PetListScreen instance;

   private PetListScreen() {
   }

   /**
    * Creates the instance on first use and calls attach with the given game on every call, not
    * only on creation.
    */
   static PetListScreen getInstance(GameUtils game) {
      if (instance == null)
         instance = new PetListScreen();

      instance.attach(game);
      return instance;
   }

   /**
    * A cell stays enabled only while its owned count is below its max count; owned 3 of max 3
    * disables it. A null grid is ignored.
    */
   static void updateEnabled(GameUtils game, ItemGrid grid) {
      PetListScreen scene = PetListScreen.getInstance(game);
      if (grid != null) {
         for (int i = 0; i < grid.cellCount; ++i) {
            int id = grid.getValue(i);
            boolean enabled = !(scene.game.getMaxCount(id) <= scene.game.getOwnedCount(id));
            grid.enabled[i] = enabled;
         }
      }
   }

   /**
    * The null check lets callers pass getGrid results directly.
    */
   private void drawRows(ItemGrid grid) {
      if (grid == null)
         return;

      // リストを描画する
      grid.updateScroll();
      // Scrolling and the grid clip are applied once before the loop. Each visible cell then gets
      // its own clip so its text and icon stay inside the row. The resetClip after the loop clears
      // the clip for later drawing.
      grid.applyClip();

      for (int i = 0; i < grid.cellCount; ++i) {

         // 表示エリア外なら何もしない
         if (!grid.isCellVisible(i))
            continue;

         // 描画領域を取得する
         final Rect rect = grid.getCellRect(i, false);
         // Cells that have no rectangle are skipped like hidden ones.
         if (rect == null)
            continue;

         int left = rect.left;
         int top = rect.top;
         int width = rect.width();
         final int height = rect.height();
         // Vertical centre of the row, used as the anchor for the count and the icon; the name is
         // drawn 5 units below it.
         int rowCenterY = top + height / 2;

         // 描画領域をクリップする
         this.graphics.setClip(left, top, width, height);

         // 有効な項目は黒で描画する
         if (grid.enabled[i])
            this.graphics.setColor(0, 0, 0);
         else
            // 無効な項目は灰色で描画する
            this.graphics.setColor(128, 128, 128);

         // 項目の ID を取得する
         final int id = grid.getValue(i);

         // 名前を描画する
         this.graphics.drawText(
             game.itemData.names[id],
             left + 68 + 68,
             rowCenterY + 5,
             2
         );

         // 個数と上限値を表示する
         this.graphics.drawText(
               game.getOwnedCount(id) + "/" + game.getMaxCount(id),
               left + width - 24,
               rowCenterY,
               6
         );

         // アイコンの描画位置
         left += 76;

         // アイコンを描画する
         this.graphics.drawSprite(game.getItemIcon(id), left, rowCenterY, 3);
      }

      // グリッドの描画が終わったらクリッピングを解除する
      this.graphics.resetClip();
   }

   static void draw(GameUtils game, ItemGrid grid) {
      PetListScreen scene = PetListScreen.getInstance(game);
      scene.drawRows(grid);
   }

   /**
    * Allocates a new grid on every call, listing owned pets except iconKind. Cells get empty
    * labels because drawRows draws the name from each cell's id.
    */
   final ItemGrid buildList(int iconKind) {
      // 所持しているペットのリストを作成する（iconKind は除く）
      ItemGrid grid = new ItemGrid(game, 100, 1);
      grid.setPosition(32, 120);
      grid.setSize(510, 96);
      {
         grid.setSpacing(8, 1);
         grid.visibleRows = 4;
         grid.setPadding(12, 8);
         grid.scrollStart = 0;
      }

      // The first cell always holds 99, and select(0) below selects it.
      grid.setValue(grid.addCell(""), 99);

      for (int i = 0; i < game.petIds.length; ++i) {
         int id = game.petIds[i];
         // Only owned pets other than iconKind are added, in petIds order.
         if (game.isItemOwned(id))
            if (id != iconKind)
               grid.setValue(grid.addCell(""), id);
      }

      grid.showCount = true;
      grid.clipToBounds = true;
      grid.build();
      grid.select(0);
      grid.animFrames = 60;
      grid.scale = 0.93F;
      return grid;
   }

   /**
    * Returns whether this frame's work is finished. State 101 returns false unless a row was
    * tapped, unknown states return false, and states 201 and 300 defer to the dialog and the
    * transition.
    */
   final boolean updateState() {

      boolean finished = true;

      switch (game.state) {
         case 0: // 初期化
            game.setupScreen(2);

            game.clearSelection();
            game.hideOverlay();
            game.clearInput();
            game.setAnimation(6);

            // Goes straight to 100; drawMode 0 selects normal list drawing in draw().
            game.state = 100;
            game.drawMode = 0;
            break;
         case 100: // シーン見た目の初期化
            game.hud.show();

            game.setMenuButton(0);
            game.setHouseButton(5);
            SceneTransition.reset(game);

            // State 100 is re-entered after the dialog and the menu transition, so the HUD and
            // buttons are restored each time before it moves on to 101.
            game.state ++;
            game.drawMode = 0;
            break;
         case 101:

            // Back is handled the same as the home button.
            boolean shouldGotoHome = game.isHomePressed();
            if (game.isBackPressed())
               shouldGotoHome = true;

            if (shouldGotoHome) {

               game.clearInput();
               game.changeScene(GameUtils.HOME, 0, 4);

            } else if (game.isMenuPressed()) {

               SceneTransition.open(game, 520);
               game.state = 300;

            } else {

               // Grid taps are checked only when neither home/back nor menu fired this frame.
               ItemGrid grid = game.getGrid(6, 0);
               if (grid != null) {
                  grid.update(touch);

                  final int touchedIndex = grid.getTouchedIndex(touch);
                  if (touchedIndex >= 0) {
                     game.clearInput();
                     game.selectedPet = grid.getValue(touchedIndex);
                     game.hasSelection = true;
                     game.state = 200;
                     // This break skips finished = false, so the frame that records a tap returns
                     // true.
                     break;
                  }
               }
            }
            finished = false;
            break;
         case 200:
            // Clearing menuResult before 201 reads it keeps a leftover 1000 from sending the scene
            // straight back to 100.
            game.menuResult = 0;
            game.state ++;
            break;
         case 201:
            final DialogScreen dialog = DialogScreen.getInstance(game);
            boolean dialogFinished = dialog.isFinished();
            // A result of 1000 returns to 100. Any other value keeps the state at 201 and returns
            // the dialog's finished flag.
            switch (game.menuResult) {
               case 1000:
                  game.state = 100;
                  break;
               default:
                  finished = dialogFinished;
                  break;
            }
            break;
         case 300:
            // The scene stays in 300 while the transition is open and returns to 100 once it
            // closes.
            finished = SceneTransition.update(game);
            if (!SceneTransition.isOpen(game))
               game.state = 100;
            break;
         default:
            finished = false;
            break;
      }
      return finished;
   }

   final void draw() {
      // drawMode 2 closes the dialog and hides the HUD instead of drawing. Every other mode draws
      // the background, the title bar and the list.
      switch (game.drawMode) {
         case 2:
            // ダイアログを閉じて HUD を隠す
            final DialogScreen dialog = DialogScreen.getInstance(game);
            dialog.close();
            game.hud.hide();
            break;
         default:
            game.drawBackground(8);
            game.drawTitleBar(game.getIcon(7), -this.graphics.margin + 3, 0);
            drawRows(game.getGrid(6, 0));
      }
   }
}
