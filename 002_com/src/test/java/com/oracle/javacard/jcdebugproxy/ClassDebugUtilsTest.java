/*
 * Exercises ClassDebugUtils's static helpers on ClassFileTokens.ClassDebugInfoImpl and
 * MethodDebugInfoImpl objects whose public fields are set directly, with no CAP or export file
 * involved. The cases cover signature parsing, the reflective toStringAsInterface, adding a
 * toString stub to a class, and deciding whether a toString is fake, which needs a VMClassPool so
 * superclasses can be found by name.
 */
package com.oracle.javacard.jcdebugproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.sun.javacard.debugproxy.classparser.MethodDebugInfo;
import com.sun.javacard.debugproxy.classparser.VMClassPool;

public class ClassDebugUtilsTest {

    /**
     * Getters with no parameters are printed, getName is the header, and reset (void) and named
     * (has a parameter) are left out.
     */
    public interface Thing {
        String getName();

        int getSize();

        byte[] getAid();

        void reset();

        String named(String prefix);
    }

    /**
     * Sets methods and method_count together; ensureHas_toString is expected to keep both in step
     * when it appends.
     */
    private static ClassFileTokens.ClassDebugInfoImpl cls(String name, String superclass, ClassFileTokens.MethodDebugInfoImpl... methods) {
        ClassFileTokens.ClassDebugInfoImpl cl = new ClassFileTokens.ClassDebugInfoImpl(1);
        cl.name = name;
        cl.superclass_name = superclass;
        cl.methods = methods;
        cl.method_count = methods.length;
        return cl;
    }

    /**
     * A fresh toString method that belongs to no class; the access flags are the variable under
     * test.
     */
    private static ClassFileTokens.MethodDebugInfoImpl toString(int access) {
        ClassFileTokens.MethodDebugInfoImpl m = new ClassFileTokens.MethodDebugInfoImpl(null, 0, "toString", "()Ljava/lang/String;");
        m.access_flags = access;
        return m;
    }

    /**
     * ensureHas_toString appends its stub, so the last method is the one it added.
     */
    private static MethodDebugInfo last(ClassFileTokens.ClassDebugInfoImpl cl) {
        return cl.methods[cl.methods.length - 1];
    }

    @Test
    public void parseSignatureGivesJavaTypeNames() {
        // Parentheses are optional ("[[B" works alone), "()" gives an empty list, and the V in
        // "(IV)" is no parameter type, so the whole parse gives null.
        assertEquals(Arrays.asList("int", "java.lang.String[]"), ClassDebugUtils.parseSignature("(I[Ljava/lang/String;)"));
        assertEquals(Arrays.asList("byte[][]"), ClassDebugUtils.parseSignature("[[B"));
        assertEquals(Collections.emptyList(), ClassDebugUtils.parseSignature("()"));
        assertNull(ClassDebugUtils.parseSignature("(IV)"));
        // the array depth belongs to the one element it precedes
        assertEquals(Arrays.asList("byte[]", "short", "byte"), ClassDebugUtils.parseSignature("([BSB)"));
    }

    @Test
    public void toStringAsInterfacePutsTheNameFirstAndSkipsNonGetters() {
        Thing thing = new Thing() {
            public String getName() { return "n"; }
            public int getSize() { return 3; }
            public byte[] getAid() { return new byte[]{(byte) 0xA0, 1}; }
            public void reset() { }
            public String named(String prefix) { return prefix; }
        };
        // getAid comes before getSize though it is declared after it; the byte array {0xA0, 1}
        // prints as the hex digits A001 and the name is quoted after the simple interface name.
        assertEquals("(Thing \"n\"\n  getAid=A001\n  getSize=3)", ClassDebugUtils.toStringAsInterface(Thing.class, thing, "getName"));
    }

    /**
     * A static toString does not count, so one public stub is added; the second call finds that
     * stub and adds nothing, leaving 2 methods rather than 3.
     */
    @Test
    public void ensureHasToStringAddsOnePublicStub() {
        ClassFileTokens.ClassDebugInfoImpl cl = cls("p/A", "java/lang/Object", toString(Modifier.PUBLIC | Modifier.STATIC));
        ClassDebugUtils.ensureHas_toString(cl);
        ClassDebugUtils.ensureHas_toString(cl);
        assertEquals(2, cl.methods.length);
        assertEquals(2, cl.method_count);
        MethodDebugInfo stub = cl.getMethodInfoByIndex(1);
        assertEquals("toString", stub.getName());
        assertEquals("()Ljava/lang/String;", stub.getSignatureRaw());
        assertEquals(Modifier.PUBLIC, stub.getAccessFlags());

        ClassFileTokens.ClassDebugInfoImpl has = cls("p/B", "java/lang/Object", toString(Modifier.PUBLIC));
        ClassDebugUtils.ensureHas_toString(has);
        assertEquals(1, has.method_count);
    }

    /**
     * The ensureHas_toString calls must come first: they give a and b their own stubs, so both
     * then declare toString, while object and d still declare none and count as fake. Private or
     * static toString is never fake.
     */
    @Test
    public void toStringIsFakeUnlessTheClassOrASuperclassDeclaresIt() throws Exception {
        ClassFileTokens.ClassDebugInfoImpl object = cls("java/lang/Object", null);
        ClassFileTokens.ClassDebugInfoImpl a = cls("p/A", "java/lang/Object");
        ClassFileTokens.ClassDebugInfoImpl c = cls("p/C", "java/lang/Object", toString(Modifier.PUBLIC));
        ClassFileTokens.ClassDebugInfoImpl b = cls("p/B", "p/C");
        ClassFileTokens.ClassDebugInfoImpl d = cls("p/D", "java/lang/Object");
        VMClassPool pool = new VMClassPool();
        // All five classes sit in one pool package so isFake_toString can follow superclass names
        // such as p/C.
        pool.addIDEClassPathPackage(1, new ClassFileTokens(false, new byte[]{1, 2, 3, 4, 5},
                new ClassFileTokens.ClassDebugInfoImpl[]{object, a, b, c, d}));
        ClassDebugUtils.ensureHas_toString(a);
        ClassDebugUtils.ensureHas_toString(b);
        assertFalse(ClassDebugUtils.isFake_toString(b, last(b), pool));
        assertFalse(ClassDebugUtils.isFake_toString(a, toString(Modifier.PRIVATE), pool));
        assertFalse(ClassDebugUtils.isFake_toString(a, toString(Modifier.PUBLIC | Modifier.STATIC), pool));
        assertTrue(ClassDebugUtils.isFake_toString(object, toString(Modifier.PUBLIC), pool));
        assertFalse(ClassDebugUtils.isFake_toString(a, last(a), pool));
        assertTrue(ClassDebugUtils.isFake_toString(d, toString(Modifier.PUBLIC), pool));
    }
}
