/*
 * Exercises VMClassPool on two packages that TestCaps writes into a temporary folder before each
 * test: an application CAP holding a class and its array type, and a java/lang export file holding
 * two classes. Tests register a package at an index and then check class ids, the mapping from a
 * package index and code offset to a class, method and method-relative offset, lookup by a class's
 * VM offset, listener events on load and unload, and an image written by one pool and read back by
 * another. JUnit builds a new instance for each test, so each test starts with an empty pool.
 */
package com.sun.javacard.debugproxy.classparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.oracle.javacard.jcdebugproxy.ClassFileTokens;
import com.oracle.javacard.jcdebugproxy.IDEClassPath;
import com.oracle.javacard.jcdebugproxy.TestCaps;
import com.oracle.javacard.jcdebugproxy.events.PackageEventListener;
import com.sun.javacard.debugproxy.types.Location;

public class VMClassPoolTest {

    /**
     * AID under which the java/lang export file is written and then looked up.
     */
    static final String LANG = "A0000000620001";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final TestCaps.Pkg pkg = TestCaps.app();
    private ClassFileTokens app, lang;
    private final VMClassPool pool = new VMClassPool();

    @Before
    public void load() throws Exception {
        IDEClassPath path = new IDEClassPath();
        path.setPath(TestCaps.compactCap(tmp.getRoot(), "app.cap", pkg, null, true).getPath());
        // tokens 3 and 5, not the class order
        path.setPath(TestCaps.exportFile(new File(tmp.getRoot(), "lang.exp"), "java/lang", LANG,
                new String[]{"3", "1", "java/lang/Object"},
                new String[]{"5", "1", "java/lang/Throwable", "java/lang/Object"}).getPath());
        // Both packages are fetched by AID from the one class path that both setPath calls fed.
        app = path.getByAID(TestCaps.APP_AID);
        lang = path.getByAID(LANG);
    }

    private static List<String> names(List<ClassDebugInfo> classes) {
        List<String> r = new ArrayList<String>();
        for (ClassDebugInfo cl : classes) {
            r.add(cl.getClassName());
        }
        return r;
    }

    @Test
    public void classIdsAndCodeLocationsOfAPackage() {
        pool.addIDEClassPathPackage(2, app);
        ClassDebugInfo main = app.getClasses()[0], array = app.getClasses()[1];
        // The expected ids put the package index (2) in the top byte, set 0x8000 for the plain
        // class but not for its array type, and end in the class's 1-based position: main is
        // 0x02_8001 and the array is 0x02_0002.
        assertEquals(0x028001, main.getClassID());
        assertSame(main, pool.getClassByID(0x028001));
        assertEquals(0x020002, array.getClassID());
        assertSame(array, pool.getClassByID(0x020002));
        assertEquals("[Lcom/example/app/Main;", array.getClassSignature());

        // Methods are picked by their position in main's method list, and codeOffset is given the
        // same positions.
        MethodDebugInfo process = main.getAllMethodInfo().get(1), helper = main.getAllMethodInfo().get(2);
        int code = TestCaps.codeOffset(pkg, 1);
        // Offset code + 4 lies four bytes into process's code, so the location holds main, process
        // and a method-relative offset of 4; code itself gives offset 0.
        Location at = pool.getLocation((byte) 2, code + 4);
        assertSame(main, at.cl);
        assertSame(process, at.meth);
        assertEquals(4, at.offset);
        assertEquals(0, pool.getLocation((byte) 2, code).offset);
        assertNull(pool.getLocation((byte) 2, code + 16)); // helper's header
        // Byte 7 after helper's code start still maps to helper, and byte 8 maps to no method.
        assertSame(helper, pool.getLocation((byte) 2, TestCaps.codeOffset(pkg, 2) + 7).meth);
        assertNull(pool.getLocation((byte) 2, TestCaps.codeOffset(pkg, 2) + 8));
        // Package index 7 was never registered, so any offset in it gives null.
        assertNull(pool.getLocation((byte) 7, code));

        Location sent = new Location();
        sent.classId = main.getClassID();
        sent.methodId = helper.getID();
        // initLocation fills cl and meth from the classId and methodId already set on the
        // location.
        pool.initLocation(sent);
        assertSame(main, sent.cl);
        assertSame(helper, sent.meth);
        // A class id in unregistered package 7 makes initLocation reset cl and meth to null rather
        // than keep the values set above.
        sent.classId = 0x078001;
        pool.initLocation(sent);
        assertNull(sent.cl);
        assertNull(sent.meth);
    }

