/*
 * Checks that a card STATE_CHANGED packet whose event kind has no handler still moves the proxy's
 * VM state from suspended to running.
 */
package com.oracle.javacard.jcdebugproxy.events;

import static org.junit.Assert.assertEquals;

import com.oracle.javacard.jcdebugproxy.IDEClassPath;
import com.sun.javacard.debugproxy.classic.ClassicProxyProtocol;
import com.sun.javacard.debugproxy.classic.VMPacketHandler;
import com.sun.javacard.debugproxy.classic.VmState;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;

public class EventManagerTest {

    @Test
    public void cardEventOfAKindWithoutHandlerStillChangesTheState() throws Exception {
        ClassicProxyProtocol proxy = new ClassicProxyProtocol(0, new IDEClassPath());
        proxy.init();
        // Starting from SUSPENDED means the RUNNING assertion can only pass if the packet changed
        // the state.
        proxy.state().setState(VmState.State.SUSPENDED);
        // STATE_CHANGED from its length byte: running, change id 5, package 2 offset 9, kind 3
        byte[] packet = {9, 1, 0, 5, 2, 0, 0, 0, 9, 3};
        // The stream starts at the payload's length byte, not at the command tag, which is passed
        // separately.
        proxy.getEventManager().parsePacketFromCard(VMPacketHandler.CommandCode.STATE_CHANGED,
                new DataInputStream(new ByteArrayInputStream(packet)));
        assertEquals(VmState.State.RUNNING, proxy.state().getState());
    }
}
