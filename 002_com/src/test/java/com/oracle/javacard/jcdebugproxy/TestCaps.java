/*
 * Builds small CAP archives, compact or extended, and export files for tests from a model of
 * packages, classes and methods whose code is all zero bytes. methods() lays out the Method
 * component and stores each method's location in the model. classes() then reads those locations
 * for the Debug component, so the method layout must be built before the debug data. A shared
 * Strings table gives the debug data its string indexes, component() frames each part and zip()
 * packs them, while exportFile() builds its own constant pool.
 */
package com.oracle.javacard.jcdebugproxy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes small CAP and export files for tests. A package has classes, a class has methods; each
 * source line of a method is 4 bytes of code, so line i of a method starts at code index 4 * i.
 * The offset a card reports for a line is codeOffset(method) + 4 * i.
 */
public class TestCaps {

    public static final String APP_AID = "A0000000620301AA";
    /**
     * The applet AID is APP_AID with one more byte appended.
     */
    public static final String APPLET_AID = "A0000000620301AA01";

    public static class Method {
        final String name, descriptor;
        /**
         * args is shifted into the high four bits of a header byte, so only values 0 to 15 keep
         * their value.
         */
        final int access, args;
        /**
         * Source line numbers, one per 4-byte line of code; the array length also sets the code
         * size.
         */
        final int[] lines;
        /**
         * Offset of the method's 2-byte header in the Method component content, overwritten by
         * every methods() call that includes this method.
         */
        int location;

        public Method(String name, String descriptor, int access, int args, int... lines) {
            this.name = name;
            this.descriptor = descriptor;
            this.access = access;
            this.args = args;
            this.lines = lines;
        }
    }

    public static class Cls {
        final String name, superclass;
        final Method[] methods;

        public Cls(String name, String superclass, Method... methods) {
            this.name = name;
            this.superclass = superclass;
            this.methods = methods;
        }
    }

    public static class Pkg {
        final String name, aid;
        final Cls[] classes;

        public Pkg(String name, String aid, Cls... classes) {
            this.name = name;
            this.aid = aid;
            this.classes = classes;
        }
    }

    /** package com/example/app: class Main extends Applet with <init> (lines 10-11), process (20-23), helper (30-31) */
    public static Pkg app() {
        return new Pkg("com/example/app", APP_AID, new Cls("com/example/app/Main", "javacard/framework/Applet",
                new Method("<init>", "()V", 4, 1, 10, 11),
                new Method("process", "(Ljavacard/framework/APDU;)V", 1, 2, 20, 21, 22, 23),
                new Method("helper", "()V", 2, 1, 30, 31)));
    }

    /** The offset in the Method component where the code of method m of the package's first class starts. */
    public static int codeOffset(Pkg pkg, int m) {
        // Called only to set location on the package's methods with the compact layout; the bytes
        // are discarded. For app(), the body starts with one byte, so <init> sits at 1 with code
        // at 3, process at 1+2+8=11 with code at 13, and helper at 11+2+16=29 with code at 31.
        methods(new Pkg[]{pkg}, false);
        return pkg.classes[0].methods[m].location + 2;
    }

