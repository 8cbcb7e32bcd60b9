/*
 * A holder that is never instantiated; its static array lists three catalog indexes for the
 * products.
 */
package jp.co.cymevan.spoonpetatsume;

/** The products of the house backgrounds scene. */
final class ShopItems {
    /** Catalog indexes of the house backgrounds 5, 7 and 8. */
    static final int[] productIndexes = {4, 5, 6};

    private ShopItems() {
    }
}
