package com.oracle.javacard.jcdebugproxy;

import com.oracle.jcdebugproxy.tools.util.CapFile;
import com.oracle.jcdebugproxy.tools.util.FileUtils;
import com.oracle.jcdebugproxy.tools.util.RecursiveIterator;
import com.oracle.jcdebugproxy.tools.util.Utils;
import com.sun.javacard.debugproxy.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The packages the debugger can see: CAP files with their Debug components, and API export files
 * for the packages on the card that come without debug info. Packages are kept by canonized AID.
 */
public class IDEClassPath {

    /**
     * The first four bytes of every export file.
     */
    private static final int EXPORT_FILE_MAGIC = 0x00FACADE;
    /**
     * Tags of the constant pool entries in an export file.
     */
    private static final int CONSTANT_UTF8 = 1;
    private static final int CONSTANT_INTEGER = 3;
    private static final int CONSTANT_CLASSREF = 7;
    private static final int CONSTANT_PACKAGE = 13;
    /** What separates the entries of a path: ';' or the platform path separator. */
    static final String PATH_SEPARATORS = ";|" + Pattern.quote(File.pathSeparator);

    /**
     * Keyed by canonized AID. A later load with the same AID replaces the earlier one.
     */
    private final HashMap<String, ClassFileTokens> packages = new HashMap<String, ClassFileTokens>();
    /**
     * Set by the first CAP file that has an applet. A null result leaves it for later files.
     */
    private String trustletInstallAID;

    /**
     * Loads every entry of the path, separated by ';' or the platform path separator: a .cap file,
     * or a folder searched recursively for .cap and .exp files. Entries add to what is loaded.
     */
    public void setPath(String path) throws IOException {
        // Empty entries, e.g. from ";;", are skipped.
        for (String entry : path.split(PATH_SEPARATORS)) {
            if (entry.isEmpty()) {
                continue;
            }
            File file = new File(entry);
            if (file.isDirectory()) {
                for (File found : FileUtils.find(new RecursiveIterator.ExtensionFilter(new String[]{".cap", ".exp"}), entry)) {
                    load(found);
                }
            } else {
                load(file);
            }
        }
    }

    private void load(File file) throws IOException {
        // The extension test ignores case. Every file not ending in .exp is read as a CAP file.
        if (file.getName().toLowerCase().endsWith(".exp")) {
            add(file, readExportFile(file));
        } else {
            loadCap(file);
        }
    }

    private void loadCap(File file) throws IOException {
        CapFile cap = new CapFile(file);
        try {
            ClassFileTokens tokens = new ClassFileTokens(cap);
            add(file, tokens);
            // Each package of a bundle maps to the same tokens, so getByAID finds the bundle by
            // any of its AIDs.
            if (tokens.getBundlePackageAIDs() != null) {
                for (byte[] aid : tokens.getBundlePackageAIDs()) {
                    packages.put(Utils.canonize(aid), tokens);
                }
            }
            if (trustletInstallAID == null) {
                trustletInstallAID = readFirstAppletAID(cap);
            }
        } catch (DebugComponentMissingException e) {
            Log.LOG(2, e.getMessage());
        } finally {
            // The CAP file is closed even when reading it throws.
            cap.close();
        }
    }

    private void add(File file, ClassFileTokens tokens) {
        String aid = Utils.canonize(tokens.getPackageAID());
        Log.LOG(3, "loaded " + file + ": package AID=" + aid);
        packages.put(aid, tokens);
    }

