package com.sun.javacard.debugproxy.classic;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Handles one JDWP command: handleRequest writes what the card must be sent, processResponseData
 * reads the card's answer and writes the reply to the debugger.
 */
public interface ClassicPacketHandler {

    enum DeliveryType {
        /** nothing goes to the card */
        NONE,
        /** the card command is sent and answered before the reply */
        NORMAL,
        /** as NORMAL */
        IMMEDIATELY,
        /** sent and answered, then handleRequest runs again with the same arguments */
        NOT_COMPLETED
    }

    /**
     * The tag of the card command that handleRequest writes.
     */
    VMPacketHandler.CommandCode getCommandCode();

    /**
     * The return value decides whether toVm is sent to the card.
     */
    DeliveryType handleRequest(HandlerState state, DataOutputStream toVm) throws Exception;

    /**
     * length is the number of bytes of the card's answer, 0 when nothing was sent. With
     * NOT_COMPLETED, the state carries progress into the next round.
     */
    void processResponseData(HandlerState state, DataInputStream fromVm, int length) throws Exception;
}
