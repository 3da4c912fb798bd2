/*
 * Abstract file tree that can be read, written, typed and listed by path. Listings pass through a
 * Filter that both selects names and decides which directories to descend into.
 */
package com.oracle.jcdebugproxy.tools.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileSystem extends Closeable {

	public static interface Filter {
		boolean accept(FileSystem fs, String file);

		boolean doLookInside(FileSystem fs, String path);
	}

	public static enum FileType {
		DOES_NOT_EXIST, FILE, DIR, UNKNOWN
	}

	/**
	 * Filter that selects every entry and descends into every directory.
	 */
	public static final Filter ALL = new Filter() {
		public boolean accept(FileSystem fs, String file) {
			return true;
		}

		public boolean doLookInside(FileSystem fs, String path) {
			return true;
		}
	};

	InputStream openToRead(String name) throws IOException;

	OutputStream openToWrite(String name) throws IOException;

	FileType getType(String name);

	String[] list(String path, Filter filter);

	void switchTo(String path);

	void close() throws IOException;
}
