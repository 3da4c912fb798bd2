package com.sun.javacard.debugproxy.classparser;

/**
 * One entry of a method's variable table; start and length are code indexes.
 */
public class LocalVariable {

    /**
     * Code indexes are relative to the method's code; index is the variable's slot.
     */
    public final String name;
    public final String descriptor;
    public final int start;
    public final int length;
    public final int index;

    public LocalVariable(String name, String descriptor, int start, int length, int index) {
        this.name = name;
        this.descriptor = descriptor;
        this.start = start;
        this.length = length;
        this.index = index;
    }
}
