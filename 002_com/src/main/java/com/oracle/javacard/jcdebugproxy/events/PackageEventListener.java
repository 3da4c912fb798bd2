/*
 * Callback pair that receives the class debug information of classes just loaded or unloaded;
 * either callback may throw.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;

import java.util.List;

public interface PackageEventListener {
	public void classesAreLoaded(List<ClassDebugInfo> classesLoaded) throws Exception ;
	public void classesAreUnloaded(List<ClassDebugInfo> classesUnloaded) throws Exception;
}
