package com.sun.javacard.debugproxy.types;

import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.MethodDebugInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;

/**
 * A JDWP location: type tag u1, class id u4, method id u4, code index u8. The offset is relative
 * to the method's code offset; cl and meth are the class and method the ids name, once known.
 */
public class Location implements PacketElement {

    /**
     * Only classId, methodId and offset take part in equals and hashCode; typeTag, cl and meth are
     * ignored.
     */
    public byte typeTag;
    public long classId;
    public long methodId;
    public long offset;
    public ClassDebugInfo cl;
    public MethodDebugInfo meth;

    @Override
    public void read(DataInputStream in) throws IOException {
        typeTag = in.readByte();
        // readInt sign-extends, so an id of 0x80000000 or more is held as a negative long; write
        // casts it back to the same four bytes.
        classId = in.readInt();
        methodId = in.readInt();
        offset = in.readLong();
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        out.writeByte(typeTag);
        out.writeInt((int) classId);
        out.writeInt((int) methodId);
        out.writeLong(offset);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Location)) {
            return false;
        }
        Location other = (Location) o;
        // Locations naming the same code index are equal even if only one has cl and meth set.
        return classId == other.classId && methodId == other.methodId && offset == other.offset;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields equals compares, so equal locations hash alike.
        return Objects.hash(classId, methodId, offset);
    }

    @Override
    public String toString() {
        return (meth == null ? Long.toHexString(classId) + "." + Long.toHexString(methodId) : meth.getParent().getClassName() + "." + meth.getName()) + "+" + offset;
    }
}