    /**
     * The first applet AID of the Applet component: tag, u2 size, u1 count, then u1 AID length and
     * the AID; null without an Applet component.
     */
    private static String readFirstAppletAID(CapFile cap) throws IOException {
        InputStream in = cap.getComponent(CapFile.COMPONENT_APPLET);
        if (in == null) {
            return null;
        }
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(in))) {
            data.skipBytes(3);
            // A count of 0 means no applets, which gives null as a missing component does.
            if (data.readUnsignedByte() == 0) {
                return null;
            }
            // The AID length is one unsigned byte. readFully throws EOFException if the component
            // ends early.
            byte[] aid = new byte[data.readUnsignedByte()];
            data.readFully(aid);
            return Utils.canonize(aid);
        }
    }

    /**
     * Reads an export file (format 2.1) into a package without debug info: its classes with their
     * tokens, all superclasses, interfaces, fields and methods.
     */
    static ClassFileTokens readExportFile(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readInt() != EXPORT_FILE_MAGIC) {
                throw new IOException(file + " is not an export file");
            }
            in.readUnsignedShort(); // minor and major version
            // Pool indices start at 0 here and index this array directly.
            Object[] pool = new Object[in.readUnsignedShort()];
            for (int i = 0; i < pool.length; i++) {
                int tag = in.readUnsignedByte();
                switch (tag) {
                    case CONSTANT_UTF8:
                        pool[i] = in.readUTF();
                        break;
                    case CONSTANT_INTEGER:
                        pool[i] = in.readInt();
                        break;
                    case CONSTANT_CLASSREF:
                        // A class reference holds the pool index of its name. className follows
                        // it.
                        pool[i] = in.readUnsignedShort();
                        break;
                    case CONSTANT_PACKAGE:
                        in.readUnsignedByte(); // flags
                        int nameIndex = in.readUnsignedShort();
                        in.readUnsignedShort(); // minor and major version
                        byte[] aid = new byte[in.readUnsignedByte()];
                        in.readFully(aid);
                        pool[i] = new Object[]{nameIndex, aid};
                        break;
                    default:
                        // Entries vary in length, so an unknown tag cannot be skipped and the file
                        // is rejected.
                        throw new IOException(file + ": unknown constant tag " + tag);
                }
            }
            // The this_package index must point at a package entry, or the cast throws
            // ClassCastException.
            Object[] thisPackage = (Object[]) pool[in.readUnsignedShort()];
            ClassFileTokens.ClassDebugInfoImpl[] classes = new ClassFileTokens.ClassDebugInfoImpl[in.readUnsignedByte()];
            for (int c = 0; c < classes.length; c++) {
                // Classes are numbered from 1 in the order they are read.
                ClassFileTokens.ClassDebugInfoImpl cl = new ClassFileTokens.ClassDebugInfoImpl(c + 1);
                cl.token = in.readUnsignedByte();
                cl.access_flags = in.readUnsignedShort();
                cl.name = className(pool, in.readUnsignedShort());
                cl.superClasses = new String[in.readUnsignedShort()];
                for (int i = 0; i < cl.superClasses.length; i++) {
                    cl.superClasses[i] = className(pool, in.readUnsignedShort());
                }
                cl.interface_count = in.readUnsignedByte();
                cl.interface_names = new String[cl.interface_count];
                for (int i = 0; i < cl.interface_count; i++) {
                    cl.interface_names[i] = className(pool, in.readUnsignedShort());
                }
                cl.field_count = in.readUnsignedShort();
                cl.fields = new ClassFileTokens.FieldDebugInfoImpl[cl.field_count];
                for (int i = 0; i < cl.field_count; i++) {
                    ClassFileTokens.FieldDebugInfoImpl field = new ClassFileTokens.FieldDebugInfoImpl();
                    field.token = in.readUnsignedByte();
                    int access = in.readUnsignedShort();
                    // Arguments are evaluated left to right, so the name index is read before the
                    // descriptor index, as in the file.
                    field.init((String) pool[in.readUnsignedShort()], (String) pool[in.readUnsignedShort()], access);
                    // Field attributes are skipped by their u4 length.
                    for (int attributes = in.readUnsignedShort(); attributes > 0; attributes--) {
                        in.readUnsignedShort(); // attribute name
                        in.skipBytes(in.readInt());
                    }
                    cl.fields[i] = field;
                }
                cl.method_count = in.readUnsignedShort();
                cl.methods = new ClassFileTokens.MethodDebugInfoImpl[cl.method_count];
                for (int i = 0; i < cl.method_count; i++) {
                    int token = in.readUnsignedByte();
                    int access = in.readUnsignedShort();
                    String name = (String) pool[in.readUnsignedShort()];
                    // The name was read on the line before, so this read is the descriptor index.
                    ClassFileTokens.MethodDebugInfoImpl method = new ClassFileTokens.MethodDebugInfoImpl(cl, i, name, (String) pool[in.readUnsignedShort()]);
                    method.access_flags = access;
                    method.token = token;
                    cl.methods[i] = method;
                }
                classes[c] = cl;
            }
            ClassFileTokens tokens = new ClassFileTokens(false, (byte[]) thisPackage[1], classes);
            // The package name is stored with '/', e.g. java/lang becomes java.lang.
            tokens.setPackageName(((String) pool[(Integer) thisPackage[0]]).replace('/', '.'));
            return tokens;
        }
    }

    private static String className(Object[] pool, int classref) {
        // Two hops: class reference, then name index, then the UTF-8 string.
        return (String) pool[(Integer) pool[classref]];
    }

    /**
     * The key is canonized upper-case hex. The result is null for an AID not loaded.
     */
    public ClassFileTokens getByAID(String aid) {
        return packages.get(aid);
    }

    /**
     * The packages loaded so far, by canonized AID.
     */
    public Map<String, ClassFileTokens> getPackages() {
        // The live map, so later loads show up in it.
        return packages;
    }

    /**
     * The AID of the applet that the first loaded CAP file installs: the packages its instance
     * loads on the card are the debugged ones.
     */
    public String getTrustletInstallAID() {
        return trustletInstallAID;
    }
}
