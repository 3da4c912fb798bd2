/*
 * Contract for per-event-kind handlers in the debug proxy. Setting and clearing a request each
 * take two phases: a request method that may write to the VM and returns how the packet is to be
 * delivered, then a confirmation method that reads the VM's reply. Events raised on the card
 * arrive through handleEventFromCard.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.sun.javacard.debugproxy.classic.ClassicPacketHandler;
import com.sun.javacard.debugproxy.classic.ClassicProxyProtocol;
import com.sun.javacard.debugproxy.classic.HandlerState;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface EventHandler {
	void init(ClassicProxyProtocol handler);
	ClassicPacketHandler.DeliveryType handleSetEventRequest(EventFilter eventFilter, HandlerState state,
			DataOutputStream toVM) throws Exception ;
	void handleSetConfirmation(HandlerState state,
			DataInputStream fromVM, int len) throws Exception ;
	void handleEventFromCard(OnCardEvent onCardEvent) throws Exception;
	ClassicPacketHandler.DeliveryType handleClearEventRequest(long id, HandlerState state,
			DataOutputStream toVM) throws Exception;
	void handleClearConfirmation(HandlerState state, 
			DataInputStream fromVM, int len) throws Exception;
	void clear() throws Exception;
}
