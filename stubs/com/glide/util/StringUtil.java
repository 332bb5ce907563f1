// Stand-in for the unavailable outside library com.glide.util: only the members this project calls.
package com.glide.util;

import java.util.ArrayList;
import java.util.List;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean nil(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean notNil(String s) {
        return !nil(s);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Splits a comma separated list, trimming each item and leaving out empty ones.
     */
    public static List<String> split(String s) {
        List<String> parts = new ArrayList<String>();
        if (s == null)
            return parts;
        for (String part : s.split(",")) {
            part = part.trim();
            if (!part.isEmpty())
                parts.add(part);
        }
        return parts;
    }
}
