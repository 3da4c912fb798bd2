/*
 * Closeable that can also be flushed; Closables.flush looks for this type.
 */
package com.oracle.jcdebugproxy.tools.util;

import java.io.Closeable;

public interface Flushable extends Closeable {
	void flush() throws Exception;
}
