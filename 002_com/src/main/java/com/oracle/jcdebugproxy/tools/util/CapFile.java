/*
 * Opens a CAP archive and indexes its entries by bare file name, so a component such as Header.cap
 * is found wherever it sits in the archive. Two entries with the same name are rejected while
 * indexing. After that, the header component is read once to set the extended flag.
 */
package com.oracle.jcdebugproxy.tools.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class CapFile extends ZipFileSystem {
    public static final String COMPONENT_HEADER = "Header.cap";
    public static final String COMPONENT_DIRECTORY = "Directory.cap";
    public static final String COMPONENT_IMPORT = "Import.cap";
    public static final String COMPONENT_APPLET = "Applet.cap";
    public static final String COMPONENT_CLASS = "Class.cap";
    public static final String COMPONENT_METHOD = "Method.cap";
    public static final String COMPONENT_STATIC_FIELD = "StaticField.cap";
    public static final String COMPONENT_EXPORT = "Export.cap";
    public static final String COMPONENT_CONSTANT_POOL = "ConstantPool.cap";
    public static final String COMPONENT_REFERENCE_LOCATION = "RefLocation.cap";
    public static final String COMPONENT_DESCRIPTOR = "Descriptor.cap";
    public static final String COMPONENT_DEBUG = "Debug.cap";
    public boolean extended = false;
    
    public static class DuplicateComponentException extends IllegalArgumentException{

	DuplicateComponentException(String message) {
	    super(message);
	}
	
    }
    
    private final HashMap<String, String> map = new HashMap<>();
    
    @SuppressWarnings("resource")
    public CapFile(File cap) throws IOException {
	super(cap, cap);
	
	for(String path: listAllFiles()){
	    // Keeps the text after the last slash, so pkg/javacard/Header.cap gives Header.cap, and a
	    // path with no slash stays whole.
	    String name = path.substring(path.lastIndexOf('/') + 1);
	    if(map.containsKey(name)){
		throw new DuplicateComponentException(name);
	    }
	    map.put(name,path);
	}
	// Tests bit 0x08 of the header byte at index 9: a byte of 0x0C sets extended, while 0x04 does
	// not.
	extended =  (IOUtils.readBytesFromStream(getComponent(COMPONENT_HEADER))[9] & 8) == 8;
    }

    public InputStream getComponent(String name) throws IOException{
	String path = map.get(name);
	// Returns null for a component the archive does not contain.
	return  path == null ? null : openToRead(path);
    }
    
    
}
