/*
 * Writes java/lang and javacard/framework export files with TestCaps.exportFile into a temporary
 * folder before each test, loads them with IDEClassPath.setPath, and checks the ClassFileTokens it
 * gives per package AID. The cases cover class and method tokens, JDWP type tags, fields and
 * methods, how VMClassPool.resolveDirectSuperClasses picks the direct superclass out of the
 * ancestors an export file lists, and the IOException raised for a file without the export magic.
 */
package com.oracle.javacard.jcdebugproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.FieldDebugInfo;
import com.sun.javacard.debugproxy.classparser.MethodDebugInfo;
import com.sun.javacard.debugproxy.classparser.VMClassPool;

public class ExportFileTest {

    static final String LANG = "A0000000620001", FW = "A0000000620101";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit makes a new instance per test, so each test gets a fresh path.
     */
    private IDEClassPath path = new IDEClassPath();

    /** java.lang and javacard.framework export files in nested folders; tokens differ from the class order. */
    static void writeApi(File root) throws IOException {
        // Each row is token, flags, class name, then ancestor names, interfaces, fields and
        // methods, with "|" separating the groups; ancestor lists hold every superclass, not only
        // the direct one, and CardException's are out of order. java/lang's tokens 0, 7, 3 differ
        // from the positions 0, 1, 2.
        TestCaps.exportFile(new File(root, "java/lang/javacard/lang.exp"), "java/lang", LANG,
                new String[]{"0", "1", "java/lang/Object", "|", "|", "|", "0:<init>:()V", "1:equals:(Ljava/lang/Object;)Z"},
                new String[]{"7", "1", "java/lang/Throwable", "java/lang/Object"},
                new String[]{"3", "1", "java/lang/Exception", "java/lang/Throwable", "java/lang/Object"});
        TestCaps.exportFile(new File(root, "javacard/framework/javacard/framework.exp"), "javacard/framework", FW,
                new String[]{"2", "1", "javacard/framework/CardException", "java/lang/Object", "java/lang/Exception", "java/lang/Throwable"},
                new String[]{"5", "1537", "javacard/framework/PIN", "|", "|", "|", "0:check:([BSB)Z"},
                new String[]{"4", "1", "javacard/framework/OwnerPIN", "java/lang/Object", "|", "javacard/framework/PIN",
                        "|", "tries:B", "pin:[B", "|", "0:<init>:(BB)V", "1:check:([BSB)Z"});
    }

    @Before
    public void load() throws IOException {
        writeApi(tmp.getRoot());
        path.setPath(tmp.getRoot().getPath());
    }

    /**
     * i is the class's position in the export file, not its token.
     */
    private ClassFileTokens.ClassDebugInfoImpl cl(String aid, int i) {
        return (ClassFileTokens.ClassDebugInfoImpl) path.getByAID(aid).getClasses()[i];
    }

    @Test
    public void folderOfExportFilesGivesPackagesWithoutDebugInfo() {
        // Token 3 is read back from position 2 and token 7 from position 1, showing classes keep
        // file order while tokens come from the data.
        ClassFileTokens lang = path.getByAID(LANG);
        assertFalse(lang.hasDebugInfo());
        assertEquals("java.lang", lang.getPackageName());
        assertEquals("javacard.framework", path.getByAID(FW).getPackageName());
        assertEquals("java.lang.Exception", cl(LANG, 2).getClassName());
        assertEquals(3, cl(LANG, 2).token);
        assertEquals(7, cl(LANG, 1).token);

        // PIN (flags 1537) and OwnerPIN (flags 1) differ only in the flags column, which decides
        // the JDWP type tag; owner's field 1 and method 1 are the second entries of their groups.
        ClassFileTokens.ClassDebugInfoImpl pin = cl(FW, 1), owner = cl(FW, 2);
        assertEquals(2, pin.getJDWPTypeTag());
        assertEquals(1, owner.getJDWPTypeTag());
        assertEquals(Arrays.asList("javacard.framework.PIN"), owner.getAllInterfaces());
        FieldDebugInfo pinField = owner.getFieldInfoByIndex(1);
        assertEquals("pin", pinField.getName());
        assertEquals("[B", pinField.getType());
        assertEquals(1, pinField.getAccessFlags());
        MethodDebugInfo check = owner.getMethodInfoByIndex(1);
        assertEquals("check", check.getName());
        assertEquals("([BSB)Z", check.getSignatureRaw());
        assertEquals(1, check.getAccessFlags());
        assertEquals(1, ((ClassFileTokens.MethodDebugInfoImpl) check).token);
    }

    /**
     * Both packages must be in the pool, because CardException's ancestors are all in java/lang.
     */
    @Test
    public void directSuperclassIsTheOneWhoseAncestorsAreAllTheOthers() {
        VMClassPool pool = new VMClassPool();
        pool.addIDEClassPathPackage(0, path.getByAID(LANG));
        pool.addIDEClassPathPackage(1, path.getByAID(FW));
        assertNull(cl(LANG, 2).getSuperClass());
        // Among the listed ancestors, the direct one is the ancestor whose own ancestors are all
        // the others: for Exception ({Throwable, Object}) Throwable covers Object; for
        // CardException ({Object, Exception, Throwable}) Exception covers the other two.
        pool.resolveDirectSuperClasses();
        assertNull(cl(LANG, 0).getSuperClass());
        assertEquals("java.lang.Object", cl(LANG, 1).getSuperClass());
        assertEquals("java.lang.Throwable", cl(LANG, 2).getSuperClass());
        // listed out of order and in another package
        assertEquals("java.lang.Exception", cl(FW, 0).getSuperClass());
        assertEquals("java.lang.Object", cl(FW, 2).getSuperClass());
    }

    @Test
    public void fileWithoutExportMagicIsRejected() throws IOException {
        // The file's first bytes are not the export magic, and setPath must reject it with an
        // IOException naming the file.
        File bad = new File(tmp.newFolder("bad"), "bad.exp");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write(new byte[]{(byte) 0xDE, (byte) 0xCA, (byte) 0xFF, (byte) 0xED, 0, 0});
        }
        try {
            new IDEClassPath().setPath(bad.getPath());
            fail();
        } catch (IOException e) {
            assertEquals(bad + " is not an export file", e.getMessage());
        }
    }
}
