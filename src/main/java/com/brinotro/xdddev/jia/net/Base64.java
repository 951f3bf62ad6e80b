package com.brinotro.xdddev.jia.net;

/**
 * Base64 for the app's Authorization headers, handed on to android.util.Base64. The text has no
 * line breaks, since a header value must be one line.
 */
public class Base64 {

    private Base64() {
    }

    public static String encode(byte[] data, int offset, int len) {
        return android.util.Base64.encodeToString(data, offset, len, android.util.Base64.NO_WRAP);
    }
}
