// Stand-in for the unavailable outside library com.glide.util: only the members this project calls.
package com.glide.util;

import java.nio.ByteBuffer;

public final class ByteBufferUtil {

    private ByteBufferUtil() {
    }

    /**
     * A readable dump of at most max bytes between the buffer's position and limit, leaving
     * both alone. With showText, the printable characters follow the hex bytes after the marker
     * "As ASCII: ", other bytes shown as '.'.
     */
    public static String toString(ByteBuffer bb, int max, boolean showText) {
        if (bb == null)
            return "null";
        int len = Math.min(bb.remaining(), max);
        StringBuilder hex = new StringBuilder();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < len; i++) {
            int b = bb.get(bb.position() + i) & 0xff;
            hex.append(String.format("%02x ", b));
            text.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
        }
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(bb.remaining()).append(" bytes] ").append(hex.toString().trim());
        if (showText)
            sb.append("\n  As ASCII: ").append(text);
        if (len < bb.remaining())
            sb.append(" ...");
        return sb.toString();
    }
}
