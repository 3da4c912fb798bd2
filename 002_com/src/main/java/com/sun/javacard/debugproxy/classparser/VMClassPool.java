package com.sun.javacard.debugproxy.classparser;

import com.oracle.javacard.jcdebugproxy.ClassFileTokens;
import com.oracle.javacard.jcdebugproxy.events.EncodingUtils;
import com.oracle.javacard.jcdebugproxy.events.PackageEventListener;
import com.oracle.jcdebugproxy.tools.util.Utils;
import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.ClassicProxyProtocol;
import com.sun.javacard.debugproxy.types.Location;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The classes of the packages on the card, by the card's package index.
 */
public class VMClassPool {

    /**
     * JDWP class status VERIFIED | PREPARED | INITIALIZED: the card's classes are ready to use.
     */
    public static final int CLASS_STATUS_READY = 7;

    /**
     * One package on the card: its index, AID, whether it came with debug info, whether it is on
     * the card now, and its classes.
     */
    public static class PackageRecord implements Serializable {
        /**
         * The debug-info file stores PackageRecord objects, so changing this makes files already
         * written unreadable.
         */
        private static final long serialVersionUID = 42L;

        int index;
        String aid;
        boolean hasDebugInfo;
        /**
         * True by default; only readImage and markPackageExistsInVM set it false.
         */
        boolean existsInVM = true;
        ClassDebugInfo[] classes = new ClassDebugInfo[0];

        PackageRecord(int index) {
            this.index = index;
        }
    }

    /**
     * Keyed by the index masked to 0..255; the TreeMap keeps packages in ascending index order.
     */
    private final TreeMap<Integer, PackageRecord> packages = new TreeMap<Integer, PackageRecord>();
    /**
     * Copy-on-write so listeners can be added while another thread notifies them outside the lock.
     */
    private final List<PackageEventListener> listeners = new CopyOnWriteArrayList<PackageEventListener>();
    private volatile boolean initialized = false;

    /**
     * java.lang.Object gives Ljava/lang/Object;, byte[] gives [B, a.B[] gives [La/B;.
     */
    public static String getJNISignature(String name) {
        if (name == null) {
            return null;
        }
        // Arrays recurse one level at a time: int[][] gives [[I. A null name gives null.
        if (name.endsWith("[]")) {
            return "[" + getJNISignature(name.substring(0, name.length() - 2));
        }
        switch (name) {
            case "byte": return "B";
            case "short": return "S";
            case "int": return "I";
            case "boolean": return "Z";
            case "char": return "C";
            case "long": return "J";
            case "float": return "F";
            case "double": return "D";
            case "void": return "V";
            default: return "L" + name.replace('.', '/') + ";";
        }
    }

    /**
     * A class as AllClasses and ClassPrepare give it: refTypeTag, typeID, signature, status.
     */
    public static void writeClass(DataOutputStream out, ClassDebugInfo cl) throws IOException {
        out.writeByte(cl.getJDWPTypeTag());
        out.writeInt(cl.getClassID());
        com.sun.javacard.debugproxy.comm.EncodingUtils.writeString(out, cl.getClassSignature());
        // The status is always ORed with READY, whatever the class reports.
        out.writeInt(cl.getClassStatus() | CLASS_STATUS_READY);
    }

    public void addPackageEventListener(PackageEventListener listener) {
        listeners.add(listener);
    }

