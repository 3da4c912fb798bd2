/*
 * Static helpers for the debug proxy's class metadata. parseSignature turns JVM type descriptors
 * into Java type names. toStringAsInterface renders an object by reflection: it calls each public
 * no-argument, non-void method and formats the results recursively, quoting strings, passing byte
 * arrays through Utils.canonize and putting list and array elements on indented lines.
 * ensureHas_toString appends a placeholder public toString() entry to a parsed class's method
 * table when it has none. isFake_toString looks for a real toString() declaration by walking the
 * superclass chain.
 */
package com.oracle.javacard.jcdebugproxy;

import com.oracle.jcdebugproxy.tools.util.Utils;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.MethodDebugInfo;
import com.sun.javacard.debugproxy.classparser.VMClassPool;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ClassDebugUtils {
    
    /**
     * Top-level members are indented by two spaces, and each nesting level adds two more.
     */
    public static <T> String toStringAsInterface(Class<? extends T> cl, T inst, String nameMethod) {
        return toStringAsInterface("  ", cl, inst, nameMethod);
    }
    
                
    /**
     * Example: "(I[Ljava/lang/String;Z)" yields ["int", "java.lang.String[]", "boolean"]. Any
     * other character, including 'V' or a ')' that is not the last character, makes the whole
     * result null, so "(I)V" yields null.
     */
    public static List<String> parseSignature(String value) {
        // The parentheses are stripped only when present, so a bare "IZ" parses to ["int",
        // "boolean"].
        int pos = value.startsWith("(") ? 1 : 0;
        int length = value.endsWith(")") ? value.length() - 1 : value.length();
        ArrayList<String> retVal = new ArrayList<String>();
        String name;    
        
        int arrayDepth = 0;
        
        for (; pos < length; pos++) {
            char c = value.charAt(pos);
            // Each '[' adds one dimension to the next element type and produces no entry of its
            // own.
            if (c == '[') {
                arrayDepth++;
                continue;
            } 
            name = null;
            switch (c) {
                case 'L': {
                    // If the ';' is missing, indexOf returns -1 and substring throws
                    // StringIndexOutOfBoundsException.
                    int newPos = value.indexOf(';', pos);
                    name = value.substring(pos + 1, newPos).replace('/', '.');
                    // pos moves onto the ';', so the loop increment resumes right after the class
                    // name.
                    pos = newPos; 
                }
                break;
                case 'J': name = "long"; break;
                case 'F': name = "float"; break;
                case 'S': name = "short"; break;
                case 'D': name = "double"; break;
                case 'I': name = "int"; break;
                case 'Z': name = "boolean"; break;
                case 'B': name = "byte"; break;
                case 'C': name = "char"; break;
                default:
                    return null;
            }
            if (arrayDepth > 0) {
                StringBuilder str = new StringBuilder(name);
                for(int i = 0; i < arrayDepth; i++) {
                    str.append("[]");
                }
                name = str.toString();
                // The count is reset so that the following parameter is not treated as an array.
                arrayDepth = 0;
            }
            retVal.add( name );
        }
        
        return retVal;
    }
    
    
    
    /**
     * Output has the form "(SimpleName nameValue" followed by one "\nmember=value" line per method
     * and a closing ")". The method named by nameMethod, when it exists and is printable, is shown
     * first, unlabelled, and skipped later.
     */
    private static <T> String toStringAsInterface(String prefix, Class<? extends T> cl, T inst, String nameMethod) {
        StringBuilder retVal = new StringBuilder("(").append(cl.getSimpleName());
        Method nameMth = getMethod(cl, nameMethod);
        if (nameMth != null && isPrintable(nameMth)) {
            retVal.append(" ");
            add(retVal, "    ", nameMth, inst);
        }
        Method[] list = cl.getMethods();
 
        // Sorting by name gives a stable, readable order. Overloads with the same name fall back
        // to comparing their hash codes.
        Arrays.sort(list, new Comparator<Method>() {
            @Override
            public int compare(Method o1, Method o2) {
                int retVal = o1.getName().compareTo(o2.getName());
                // Method.hashCode depends only on the declaring class and the name, so same-named
                // methods of one class compare equal and keep their getMethods order, because the
                // object sort is stable.
                return retVal != 0 ? retVal : Integer.compare(o1.hashCode(), o2.hashCode());
            }
        });
        final String childPrefix = "  " + prefix;
        
        for (Method m : list) {
            if (!isPrintable(m)) {
                continue;
            }
            // Methods are matched by name alone, so any method sharing the name method's name is
            // left out of the list.
            if (nameMth == null || !m.getName().equals(nameMth.getName())) {
                retVal.append("\n").append(prefix).append(m.getName()).append("=");
                add(retVal, childPrefix, m, inst);
            }
        }
        retVal.append(")");
        return retVal.toString();
    }
    
    /**
     * Returns Object.class unless the type is a one-argument parameterized type: then its argument
     * when that is a class, as for List<String>, or else what the recursion into it gives.
     */
    private static Class getListParameter(Type type) {
        // Recursive calls for list elements and array components pass null here, which yields
        // Object.class.
        if (type == null) {
            return Object.class;
        }
        if (type instanceof ParameterizedType) {
            Type[] list = ((ParameterizedType)type).getActualTypeArguments();
            if (list.length == 1) {
                // For List<List<String>> the argument is itself parameterized, so the recursion
                // returns String.class. Inner lists are then rendered with String as their
                // declared type and fall through to plain append.
                return list[0] instanceof Class ? (Class) list[0] : getListParameter(list[0]);
            }
        }
        return Object.class;    
    }
    
    /**
     * Failures are returned as text so that one failing getter does not stop the rest of the
     * rendering.
     */
    private static Object getValue(Method meth, Object inst) {
        if (meth == null) { 
            return "ERROR:Unknown-Method";
        }
        try {
            return meth.invoke(inst);
        } catch (InvocationTargetException ex) {
            // The exception thrown inside the getter is reported, not its reflective wrapper.
            return "Can-Not-Get:" + ex.getTargetException();
        } catch (IllegalAccessException | IllegalArgumentException e) {
            return "Can-Not-Get:" + e;
        }
    }
    
    /**
     * A missing or inaccessible method gives null, and the caller then skips the name-first
     * output.
     */
    private static Method getMethod(Class cl, String meth) {
        try {
            return cl.getMethod(meth);
        } catch (NoSuchMethodException | SecurityException e) {}
        return null;
    }
        
    private static boolean isPrintable(Method meth) {
        Class returnType = meth.getReturnType();
        return meth.getParameterTypes().length == 0 && !returnType.equals(void.class);
    }
    
    private static void add(StringBuilder retVal, String prefix, Method meth, Object inst) {
        Class returnType = meth.getReturnType();
        // The same printable test as isPrintable, so methods with parameters or a void return are
        // never invoked.
        if (meth.getParameterTypes().length == 0 && !returnType.equals(void.class)) {
            add(retVal, prefix, returnType, meth.getGenericReturnType(), getValue(meth, inst), meth.getName());
        }
    }
        
    /**
     * String, byte[] and int[] are chosen by the runtime value. List, array and interface cases go
     * by the declared type. An interface-typed value shows only that interface's methods, and any
     * value not matched by an earlier case is printed with its own toString.
     */
    private static <T> void add(StringBuilder retVal, String prefix, Class<? extends T> declaredType, Type generic, T val, String nameMeth) {
        Class elemType;
        int length;
        final String childPrefix = "  " + prefix;
        
        if (val == null) {
            retVal.append("null");
        } else if (val instanceof String) {
            retVal.append('"').append(val).append('"');
        } else if (val instanceof byte[]) {
            retVal.append(Utils.canonize((byte[])val));
        } else if (val instanceof int[]) {
            retVal.append("[");
            int[] ar = (int[]) val;
            for(int i = 0; i < ar.length; i++) {
                if (i != 0) {
                    retVal.append(", ");
                }
                retVal.append(ar[i]);
            }
            retVal.append("]");
        } else if (List.class.isAssignableFrom(declaredType)) {
            // The element type is taken from the generic return type, because list elements are
            // rendered by that type and not by their runtime class.
            elemType = getListParameter(generic);
            List asList = (List) val;
            length = asList.size();
            retVal.append("(");
            // Each element line sits one level deeper than the list's own children.
            prefix = childPrefix;
            final String childPrefix2 = "  " + prefix;            
            for(int i = 0; i < length; i++) {
                retVal.append("\n").append(prefix);
                add(retVal, childPrefix2, elemType, null, asList.get(i), nameMeth);
                if (i != length - 1) {
                    retVal.append(" ");
                }
            }
            retVal.append(")");
        } else if (declaredType.isArray()) {
            // Primitive components such as short arrive boxed from Array.get and are printed with
            // plain append.
            elemType = declaredType.getComponentType();
            length = Array.getLength(val);
            retVal.append("[");
            final String childPrefix2 = "  " + childPrefix;
            for(int i = 0; i < length; i++) {
                retVal.append("\n").append(childPrefix);
                add(retVal, childPrefix2, elemType, null, Array.get(val, i), nameMeth);
                if (i != length - 1) {
                    retVal.append(" ");
                }
            }            
            retVal.append("]");
        } else if (declaredType.isInterface()) {
            // The enclosing getter's name is passed on as the name method, so a nested value with
            // a public no-argument method of that same name prints it first.
            retVal.append(toStringAsInterface(childPrefix, declaredType, val, nameMeth));
        } else {
            retVal.append(val);
        }
    }

    /**
     * cdil.methods must be non-null. The scan stops at the first public, non-static
     * toString()Ljava/lang/String;, and only when none exists is a placeholder appended.
     */
    public static void ensureHas_toString(ClassFileTokens.ClassDebugInfoImpl cdil){
        
        boolean isPublicInstanceMethod;
        boolean isSameSignature;
        
        for (ClassFileTokens.MethodDebugInfoImpl method:cdil.methods)
        {
            isPublicInstanceMethod = Modifier.isPublic(method.access_flags) && !Modifier.isStatic(method.access_flags);
            isSameSignature = "toString".equals(method.name) && "()Ljava/lang/String;".equals(method.getSignatureRaw()); 
            //ensure no toString() exists in:
            //cdil.methods
            if (isSameSignature && isPublicInstanceMethod){
                return;
            }
        }
        append_dummy_toString_to_class(cdil);
    }

    private static void append_dummy_toString_to_class(ClassFileTokens.ClassDebugInfoImpl cdil) {
        ClassFileTokens.MethodDebugInfoImpl oldMethods[] = cdil.methods;
        // The new entry takes index old length, so every existing method keeps its index.
        final int toStringIndex = cdil.methods.length;// add one to original method list
        ClassFileTokens.MethodDebugInfoImpl dummy_toString = new ClassFileTokens.MethodDebugInfoImpl(cdil, toStringIndex, "toString", "()Ljava/lang/String;");
        dummy_toString.access_flags =  Modifier.PUBLIC; 
        // An empty line table means the placeholder maps to no source lines.
        dummy_toString.line_table = new ClassFileTokens.LineInfo[0];
        
        final ClassFileTokens.MethodDebugInfoImpl newMethods[] = new  ClassFileTokens.MethodDebugInfoImpl[oldMethods.length + 1 ];
        
        System.arraycopy(oldMethods, 0, newMethods, 0,  oldMethods.length);
        newMethods[oldMethods.length] = dummy_toString;
        // The array is replaced, not grown, and method_count is updated so it stays equal to the
        // array length.
        cdil.methods = newMethods;
        cdil.method_count = cdil.methods.length;
    }

    /**
     * Returns true for a public instance toString()Ljava/lang/String; either on the pool's system
     * class or when no class from cdi up to, but not including, Object lists a method with the
     * same name and raw signature. Any other method gives false.
     */
    public static boolean isFake_toString(ClassDebugInfo cdi,MethodDebugInfo mdi,VMClassPool pool) {
        String parent;
        boolean isPublicInstanceMethod = Modifier.isPublic(mdi.getAccessFlags()) && !Modifier.isStatic(mdi.getAccessFlags());
        boolean isSameSignature = "toString".equals(mdi.getName()) && "()Ljava/lang/String;".equals(mdi.getSignatureRaw()); 
        
        if (isPublicInstanceMethod && isSameSignature){
            // Identity comparison: only the pool's own system class instance matches.
            if (pool.getSystemClass() == cdi){
                return true;
            }
            ClassDebugInfo objectCdi = pool.getClassBySignature("Ljava/lang/Object;");
            // The walk ends at Object, which is not searched, or when a super class lookup returns
            // null.
            while (cdi != null && cdi != objectCdi){
                for (MethodDebugInfo meth:cdi.getAllMethodInfo()){
                    if (meth.getName().equals(mdi.getName()) && meth.getSignatureRaw().equals(mdi.getSignatureRaw()))
                        return false;
                }
                // getSuperClass yields a dotted name, so it is turned into a JNI signature before
                // the pool lookup.
                parent = VMClassPool.getJNISignature(cdi.getSuperClass());
                cdi = pool.getClassBySignature(parent);
            }
            return true;
        }
        return false;
    }
}
