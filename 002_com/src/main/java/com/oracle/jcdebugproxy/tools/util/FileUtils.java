/*
 * Wraps a RecursiveIterator over the given roots so it can be used in a for-each loop.
 */
package com.oracle.jcdebugproxy.tools.util;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public class FileUtils {
	public static Iterable<File> find(RecursiveIterator.Filter filter, String... roots)
			throws IOException {
		// The iterator is built once, so the returned Iterable can be walked only once.
		final Iterator<File> iterator = new RecursiveIterator(filter, roots);
		return new Iterable<File>() {
			public Iterator<File> iterator() {
				return iterator;
			}
		};
	}
}
