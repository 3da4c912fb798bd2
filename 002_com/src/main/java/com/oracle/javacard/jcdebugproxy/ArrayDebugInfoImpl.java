/*
 * Describes a Java array type to the debugger as a class-like entry. It has no fields, methods,
 * interfaces or source file, reports java.lang.Object as its super class and uses the JDWP array
 * type tag. Its name is either the element class name followed by "[]" or a signature passed in as
 * given. Its class ID packs the package ID into the upper 16 bits above the per-package class
 * number.
 */
package com.oracle.javacard.jcdebugproxy;

import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.FieldDebugInfo;
import com.sun.javacard.debugproxy.classparser.MethodDebugInfo;
import com.sun.javacard.debugproxy.classparser.VMClassPool;

import java.util.ArrayList;
import java.util.List;

/*Array type info for debugging.*/
public class ArrayDebugInfoImpl implements ClassDebugInfo {

    short packageId = 0;
    int access_flags;
    int classId;
    int classStatus;
    String signature;

    /**
     * Here classId stays 0, so getClassID is just the element's package ID shifted left by 16;
     * package 3 gives 0x30000.
     */
    public ArrayDebugInfoImpl(ClassDebugInfo elementType) {
        signature = elementType.getClassName() + "[]";
        setPackageID(elementType.getPackageID());
    }

    /**
     * packageId stays 0 here, so getClassID equals classId until setPackageID is called.
     */
    public ArrayDebugInfoImpl(int classId, String signature) {
        this.signature = signature;
        this.classId = classId;
    }

    @Override
    public String getClassName() {
        return signature;
    }

    @Override
    public String getClassSignature() {
        return VMClassPool.getJNISignature(signature);
    }

    @Override
    public int getRawAccessFlags() {
        return access_flags;
    }

    @Override
    public List<FieldDebugInfo> getAllFieldInfo() {
        // A new empty list is built on each call, so a caller that adds to it changes nothing
        // shared.
        ArrayList<FieldDebugInfo> retVal = new ArrayList<FieldDebugInfo>();

        return retVal;
    }

    @Override
    public int getClassID() {
        // Worked example: packageId 2 and classId 5 give 0x20005 (131077). A classId above 0xFFFF
        // would overlap the package bits.
        return (packageId << 16) | (classId);
    }

    @Override
    public byte getJDWPTypeTag() {
        return ClassFileTokens.ARRAY_TYPE;
    }

    @Override
    public List<MethodDebugInfo> getAllMethodInfo() {
        ArrayList<MethodDebugInfo> retVal = new ArrayList<MethodDebugInfo>();

        return retVal;
    }
    
    @Override
    public String getSourceFileName() {
        return null;
    }
    
    @Override
    public List<String> getAllInterfaces() {
        ArrayList<String> retVal = new ArrayList<String>();
        return retVal;
    }

    @Override
    public MethodDebugInfo getMethodInfoByIndex(int mid) {
        return null;
    }

    @Override
    public FieldDebugInfo getFieldInfoByIndex(long fid) {
        return null;
    }

    @Override
    public int getClassStatus() {
        return classStatus;
    }

    @Override
    public String getSuperClass() {
        return "java.lang.Object";
    }

    /**
     * Declared final because a constructor calls it, so a subclass override cannot run before that
     * subclass is initialised.
     */
    @Override
    public final void setPackageID(short packageId) {
        this.packageId = packageId;        
    }

    @Override
    public short getPackageID() {
        return packageId;
    }
    
    @Override
    public int getLocation() {
        return 0;
    }
    
    @Override
    public String toString() {
        return "{ArrayDebugInfoImpl=" + signature + "}";
    }
}