    @Test
    public void jniSignatures() {
        // Dotted class names become L...; with slashes, each trailing [] adds a leading [, byte
        // and short become B and S, and null stays null.
        assertEquals("Ljava/lang/Object;", VMClassPool.getJNISignature("java.lang.Object"));
        assertEquals("[B", VMClassPool.getJNISignature("byte[]"));
        assertEquals("[[S", VMClassPool.getJNISignature("short[][]"));
        assertEquals("[La/B;", VMClassPool.getJNISignature("a.B[]"));
        assertNull(VMClassPool.getJNISignature(null));
    }

    @Test
    public void classByVMDataMatchesTokenAndSkipsArrays() {
        pool.addIDEClassPathPackage(1, lang);
        // Places Object at VM offset 0x20 and Throwable at 0x40 in package 1; getClassByVMData
        // matches on the package index and that offset.
        lang.updateClassLocation(3, 0x20);
        lang.updateClassLocation(5, 0x40);
        assertEquals("java.lang.Object", pool.getClassByVMData((short) 1, 0x20).getClassName());
        assertEquals("java.lang.Throwable", pool.getClassByVMData((short) 1, 0x40).getClassName());
        assertNull(pool.getClassByVMData((short) 1, 0)); // the array types sit at 0
        assertNull(pool.getClassByVMData((short) 4, 0x40));
    }

    @Test
    public void loadedAndRemovedPackagesAreTold() throws Exception {
        final List<String> heard = new ArrayList<String>();
        pool.addPackageEventListener(new PackageEventListener() {
            public void classesAreLoaded(List<ClassDebugInfo> classes) {
                heard.add("loaded " + names(classes));
            }

            public void classesAreUnloaded(List<ClassDebugInfo> classes) {
                heard.add("unloaded " + names(classes));
            }
        });
        // A null token set is refused with false and, as the final assertion shows, fires no
        // event.
        assertFalse(pool.addLoadedPackage(3, null));
        assertTrue(pool.addLoadedPackage(3, app));
        assertEquals(Arrays.asList(app.getClasses()), pool.getClasses());
        assertEquals(Arrays.asList(app.getClasses()), pool.removePackage(3));
        assertTrue(pool.getClasses().isEmpty());
        // Removing an index that holds nothing returns an empty list but still notifies listeners,
        // which produces the third entry, "unloaded []".
        assertTrue(pool.removePackage(3).isEmpty());
        String names = "[com.example.app.Main, com.example.app.Main[]]";
        assertEquals(Arrays.asList("loaded " + names, "unloaded " + names, "unloaded []"), heard);
    }

    @Test
    public void imageKeepsPackagesWithoutDebugInfo() throws Exception {
        pool.addIDEClassPathPackage(1, lang);
        pool.addIDEClassPathPackage(2, app);
        // Index 3 is registered with no tokens at all.
        pool.addIDEClassPathPackage(3, null);
        assertTrue(pool.isSystem(lang.getClasses()[0]));
        assertFalse(pool.isSystem(app.getClasses()[0]));
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        pool.writeImage(image);

        VMClassPool read = new VMClassPool();
        read.readImage(new ByteArrayInputStream(image.toByteArray()));
        // Reading the image registers no classes by itself; classes appear only once indexes are
        // added.
        assertTrue(read.getClasses().isEmpty());
        read.addIDEClassPathPackage(1, null);
        read.addIDEClassPathPackage(2, null);
        // Only java.lang's classes come back, from the image for index 1; index 2, which held app
        // when the image was written, adds none.
        assertEquals(Arrays.asList("java.lang.Object", "java.lang.Throwable", "java.lang.Object[]", "java.lang.Throwable[]"),
                names(read.getClasses()));
        assertTrue(read.isSystem(read.getClasses().get(0)));
        // The restored Throwable keeps the id rule: package 1, flag 0x8000 and second class, so
        // 0x01_8002.
        assertEquals("java.lang.Throwable", read.getClassByID(0x018002).getClassName());
    }
}