    /**
     * Lays out the compact form with one leading zero byte, then for each method, in package,
     * class and method order, a 2-byte header followed by 4 zero bytes per line.
     */
    private static byte[] methods(Pkg[] pkgs, boolean extended) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (!extended) {
            body.write(0); // no exception handlers
        }
        for (Pkg pkg : pkgs) {
            for (Cls cl : pkg.classes) {
                for (Method m : cl.methods) {
                    // In the extended form the body follows a 5-byte prefix written by
                    // extendedCap, so the stored location counts from the start of the component
                    // content.
                    m.location = body.size() + (extended ? 5 : 0);
                    body.write(2);
                    body.write(m.args << 4 | 4);
                    body.write(new byte[4 * m.lines.length], 0, 4 * m.lines.length);
                }
            }
        }
        return body.toByteArray();
    }

    private static class Strings extends LinkedHashMap<String, Integer> {
        /**
         * size() is read before the new key is inserted, so the first string gets 0, the next 1,
         * and a repeated string keeps its first index.
         */
        int of(String s) {
            return computeIfAbsent(s, k -> size());
        }

        /**
         * Strings are written in insertion order, so each position matches its of() index; any
         * of() call made after this is missing from the table.
         */
        byte[] table() throws IOException {
            Data d = new Data();
            d.writeShort(size());
            for (String s : keySet()) {
                d.writeUTF(s);
            }
            return d.bytes();
        }
    }

    /**
     * Multi-byte values come out big-endian, and bytes() returns everything written so far.
     */
    private static class Data extends DataOutputStream {
        Data() {
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    /**
     * Reads each method's location, so methods() must already have run over these packages.
     */
    private static void classes(Data d, Pkg pkg, Strings s, boolean extended) throws IOException {
        for (Cls cl : pkg.classes) {
            d.writeShort(s.of(cl.name));
            d.writeShort(1);
            d.writeShort(0);
            d.writeShort(s.of(cl.superclass));
            // The source file is the last path segment plus ".java", e.g. com/example/app/Main
            // gives Main.java.
            d.writeShort(s.of(cl.name.substring(cl.name.lastIndexOf('/') + 1) + ".java"));
            d.writeByte(0);
            d.writeShort(0);
            d.writeShort(cl.methods.length);
            for (Method m : cl.methods) {
                d.writeShort(s.of(m.name));
                d.writeShort(s.of(m.descriptor));
                d.writeShort(m.access);
                // Extended entries get an extra zero byte and the body-relative offset, taking
                // back the 5 added in methods().
                if (extended) {
                    d.writeByte(0);
                    d.writeShort(m.location - 5);
                } else {
                    d.writeShort(m.location);
                }
                d.writeByte(2);
                // Code size is 4 bytes per line, matching the zero bytes methods() writes.
                d.writeShort(4 * m.lines.length);
                d.writeShort(0);
                d.writeShort(m.lines.length);
                for (int i = 0; i < m.lines.length; i++) {
                    d.writeShort(4 * i);
                    d.writeShort(4 * i + 3);
                    d.writeShort(m.lines[i]);
                }
            }
        }
    }

    /**
     * The length field is 2 bytes, or 4 bytes when u4Size is set as it is for extended components.
     */
    private static byte[] component(int tag, byte[] content, boolean u4Size) throws IOException {
        Data d = new Data();
        d.writeByte(tag);
        if (u4Size) {
            d.writeInt(content.length);
        } else {
            d.writeShort(content.length);
        }
        d.write(content);
        return d.bytes();
    }

    private static byte[] header(String aid, boolean extended, List<String> bundle) throws IOException {
        Data d = new Data();
        d.writeInt(0xDECAFFED);
        d.write(new byte[]{2, 2, (byte) (extended ? 8 : 4), 0, 1});
        byte[] a = hex(aid);
        d.writeByte(a.length);
        d.write(a);
        // Each further package of a bundle follows as a 2-byte value, its AID length and its AID.
        d.writeByte(bundle.size());
        for (String other : bundle) {
            d.writeShort(0x0100);
            d.writeByte(hex(other).length);
            d.write(hex(other));
        }
        return component(1, d.bytes(), false);
    }

    /** A compact CAP (Method.cap, Debug.cap unless withoutDebug, Applet.cap when appletAid is given). */
    public static File compactCap(File dir, String fileName, Pkg pkg, String appletAid, boolean withDebug) throws IOException {
        // The map keeps insertion order, which is the order zip() writes the entries.
        LinkedHashMap<String, byte[]> comps = new LinkedHashMap<String, byte[]>();
        comps.put("Header.cap", header(pkg.aid, false, new ArrayList<String>()));
        // Built before the debug data because its methods() call sets the locations the Debug
        // component reads.
        comps.put("Method.cap", component(7, methods(new Pkg[]{pkg}, false), false));
        if (appletAid != null) {
            byte[] a = hex(appletAid);
            Data d = new Data();
            d.writeByte(1);
            d.writeByte(a.length);
            d.write(a);
            d.writeShort(1);
            comps.put("Applet.cap", component(3, d.bytes(), false));
        }
        if (withDebug) {
            Strings s = new Strings();
            Data d = new Data();
            // Strings collect into s while d is written; the table is taken last, so it holds all
            // of them, yet it goes first in the content.
            d.writeShort(s.of(pkg.name.replace('/', '.')));
            d.writeShort(pkg.classes.length);
            classes(d, pkg, s, false);
            comps.put("Debug.cap", component(12, concat(s.table(), d.bytes()), false));
        }
        return zip(new File(dir, fileName), comps);
    }

    /** An extended CAP bundle (Method.capx, Debug.capx) of several packages, the first one's AID in front. */
    public static File extendedCap(File dir, String fileName, Pkg... pkgs) throws IOException {
        // One layout spans all packages, so a method's location counts across every earlier
        // package; an empty pkgs fails later at pkgs[0].
        byte[] body = methods(pkgs, true);
        Data method = new Data();
        method.writeByte(1);
        method.writeInt(5);
        method.write(body);
        Strings s = new Strings();
        Data d = new Data();
        // One Strings table serves all packages, so a name used in two packages is stored once.
        d.writeByte(pkgs.length);
        for (Pkg pkg : pkgs) {
            d.writeShort(s.of(pkg.name.replace('/', '.')));
            d.writeShort(pkg.classes.length);
            classes(d, pkg, s, true);
        }
        ArrayList<String> bundle = new ArrayList<String>();
        // Every package but the first becomes a bundle entry; the first one's AID is the header's
        // own.
        for (int i = 1; i < pkgs.length; i++) {
            bundle.add(pkgs[i].aid);
        }
        LinkedHashMap<String, byte[]> comps = new LinkedHashMap<String, byte[]>();
        comps.put("Header.cap", header(pkgs[0].aid, true, bundle));
        comps.put("Method.capx", component(7, method.bytes(), true));
        comps.put("Debug.capx", component(12, concat(s.table(), d.bytes()), true));
        return zip(new File(dir, fileName), comps);
    }

    /**
     * An export file (format 2.1). Each class is {token, access, name, superclasses..., "|", interfaces...,
     * "|", field "name:descriptor"..., "|", method "token:name:descriptor"...}.
     */
    public static File exportFile(File file, String pkgName, String aid, String[]... classes) throws IOException {
        // pool holds encoded entries in index order; index maps a key, a kind prefix plus text, to
        // its pool index, so equal constants are stored once.
        ArrayList<byte[]> pool = new ArrayList<byte[]>();
        LinkedHashMap<String, Integer> index = new LinkedHashMap<String, Integer>();
        Data out = new Data();
        // The utf8 argument runs first, so the package name takes pool index 0 and the package
        // constant index 1.
        int thisPackage = constant(pool, index, "p", packageConstant(utf8(pool, index, pkgName), hex(aid)));
        // Class data goes to its own buffer because the pool must be complete and written before
        // the classes.
        Data cls = new Data();
        for (String[] c : classes) {
            int part = 0;
            List<List<String>> parts = new ArrayList<List<String>>();
            parts.add(new ArrayList<String>());
            // Entries from index 3 on are split at each "|"; e.g.
            // {"1","1","java/lang/Exception","java/lang/Object"} gives superclass java/lang/Object
            // and nothing else.
            for (int i = 3; i < c.length; i++) {
                if (c[i].equals("|")) {
                    parts.add(new ArrayList<String>());
                } else {
                    parts.get(parts.size() - 1).add(c[i]);
                }
            }
            // Missing trailing parts become empty lists, so all four counts below are written.
            while (parts.size() < 4) {
                parts.add(new ArrayList<String>());
            }
            cls.writeByte(Integer.parseInt(c[0]));
            cls.writeShort(Integer.parseInt(c[1]));
            cls.writeShort(classref(pool, index, c[2]));
            cls.writeShort(parts.get(0).size());
            for (String sup : parts.get(0)) {
                cls.writeShort(classref(pool, index, sup));
            }
            cls.writeByte(parts.get(1).size());
            for (String itf : parts.get(1)) {
                cls.writeShort(classref(pool, index, itf));
            }
            cls.writeShort(parts.get(2).size());
            for (String f : parts.get(2)) {
                String[] nd = f.split(":");
                // Field tokens count up from 0 within each class, since part is reset for each
                // class.
                cls.writeByte(part++);
                cls.writeShort(1);
                cls.writeShort(utf8(pool, index, nd[0]));
                cls.writeShort(utf8(pool, index, nd[1]));
                cls.writeShort(1);
                cls.writeShort(utf8(pool, index, "ConstantValue"));
                cls.writeInt(2);
                cls.writeShort(0);
            }
            cls.writeShort(parts.get(3).size());
            for (String m : parts.get(3)) {
                String[] tnd = m.split(":");
                cls.writeByte(Integer.parseInt(tnd[0]));
                cls.writeShort(1);
                cls.writeShort(utf8(pool, index, tnd[1]));
                cls.writeShort(utf8(pool, index, tnd[2]));
            }
        }
        out.writeInt(0x00FACADE);
        out.writeByte(1);
        out.writeByte(2);
        out.writeShort(pool.size());
        for (byte[] entry : pool) {
            out.write(entry);
        }
        out.writeShort(thisPackage);
        out.writeByte(classes.length);
        out.write(cls.bytes());
        // Creates the directories above the file, such as exp/java/lang/javacard.
        file.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(out.bytes());
        }
        return file;
    }

    /**
     * Its first byte, 13, marks the entry kind, as 1 does for utf8 and 7 for classref.
     */
    private static byte[] packageConstant(int name, byte[] aid) throws IOException {
        Data d = new Data();
        d.writeByte(13);
        d.writeByte(0);
        d.writeShort(name);
        d.writeByte(0);
        d.writeByte(1);
        d.writeByte(aid.length);
        d.write(aid);
        return d.bytes();
    }

    /**
     * The caller builds data even when key is present; it is added only on first use, otherwise
     * the existing index is returned.
     */
    private static int constant(List<byte[]> pool, LinkedHashMap<String, Integer> index, String key, byte[] data) {
        return index.computeIfAbsent(key, k -> {
            pool.add(data);
            return pool.size() - 1;
        });
    }

    private static int utf8(List<byte[]> pool, LinkedHashMap<String, Integer> index, String s) throws IOException {
        Data d = new Data();
        d.writeByte(1);
        d.writeUTF(s);
        return constant(pool, index, "u" + s, d.bytes());
    }

    /**
     * The UTF-8 name is added first, and its index goes into the class entry as two bytes.
     */
    private static int classref(List<byte[]> pool, LinkedHashMap<String, Integer> index, String s) throws IOException {
        int name = utf8(pool, index, s);
        return constant(pool, index, "c" + s, new byte[]{7, (byte) (name >> 8), (byte) name});
    }

    private static File zip(File file, LinkedHashMap<String, byte[]> comps) throws IOException {
        // Entries go under the file name without a trailing ".cap", e.g. app.cap gives
        // app/javacard/Header.cap.
        String base = file.getName().replaceAll("\\.cap$", "");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : comps.keySet()) {
                z.putNextEntry(new ZipEntry(base + "/javacard/" + name));
                z.write(comps.get(name));
                z.closeEntry();
            }
        }
        return file;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /**
     * Two hex digits make one byte; an odd final character is dropped, and non-hex text throws
     * NumberFormatException.
     */
    public static byte[] hex(String hex) {
        byte[] r = new byte[hex.length() / 2];
        for (int i = 0; i < r.length; i++) {
            r[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return r;
    }
}
