package com.sun.javacard.debugproxy.types;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A part of a JDWP packet that reads and writes itself.
 */
public interface PacketElement {
    /**
     * Implementations read the fields in the order and widths write uses.
     */
    void read(DataInputStream in) throws IOException;

    void write(DataOutputStream out) throws IOException;
}
