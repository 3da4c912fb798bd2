/*
 * Keeps a forward map and its inverse in step under the object's lock, so that a key or a value
 * can each be found with one hash lookup.
 */
package com.oracle.jcdebugproxy.tools.util;

import java.util.HashMap;

/**
 * A one-to-one map that is looked up both ways.
 */
public class TwoWayHashmap<K, V> {

    private final HashMap<K, V> forward = new HashMap<K, V>();
    private final HashMap<V, K> backward = new HashMap<V, K>();

    /**
     * Both maps change under the same lock, so a reader never sees only one half of a pair.
     */
    public synchronized void add(K key, V value) {
        forward.put(key, value);
        backward.put(value, key);
    }

    public synchronized V getValue(K key) {
        return forward.get(key);
    }

    public synchronized K getKey(V value) {
        return backward.get(value);
    }
}
