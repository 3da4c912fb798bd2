package com.sun.javacard.debugproxy.classic.handlers;

import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.ClassicPacketHandler;
import com.sun.javacard.debugproxy.classic.HandlerState;
import com.sun.javacard.debugproxy.classic.InvalidRequestException;
import com.sun.javacard.debugproxy.classic.VMPacketHandler;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Base class for the handlers of the JVM messages that get information associated with a
 * classfile. This comprises, generally:
 *   1. Read the class id from the request and look up the class; if not found, call
 *       {@link #processNullClass}.
 *   2. If found, call {@link #handleClass} to process the MessageData field of the request, typically packaging
 *       information derived from the class in a way appropriate to the specific message type.
 *   3. Store the produced data and write it out as the response.
 *
 */
public abstract class ClassInfoPacketHandler extends ClassicPacketHandlerImpl {
    public static final String RESPONSE_KEY = "class-processing-result";
	private String name;

    public ClassInfoPacketHandler() {
    	this("ClassInfoPacketHandler");
    }

	public ClassInfoPacketHandler(String name) {
		super(VMPacketHandler.CommandCode.NONE);
		this.name = name + " cmd";
	}

	public ClassicPacketHandler.DeliveryType handleRequest(HandlerState state, DataOutputStream toVm) throws Exception {
		// The class ID is read before the try block, so a failed read is thrown as is and is not
		// wrapped in code 20.
		int cid = state.in.readInt();
		try {
	
			ClassDebugInfo classFile = proxy.state().classes().getClassByID(cid);
			
			Log.LOGN(3, name + ": class id = " + Integer.toHexString(cid) + " -> " + classFile);
			ByteArrayOutputStream buff = new ByteArrayOutputStream();
			DataOutputStream toIde = new DataOutputStream(buff);
			
			if (classFile != null)
				handleClass(state.in, toIde, cid, classFile);
			else
				if (!processNullClass(state.in, toIde, cid))
					throw new InvalidRequestException(20);
			toIde.flush();
			// The reply is only stored here and written out later by processResponseData, because
			// NONE means nothing is sent to the VM.
			state.args.put(RESPONSE_KEY, buff.toByteArray());
		} catch (InvalidRequestException impossible) {
			throw impossible;
		} catch (Exception unpredictable) {
			Log.LOGN(1, name +": exception " + unpredictable);
			throw new InvalidRequestException((short) 20, unpredictable);
		}
		
		return ClassicPacketHandler.DeliveryType.NONE;
	}

	public void processResponseData(HandlerState state, DataInputStream in, int length) throws Exception {
		byte[] data = (byte[]) state.args.get(RESPONSE_KEY);
		// With no stored result, nothing is written to the IDE.
		if (data != null)
			state.out.write(data, 0, data.length);
	}
	
	/**
	 * By default this returns false, which makes handleRequest throw code 20; subclasses return
	 * true once they have written a reply for an unknown class.
	 */
	public boolean processNullClass(DataInputStream fromIde, DataOutputStream toIde, int cid) throws Exception {
		Log.LOGN(1, "Couldn't get ClassFile object for " + name);
		return false;
	}
	
	public abstract void handleClass(DataInputStream fromIde, DataOutputStream toIde, int cid,
			ClassDebugInfo classFile) throws Exception;
}
