package com.sun.javacard.debugproxy.classparser;

import java.util.List;

/**
 * What the debugger is told of one method: its place in the Method component and its line and
 * variable tables.
 */
public interface MethodDebugInfo {
    List<LocalVariable> getLocalVariables();

    String getName();

    String getSignatureRaw();

    int getAccessFlags();

    /**
     * Also the end bound used when a card offset is matched to a method.
     */
    long getCodeAttributeLength();

    /**
     * [i][0] the line number, [i][1] the code index where the line starts.
     */
    int[][] getBreakableLineNumbers();

    int getArgCount();

    /**
     * Offsets into the Method component.
     */
    int getMethodOffset();

    int getCodeOffset();

    int getID();

    ClassDebugInfo getParent();
}
