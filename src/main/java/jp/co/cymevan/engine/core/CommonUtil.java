/*
 * Static helpers that count non-overlapping matches of a substring and test whether two rectangles
 * overlap.
 */
package jp.co.cymevan.engine.core;

public final class CommonUtil {
    private CommonUtil() {
    }

    /** How often part occurs in s, without overlaps. */
    public static int countOf(String s, String part) {
        int n = 0;
        // Each search resumes after the whole match, so "aaaa" holds "aa" twice, not three times.
        for (int i = s.indexOf(part); i >= 0; i = s.indexOf(part, i + part.length())) {
            n++;
        }
        return n;
    }

    /** Whether two rectangles, each given as left, top, right and bottom, overlap. */
    public static boolean rectsIntersect(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        // The comparisons are strict, so rectangles that only share an edge, such as right 10 and
        // left 10, do not overlap.
        return l1 < r2 && l2 < r1 && t1 < b2 && t2 < b1;
    }
}
