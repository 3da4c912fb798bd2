/*
 * Writes one class load, prepare or unload event for the IDE; reading is not supported. write puts
 * the kind code byte and the request id, then the class signature for an unload, or otherwise the
 * thread id followed by the class reference written by VMClassPool.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.sun.javacard.debugproxy.classic.ClassicProxyProtocol;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.VMClassPool;
import com.sun.javacard.debugproxy.types.PacketElement;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ClassEvent implements PacketElement {

    /**
     * Public so callers can take the highest policy across a batch of events.
     */
    public byte suspendPolicy;
    private Kind kind;

    private ClassDebugInfo cl;
    private int id;

    public ClassEvent(byte suspendPolicy, Kind kind, int id, ClassDebugInfo cl) {
        this.suspendPolicy = suspendPolicy;
        this.kind = kind;
        this.id = id;
        this.cl = cl;
    }

    @Override
    public void read(DataInputStream in) throws IOException {
        // These events are only sent, never read.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(kind.code());
        out.writeInt(id);
        if (kind == Kind.ClassUnloaded) {
            com.sun.javacard.debugproxy.comm.EncodingUtils.writeString(out, cl.getClassSignature());
        } else {
            out.writeInt(ClassicProxyProtocol.THREAD_ID);
            VMClassPool.writeClass(out, cl);
        }
    }

    @Override
    public String toString() {
        return "ClassEvent{" + "kind=" + kind + ", class-name=" + cl.getClassName() + ", request-id=0x" + Long.toHexString(id) + ", suspendPolicy=" + suspendPolicy + '}';
    }
}
