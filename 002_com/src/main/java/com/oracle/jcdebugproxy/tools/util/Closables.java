/*
 * Collects Closeable objects and closes them together, by default in reverse order of adding. A
 * failure in one close is logged to the optional writer, and the remaining closes still run.
 */
package com.oracle.jcdebugproxy.tools.util;

import java.io.Closeable;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class Closables implements Closeable {

    private final ArrayList<Closeable> list = new ArrayList<>();
    private boolean directOrder = false;

    public Closables() {
    }

    public void setDirectOrder(boolean order) {
	directOrder = order;
    }

    @Override
    public void close() {
	close(null);
    }

    public void close(PrintWriter log) {
	// The list is copied and emptied under the lock, so a second close does nothing, and elements
	// added meanwhile wait for the next close.
	ArrayList<Closeable> actions = new ArrayList<>();
	synchronized (list) {
	    actions.addAll(list);
	    list.clear();
	}
	if (!directOrder) {
	    Collections.reverse(actions);
	}
	for (Closeable action : actions) {
	    try {
		action.close();
	    } catch (Exception e) {
		if (log != null) {
		    log.println("While closing Closables");
		    e.printStackTrace(log);
		}
	    }
	}
    }

    
    public Closables(Closeable[] list) {
	this.list.addAll(Arrays.asList(list));
    }

    public void add(Closeable element) {
	synchronized (list) {
	    list.add(element);
	}
    }

    /**
     * Flushes only elements that implement this package's Flushable, working on a snapshot that
     * leaves the list intact.
     */
    public void flush() {
	ArrayList<Closeable> actions = new ArrayList<>();
	synchronized (list) {
	    actions.addAll(list);
	}
	for (Closeable action : actions) {
	    try {
		if (action instanceof Flushable) {
		    ((Flushable) action).flush();
		}
	    } catch (Exception e) {
	    }
	}
    }

}
