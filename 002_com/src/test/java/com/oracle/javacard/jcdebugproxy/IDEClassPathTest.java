/*
 * Builds CAP files with TestCaps (compact with one package, extended with several, with or without
 * a debug component or applet) and loads them through IDEClassPath.setPath, then checks the
 * ClassFileTokens found under each package AID. The cases cover class, method and line data and
 * code offsets, recursive search of folders, entries added up across setPath calls with either
 * separator, and a CAP without a debug component being skipped with a warning.
 */
package com.oracle.javacard.jcdebugproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.MethodDebugInfo;

public class IDEClassPathTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One class with one method, util; the last three numbers become its line numbers, which the
     * extended-CAP test expects 4 bytes of code apart.
     */
    private static TestCaps.Pkg pkg(String name, String aid) {
        return new TestCaps.Pkg(name, aid, new TestCaps.Cls(name + "/Util", "java/lang/Object",
                new TestCaps.Method("util", "()V", 9, 1, 40, 41, 42)));
    }

    @Test
    public void compactCapGivesPackageClassesMethodsAndLines() throws Exception {
        TestCaps.Pkg app = TestCaps.app();
        File cap = TestCaps.compactCap(tmp.getRoot(), "app.cap", app, TestCaps.APPLET_AID, true);
        IDEClassPath path = new IDEClassPath();
        path.setPath(cap.getPath());

        ClassFileTokens tokens = path.getByAID(TestCaps.APP_AID);
        assertEquals("com.example.app", tokens.getPackageName());
        ClassDebugInfo main = tokens.getClasses()[0];
        assertEquals("com.example.app.Main", main.getClassName());
        assertEquals("javacard.framework.Applet", main.getSuperClass());
        List<MethodDebugInfo> methods = main.getAllMethodInfo();
        assertEquals(3, methods.size());
        MethodDebugInfo process = methods.get(1);
        assertEquals("process", process.getName());
        assertEquals("(Ljavacard/framework/APDU;)V", process.getSignatureRaw());
        assertArrayEquals(new int[][]{{20, 0}, {21, 4}, {22, 8}, {23, 12}}, process.getBreakableLineNumbers());
        for (int m = 0; m < 3; m++) {
            assertEquals(TestCaps.codeOffset(app, m), methods.get(m).getCodeOffset());
        }
        // 2, though the signature declares one parameter.
        assertEquals(2, process.getArgCount());
    }

    @Test
    public void foldersAreSearchedRecursivelyAndEntriesAddUp() throws Exception {
        File nested = tmp.newFolder("a", "b", "c");
        TestCaps.compactCap(nested, "deep.cap", TestCaps.app(), null, true);
        File one = TestCaps.compactCap(tmp.newFolder("x"), "one.cap", pkg("p/one", "A00000006201"), null, true);
        File two = TestCaps.compactCap(tmp.newFolder("y"), "two.cap", pkg("p/two", "A00000006202"), null, true);
        File three = TestCaps.compactCap(tmp.newFolder("z"), "three.cap", pkg("p/three", "A00000006203"), null, true);

        IDEClassPath path = new IDEClassPath();
        // The first call finds deep.cap three folders below "a".
        path.setPath(new File(tmp.getRoot(), "a").getPath());
        // The second call mixes ';' with the platform's File.pathSeparator, and the package from
        // the first call is still there afterwards, so the total is 4.
        path.setPath(one.getPath() + ";" + two.getPath() + File.pathSeparator + three.getPath());

        assertEquals("com.example.app", path.getByAID(TestCaps.APP_AID).getPackageName());
        assertEquals("p.one", path.getByAID("A00000006201").getPackageName());
        assertEquals("p.two", path.getByAID("A00000006202").getPackageName());
        assertEquals("p.three", path.getByAID("A00000006203").getPackageName());
        assertEquals(4, path.getPackages().size());
    }

    /**
     * One extended CAP holds both packages, and the same ClassFileTokens is returned for either
     * AID; the library's Util follows the app's Main as class 1.
     */
    @Test
    public void extendedCapIsFoundUnderEveryPackageAID() throws Exception {
        TestCaps.Pkg lib = pkg("com/example/lib", "A0000000620302BB");
        File cap = TestCaps.extendedCap(tmp.getRoot(), "bundle.cap", TestCaps.app(), lib);
        IDEClassPath path = new IDEClassPath();
        path.setPath(cap.getPath());

        ClassFileTokens tokens = path.getByAID(TestCaps.APP_AID);
        assertSame(tokens, path.getByAID("A0000000620302BB"));
        ClassDebugInfo util = tokens.getClasses()[1];
        assertEquals("com.example.lib.Util", util.getClassName());
        MethodDebugInfo m = util.getAllMethodInfo().get(0);
        assertArrayEquals(new int[][]{{40, 0}, {41, 4}, {42, 8}}, m.getBreakableLineNumbers());
        // the location is the block offset plus the offset within the block
        assertEquals(lib.classes[0].methods[0].location + 2, m.getCodeOffset());
        assertEquals(12, m.getCodeAttributeLength());
    }

    @Test
    public void capWithoutDebugComponentIsSkippedWithWarning() throws Exception {
        // Only noDebug (final flag false) lacks the debug component; noApplet passes null for the
        // applet AID, and both app and later have one.
        File noDebug = TestCaps.compactCap(tmp.getRoot(), "nodebug.cap", pkg("p/nd", "A00000006209"), "A0000000620901", false);
        File noApplet = TestCaps.compactCap(tmp.getRoot(), "noapplet.cap", pkg("p/na", "A00000006208"), null, true);
        File app = TestCaps.compactCap(tmp.getRoot(), "app.cap", TestCaps.app(), TestCaps.APPLET_AID, true);
        File later = TestCaps.compactCap(tmp.getRoot(), "later.cap", pkg("p/l", "A00000006207"), "A0000000620701", true);

        IDEClassPath path = new IDEClassPath();
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Level 3 lets the warning through, and System.out is swapped so the warning is captured,
        // then restored in the finally even if setPath throws.
        Log.setLogLevel(3);
        System.setOut(new PrintStream(out, true));
        try {
            path.setPath(noDebug + ";" + noApplet + ";" + app + ";" + later);
        } finally {
            System.setOut(old);
        }
        // noDebug is skipped with the warning, leaving 3 packages; app comes before later in the
        // path, so its applet AID is the one reported.
        assertTrue(out.toString(), out.toString().contains("SCD Warning"));
        assertNull(path.getByAID("A00000006209"));
        assertEquals(3, path.getPackages().size());
        // the first CAP that has an Applet component and is loaded
        assertEquals(TestCaps.APPLET_AID, path.getTrustletInstallAID());
    }
}
