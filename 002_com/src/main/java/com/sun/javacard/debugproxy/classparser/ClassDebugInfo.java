/*
 * Declares the per-class data the proxy reports to the debugger: names, signature, id, JDWP type
 * tag, and methods and fields by index. It is Serializable, so classes travel with their package
 * records into the debug-info file.
 */
package com.sun.javacard.debugproxy.classparser;

import java.io.Serializable;
import java.util.List;

/**
 * What the debugger is told of one class (or array type) on the card.
 */
public interface ClassDebugInfo extends Serializable {
    String getClassName();

    String getClassSignature();

    int getRawAccessFlags();

    List<FieldDebugInfo> getAllFieldInfo();

    int getClassID();

    byte getJDWPTypeTag();

    List<MethodDebugInfo> getAllMethodInfo();

    String getSourceFileName();

    List<String> getAllInterfaces();

    MethodDebugInfo getMethodInfoByIndex(int mid);

    FieldDebugInfo getFieldInfoByIndex(long fid);

    int getClassStatus();

    String getSuperClass();

    void setPackageID(short packageId);

    short getPackageID();

    /**
     * The offset that VMClassPool.getClassByVMData compares with the card's class offset.
     */
    int getLocation();
}
