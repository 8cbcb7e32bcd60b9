/*
 * Holds the fixed in-app product table as parallel arrays, so index i of skus, titles, isGold,
 * goldAmounts, grantItems, clearItems and spriteIds all describe one product. Callers turn a sku
 * into that index with indexOfSku and then read the other arrays at it. All arrays must keep the
 * length of skus, because count is taken from skus alone.
 */
package jp.co.cymevan.spoonpetatsume;

import jp.co.cymevan.framework.core.StringUtils;

public final class Catalog {

   public final String[] skus;
   public final int count;

   public final String[] titles;
   public final boolean[] isGold;
   public int[] goldAmounts;
   public int[][] grantItems;
   public int[][] clearItems;
   public int[] spriteIds;

   public Catalog() {
      this.skus = new String[] {
            "spoonpetatsume_1",
            "spoonpetatsume_2",
            "spoonpetatsume__3",
            "spoonpetatsume_4",
            "spoonpetatsume_11",
            "spoonpetatsume_12",
            "spoonpetatsume_13",
            "test_non_consumable",
      };

      // Fixed at construction and used elsewhere as the loop bound for every parallel array.
      this.count = this.skus.length;

      this.titles = new String[] {
            "50金汤匙",
            "120金汤匙",
            "200金汤匙",
            "300金汤匙",
            "",
            "",
            "",
            "非消費型テスト",
      };

      this.isGold = new boolean[] {
            true,
            true,
            true,
            true,
            false,
            false,
            false,
            false,
      };

      // Coins added per purchase; the zero entries belong to non-gold products.
      this.goldAmounts = new int[] {
            50,
            120,
            200,
            300,
            0,
            0,
            0,
            0,
      };

      this.grantItems = new int[][] {
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[] { 5 },
            new int[] { 7 },
            new int[] { 8 },
            new int[0],
      };

      this.clearItems = new int[][] {
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
            new int[0],
      };

      this.spriteIds = new int[] {
            114,
            116,
            118,
            120,
            114,
            114,
            114,
            114,
      };
   }

   public final int getGoldAmount(String sku) {
      int i = this.indexOfSku(sku);
      // An unknown sku gives -1, which cannot be mistaken for a listed amount because the listed
      // amounts are 0 or positive.
      return i < 0 ? -1 : this.goldAmounts[i];
   }

   public final int indexOfSku(String sku) {
      // An empty sku returns -1 before the scan. Otherwise an exact-match linear search returns
      // the first matching index, e.g. "spoonpetatsume_11" gives 4.
      if (StringUtils.isEmpty(sku))
         return -1;
      for (int i = 0; i < this.skus.length; ++i) {
         if (this.skus[i].equals(sku))
            return i;
      }
      return -1;
   }
}
