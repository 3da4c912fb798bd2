/*
 * Turns byte ranges into upper-case hex text, two digits per byte, as used for canonized AID keys.
 */
package com.oracle.jcdebugproxy.tools.util;

public class Utils {

    /**
     * Upper-case hex text of the bytes, e.g. A0000000620001; null for null.
     */
    public static String canonize(byte[] data) {
        return data == null ? null : canonize(data, 0, data.length);
    }

    public static String canonize(byte[] data, int offset, int length) {
        if (data == null) {
            return null;
        }
        StringBuilder retVal = new StringBuilder(2 * length);
        for (int i = offset; i < offset + length; i++) {
            // Masking with 0xFF prints (byte) 0xA0 as "A0" rather than a sign-extended value.
            retVal.append(String.format("%02X", data[i] & 0xFF));
        }
        return retVal.toString();
    }
}
