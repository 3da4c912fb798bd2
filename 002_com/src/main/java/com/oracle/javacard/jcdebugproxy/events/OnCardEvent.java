/*
 * Mutable holder for one event decoded from the card, filled field by field and then read by the
 * event handlers; which fields are set depends on the kind of event.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.sun.javacard.debugproxy.classic.ClassicProxyProtocol;
import com.sun.javacard.debugproxy.classic.VmState;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.types.Location;

public class OnCardEvent {
	/**
	 * Defaults to the protocol's single thread id.
	 */
	public int threadID = ClassicProxyProtocol.THREAD_ID;

	public VmState.State state;

	public short changeId;
	public short requestId;
	public byte onCardKind;

	public Location catchLocation;
	public Location location;
	public ClassDebugInfo exceptionType;
	public ClassDebugInfo clInfo;

	public byte package_action;
	public byte package_index;
	public byte[] package_aid;
	public byte[] package_owner_aid;
	public int exceptionInstance;

	public OnCardEvent(Location loc) {
		this.location = loc;
	}

	public OnCardEvent() {
	}
}
