/*
 * Walks file trees depth first and returns the files a Filter accepts. Pending entries sit in one
 * deque. hasNext discards rejected heads and expands each discarded directory; next removes the
 * accepted head and expands it too if it is a directory. Children go to the front of the queue, so
 * they are visited before the rest, and the filter's doLookInside decides which children enter at
 * all.
 */
package com.oracle.jcdebugproxy.tools.util;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

public class RecursiveIterator implements Iterator<File> {
	public static interface Filter {
		boolean accept(String root, File x);

		boolean doLookInside(String root, File x);
	}

	private LinkedList<File> inProcess = new LinkedList<File>();
	/**
	 * Passed to every filter call. It is empty for the varargs constructor; otherwise it is the
	 * canonical root ending in a separator.
	 */
	private String root;
	private Filter filter;

	public RecursiveIterator(String root) throws IOException {
		this(root, null, FILE_FILTER);
	}

	public static class ExtensionFilter implements Filter {
		public String[] list;

		public ExtensionFilter(String[] extensions) {
			// Lowercases the caller's array in place so matching ignores case; for example, .CAP
			// matches Header.cap.
			list = extensions == null ? new String[0] : extensions;
			for (int i = 0; i < list.length; i++) {
				list[i] = list[i].toLowerCase();
			}
		}

		public ExtensionFilter(String extension) {
			this(new String[] { extension });
		}

		public boolean accept(String root, File x) {
			if (x.isFile()) {
				String path = x.getName().toLowerCase();
				for (int i = 0; i < list.length; i++) {
					if (path.endsWith(list[i])) {
						return true;
					}
				}
			}
			return false;
		}

		public boolean doLookInside(String root, File x) {
			return true;
		}
	}

	public static final Filter FILE_FILTER = new RecursiveIterator.Filter() {
		public boolean accept(String root, File x) {
			return x.isFile();
		}

		public boolean doLookInside(String root, File x) {
			return true;
		}
	};

	public RecursiveIterator(Filter filter, String... roots)
			throws IOException {
		this.root = "";
		this.filter = filter == null ? FILE_FILTER : filter;
		for (String root : roots) {
			root = new File(root).getCanonicalPath();
			// Each root is canonicalized and given a trailing separator, so ./src might be queued
			// as /work/src/.
			root = root.endsWith(File.separator) ? root : root
					+ File.separator;
			inProcess.addLast(new File(root));
		}
	}

	public RecursiveIterator(String root, String[] dirs, Filter filter)
			throws IOException {
		File rootFile = new File(root);
		this.filter = filter;
		this.root = rootFile.getCanonicalPath();
		this.root = this.root.endsWith(File.separator) ? this.root
				: this.root + File.separator;
		if (dirs != null) {
			for (int i = 0; i < dirs.length; i++) {
				inProcess.addLast(new File(this.root, dirs[i]));
			}
		} else {
			inProcess.addLast(new File(this.root));
		}
	}

	private File processIfDirectory(File current) {
		if (current != null && current.isDirectory()) {
			File[] list = current.listFiles();
			if (list != null) {
				for (int i = 0; i < list.length; i++) {
					try {
						// skip entries that resolve outside the directory, e.g. links
						if (isNested(current, list[i])) {
							if (filter.doLookInside(root, list[i])) {
								// Adding to the front in listing order leaves the last listed
								// child at the head, so children x then y are queued as y, x.
								inProcess.addFirst(list[i]);
							}
						}
					} catch (IOException e) {
						throw new IllegalArgumentException(e);
					}
				}
			}
		}
		return current;
	}

	/**
	 * Compares canonical paths with a separator appended, so /a/bc is not counted as nested in
	 * /a/b.
	 */
	private boolean isNested(File parent, File file) throws IOException {
		String parentPath = parent.getCanonicalPath();
		parentPath = parentPath.endsWith(File.separator) ? parentPath
				: parentPath + File.separator;
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(parentPath);
	}

	public boolean hasNext() {
		while (!inProcess.isEmpty()
				&& !filter.accept(root, inProcess.getFirst())) {
			processIfDirectory(inProcess.removeFirst());
		}
		return !inProcess.isEmpty();
	}

	public File next() {
		hasNext();
		// When nothing is left, LinkedList.removeFirst throws NoSuchElementException.
		return processIfDirectory(inProcess.removeFirst());
	}

	// removal is not supported
	public void remove() {
	}
}