    public void init() {
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Masks the index to one byte, so byte -1 and int 255 find the same package.
     */
    private synchronized PackageRecord record(int index) {
        return packages.get(index & 0xFF);
    }

    /**
     * Registers a package of the card's list. Without a CAP or export file for it, the package
     * keeps what the debug-info file gave that index, or stays empty.
     */
    public synchronized void addIDEClassPathPackage(int index, ClassFileTokens tokens) {
        // With tokens, any record already at the index is replaced, including one read from the
        // debug-info file.
        if (tokens != null) {
            putPackage(index, tokens);
        } else if (record(index) == null) {
            packages.put(index & 0xFF, new PackageRecord(index & 0xFF));
        } else {
            // Keeps the classes the debug-info file gave and makes them visible in getClasses
            // again.
            record(index).existsInVM = true;
        }
    }

    private synchronized List<ClassDebugInfo> putPackage(int index, ClassFileTokens tokens) {
        PackageRecord rec = new PackageRecord(index & 0xFF);
        rec.aid = Utils.canonize(tokens.getPackageAID());
        rec.hasDebugInfo = tokens.hasDebugInfo();
        // Each class is given the package's index, which isSystem later looks up.
        rec.classes = tokens.getClasses();
        for (ClassDebugInfo cl : rec.classes) {
            cl.setPackageID((short) rec.index);
        }
        packages.put(rec.index, rec);
        // The list is backed by the record's array.
        return Arrays.asList(rec.classes);
    }

    /**
     * Adds a package the card has loaded and tells the listeners; false for a null package.
     */
    public boolean addLoadedPackage(int index, ClassFileTokens tokens) throws Exception {
        if (tokens == null) {
            return false;
        }
        // Listeners run outside the lock, after the package is in place.
        List<ClassDebugInfo> added = putPackage(index, tokens);
        for (PackageEventListener listener : listeners) {
            listener.classesAreLoaded(added);
        }
        return true;
    }

    /**
     * Removes the package at index and tells the listeners; returns its classes.
     */
    public List<ClassDebugInfo> removePackage(int index) throws Exception {
        PackageRecord rec;
        // Only the removal is locked; listeners are told after the lock is released.
        synchronized (this) {
            rec = packages.remove(index & 0xFF);
        }
        // An unknown index still notifies the listeners, with an empty list.
        List<ClassDebugInfo> removed = rec == null ? new ArrayList<ClassDebugInfo>() : Arrays.asList(rec.classes);
        for (PackageEventListener listener : listeners) {
            listener.classesAreUnloaded(removed);
        }
        return removed;
    }

    public synchronized void markPackageExistsInVM(int index, boolean exists) {
        PackageRecord rec = record(index);
        if (rec != null) {
            rec.existsInVM = exists;
        }
    }

    /**
     * True when the package at index is on the card. An index not known yet gets a package entry
     * (empty, or of tokens) and gives false.
     */
    public synchronized boolean doesPackageExist(String context, int index, ClassFileTokens tokens) {
        PackageRecord rec = record(index);
        if (rec == null) {
            Log.LOG(3, context + ": package " + (index & 0xFF) + " is not known");
            // Registers the index so the next lookup finds it.
            addIDEClassPathPackage(index, tokens);
            return false;
        }
        return rec.existsInVM;
    }

    /**
     * Every class and array type of the packages on the card, in package order.
     */
    public synchronized List<ClassDebugInfo> getClasses() {
        // A class reached through more than one package is listed once, at its first place.
        LinkedHashSet<ClassDebugInfo> retVal = new LinkedHashSet<ClassDebugInfo>();
        for (PackageRecord rec : packages.values()) {
            // Packages only read from the debug-info file are left out until the card's list marks
            // them present.
            if (rec.existsInVM) {
                retVal.addAll(Arrays.asList(rec.classes));
            }
        }
        return new ArrayList<ClassDebugInfo>(retVal);
    }

    public ClassDebugInfo getClassByID(int id) {
        // Scans a fresh copy of all visible classes and returns the first with the id.
        for (ClassDebugInfo cl : getClasses()) {
            if (cl.getClassID() == id) {
                return cl;
            }
        }
        return null;
    }

    public ClassDebugInfo getClassBySignature(String signature) {
        for (ClassDebugInfo cl : getClasses()) {
            if (cl.getClassSignature().equals(signature)) {
                return cl;
            }
        }
        return null;
    }

    /**
     * The class of package pkg that the card places at classOffset.
     */
    public synchronized ClassDebugInfo getClassByVMData(short pkg, int classOffset) {
        PackageRecord rec = record(pkg);
        if (rec != null) {
            for (ClassDebugInfo cl : rec.classes) {
                // Array types are never returned here, only classes.
                if (cl.getLocation() == classOffset && cl.getJDWPTypeTag() != ClassFileTokens.ARRAY_TYPE) {
                    return cl;
                }
            }
        }
        return null;
    }

    /**
     * The location in package pkg whose method code holds offset, its offset relative to the
     * method's code; null where no method does.
     */
    public synchronized Location getLocation(byte pkg, int offset) {
        PackageRecord rec = record(pkg);
        if (rec == null) {
            return null;
        }
        for (ClassDebugInfo cl : rec.classes) {
            for (MethodDebugInfo meth : cl.getAllMethodInfo()) {
                int code = meth.getCodeOffset();
                // The range is half-open: with code at 100 and a length of 20, offset 105 gives
                // code index 5, and offset 120 lies outside.
                if (offset >= code && offset < code + meth.getCodeAttributeLength()) {
                    return EncodingUtils.createLocation(cl, meth, offset - code);
                }
            }
        }
        return null;
    }

    /**
     * Fills the class and method of a location the debugger sent by their ids.
     */
    public void initLocation(Location location) {
        location.cl = getClassByID((int) location.classId);
        // Ids are narrowed to int; the method is null whenever the class is not found.
        location.meth = location.cl == null ? null : location.cl.getMethodInfoByIndex((int) location.methodId);
    }

    /**
     * The class that stands for the card's own system code: java.lang.Object, the root of the
     * classes of the packages without debug info.
     */
    public ClassDebugInfo getSystemClass() {
        return getClassBySignature("Ljava/lang/Object;");
    }

    /**
     * True for the classes of packages without debug info: the card's ROM.
     */
    public synchronized boolean isSystem(ClassDebugInfo cl) {
        PackageRecord rec = record(cl.getPackageID());
        // A class whose package is not known also counts as system.
        return rec == null || !rec.hasDebugInfo;
    }

    public void resolveDirectSuperClasses() {
        for (ClassDebugInfo cl : getClasses()) {
            if (cl instanceof ClassFileTokens.ClassDebugInfoImpl) {
                ((ClassFileTokens.ClassDebugInfoImpl) cl).assignSuperClass(this);
            }
        }
    }

    /**
     * Tells the card which of its packages have debug info.
     */
    public void sendDebugInfo(ClassicProxyProtocol proxy) throws Exception {
        ByteArrayOutputStream debuggable = new ByteArrayOutputStream();
        ByteArrayOutputStream notDebuggable = new ByteArrayOutputStream();
        // Indexes are collected under the lock and sent after it is released; write keeps only the
        // low byte of each index.
        synchronized (this) {
            for (PackageRecord rec : packages.values()) {
                if (rec.existsInVM) {
                    (rec.hasDebugInfo ? debuggable : notDebuggable).write(rec.index);
                }
            }
        }
        proxy.sendPackageInfo(debuggable.toByteArray(), notDebuggable.toByteArray());
    }

    /**
     * Writes the debug-info file: the packages without debug info, with their classes.
     */
    public synchronized void writeImage(OutputStream out) throws IOException {
        ArrayList<PackageRecord> rom = new ArrayList<PackageRecord>();
        for (PackageRecord rec : packages.values()) {
            // Packages with debug info, or with no classes, are left out of the file.
            if (!rec.hasDebugInfo && rec.classes.length > 0) {
                rom.add(rec);
            }
        }
        ObjectOutputStream objects = new ObjectOutputStream(out);
        // The classes are serialized with the records, so they must be Serializable.
        objects.writeObject(rom);
        objects.flush();
    }

    /**
     * Reads a debug-info file written by writeImage; its packages stand at their indexes until
     * the card's package list says otherwise.
     */
    @SuppressWarnings("unchecked")
    public synchronized void readImage(InputStream in) throws IOException, ClassNotFoundException {
        for (PackageRecord rec : (List<PackageRecord>) new ObjectInputStream(in).readObject()) {
            // Read packages stay hidden until the card's package list marks them present; a record
            // at the same index is replaced.
            rec.existsInVM = false;
            packages.put(rec.index, rec);
        }
    }
}
