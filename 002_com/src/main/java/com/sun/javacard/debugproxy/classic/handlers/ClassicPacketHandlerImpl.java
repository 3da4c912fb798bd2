package com.sun.javacard.debugproxy.classic.handlers;

import com.sun.javacard.debugproxy.classic.ClassicPacketHandler;
import com.sun.javacard.debugproxy.classic.ClassicProxyProtocol;
import com.sun.javacard.debugproxy.classic.VMPacketHandler;

/**
 * Base of the command handlers: the card command they send and the proxy they work for.
 */
public abstract class ClassicPacketHandlerImpl implements ClassicPacketHandler {

    private final VMPacketHandler.CommandCode command;
    /**
     * Null until init is called, so a handler must not use it before then.
     */
    protected ClassicProxyProtocol proxy;

    /**
     * NONE means the handler never sends anything to the card.
     */
    public ClassicPacketHandlerImpl(VMPacketHandler.CommandCode command) {
        this.command = command;
    }

    public void init(ClassicProxyProtocol proxy) {
        this.proxy = proxy;
    }

    @Override
    public VMPacketHandler.CommandCode getCommandCode() {
        return command;
    }
}
