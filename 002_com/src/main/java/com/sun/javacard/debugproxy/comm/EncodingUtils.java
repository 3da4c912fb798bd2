/*
 * Reads and writes JDWP strings as a four-byte big-endian byte count followed by UTF-8 bytes.
 */
package com.sun.javacard.debugproxy.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * JDWP strings: a u4 byte count followed by the UTF-8 bytes.
 */
public class EncodingUtils {

    public static String readString(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        // Blocks until all counted bytes arrive, or throws EOFException if the stream ends first.
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    public static void writeString(DataOutputStream out, String value) throws IOException {
        // The count is of UTF-8 bytes, not characters, so "é" writes a count of 2.
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(data.length);
        out.write(data);
    }
}
