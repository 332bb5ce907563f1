// Stand-in for the unavailable outside library com.glide.util: only the members this project calls.
package com.glide.util;

public final class Base64 {

    private Base64() {
    }

    /** Decodes base64 text that may hold line breaks, as a PEM body does. */
    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
