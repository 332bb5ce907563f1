// Stand-in for the unavailable outside library com.glide.util: only the members this project calls.
package com.glide.util;

public final class MathUtil {

    private MathUtil() {
    }

    /** -1, 0 or 1 as a is less than, equal to or greater than b. */
    public static int compSignum(int a, int b) {
        return Integer.signum(Integer.compare(a, b));
    }
}
