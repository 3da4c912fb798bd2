package com.sun.javacard.debugproxy.classparser;

/**
 * What the debugger is told of one field.
 */
public interface FieldDebugInfo {
    String getName();

    String getType();

    int getAccessFlags();

    int getContents();
}
