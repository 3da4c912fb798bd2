package com.sun.javacard.debugproxy.classic;

import com.sun.javacard.debugproxy.comm.ByteArrayDataOutputStream;

import java.io.DataInputStream;
import java.util.HashMap;

/**
 * One debugger command on its way through a handler: its data, the reply, the arguments kept
 * across the calls of the command, and the last delivery type.
 */
public class HandlerState {
    /**
     * The command data from the debugger, read by the handler that answers the command.
     */
    public final DataInputStream in;
    public final ByteArrayDataOutputStream out = new ByteArrayDataOutputStream();
    /**
     * Lives as long as the command, so one call can leave values here for a later call of the same
     * command.
     */
    public final HashMap<String, Object> args = new HashMap<String, Object>();
    public ClassicPacketHandler.DeliveryType receipt;

    public HandlerState(DataInputStream in) {
        this.in = in;
    }
}
