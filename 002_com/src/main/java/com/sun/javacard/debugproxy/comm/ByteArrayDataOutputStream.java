package com.sun.javacard.debugproxy.comm;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * A DataOutputStream that collects what is written in memory.
 */
public class ByteArrayDataOutputStream extends DataOutputStream {

    public ByteArrayDataOutputStream() {
        super(new ByteArrayOutputStream());
    }

    /**
     * A copy of everything written so far.
     */
    public byte[] toByteArray() {
        return ((ByteArrayOutputStream) out).toByteArray();
    }
}
