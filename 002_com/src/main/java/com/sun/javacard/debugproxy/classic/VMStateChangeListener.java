package com.sun.javacard.debugproxy.classic;

/**
 * Told once when the card reaches the state it was asked for.
 */
public interface VMStateChangeListener {
    /**
     * Called with the id of the request that asked for the change.
     */
    void stateChanged(short requestId, VmState.State oldState, VmState.State newState, Object context);
}
