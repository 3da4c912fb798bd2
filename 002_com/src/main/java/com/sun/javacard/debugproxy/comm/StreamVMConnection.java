/*
 * Wraps one socket to the card VM so the proxy can read and write typed values over it. Both data
 * streams are created once in the constructor, and the getters return those same objects on every
 * call.
 */
package com.sun.javacard.debugproxy.comm;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The connection to the card VM: a socket read and written as data streams.
 */
public class StreamVMConnection implements Closeable {

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    public StreamVMConnection(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    public DataInputStream getInputStream() {
        return in;
    }

    public DataOutputStream getOutputStream() {
        return out;
    }

    /**
     * Closing the socket also closes both of its streams, so they need no separate close.
     */
    @Override
    public void close() throws IOException {
        socket.close();
    }
}
