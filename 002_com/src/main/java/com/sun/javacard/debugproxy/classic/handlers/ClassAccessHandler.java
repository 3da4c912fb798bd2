/*
 * Loads the card's package list into the class pool once, then lets each subclass write its own
 * reply. handleRequest asks the VM for the list only while the pool is not initialized.
 * processResponseData then decodes it, registers every package by its position and calls init, so
 * later requests skip the VM round trip; processParameters runs in both cases.
 */
package com.sun.javacard.debugproxy.classic.handlers;

import com.oracle.javacard.jcdebugproxy.ClassFileTokens;
import com.oracle.jcdebugproxy.tools.util.Utils;
import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.ClassicPacketHandler;
import com.sun.javacard.debugproxy.classic.HandlerState;
import com.sun.javacard.debugproxy.classic.VMPacketHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class ClassAccessHandler extends ClassicPacketHandlerImpl {

    private Map<String, ClassFileTokens> map;

    public ClassAccessHandler(Map<String, ClassFileTokens> map) {
        super(VMPacketHandler.CommandCode.GET_PACKAGES_LIST);
        this.map = map;
    }

    @Override
    public ClassicPacketHandler.DeliveryType handleRequest(HandlerState state, DataOutputStream toVm) throws Exception {
        // NONE answers without contacting the VM; IMMEDIATELY sends the package-list command
        // first.
        return proxy.state().classes().isInitialized() ? ClassicPacketHandler.DeliveryType.NONE
                : ClassicPacketHandler.DeliveryType.IMMEDIATELY;
    }

    @Override
    public void processResponseData(HandlerState state, DataInputStream in, int length) throws Exception {

        if (!proxy.state().classes().isInitialized()) {
            decodeResponseData(in);
            proxy.state().classes().init();
        }
        processParameters(state.out, state.args);

    }

    public void decodeResponseData(DataInputStream in) throws Exception {
        int count;
        byte[] buff = new byte[0x10];

        int v = in.readByte();
        // Masking makes the count unsigned, so a byte of 0x82 gives 130 packages rather than -126.
        count = v & 0xFF;

        int index = 0;
        for (int i = 0; i < count; i++) {
            v = in.readByte();
            int length = v & 0xFF;
            /* read the AID bytes */
            if (in.read(buff, 0, length) == -1)
                throw new Exception("Read failed");

            /* canonize AID to use it as the map key */
            String key = Utils.canonize(buff, 0, length);
            // pack is null when no known package matches the AID; addLoadedPackage then decides
            // whether that slot fails.
            ClassFileTokens pack = map.get(key);
            if (!proxy.state().classes().addLoadedPackage(index, pack)) {
                Log.LOG(3, "WARNING: cannot find a cap file for the AID=" + key);
            }
            // The index advances even on a miss, so each slot keeps the VM's position for its
            // package.
            ++index;
        }
    }

    public abstract void processParameters(DataOutputStream out, HashMap<String, Object> args) throws Exception;
}
