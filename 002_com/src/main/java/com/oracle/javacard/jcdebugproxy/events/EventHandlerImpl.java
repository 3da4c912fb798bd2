/*
 * Default handler that writes nothing to the VM and only tracks filter state across the two
 * phases. A set request marks the filter EnablingInProcess and keeps it in the handler state's
 * args, and the set confirmation takes it back out and marks it Enabled. A completed clear
 * confirmation marks every filter listed under EVENT_FILTERS_KEY as Disabled. Card events and
 * clear do nothing here.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.sun.javacard.debugproxy.classic.ClassicPacketHandler;
import com.sun.javacard.debugproxy.classic.ClassicProxyProtocol;
import com.sun.javacard.debugproxy.classic.HandlerState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Collection;

public class EventHandlerImpl implements EventHandler{
	
	public static final String EVENT_FILTERS_KEY = "event-filters";
	private static final String EVENT_FILTER_KEY = "event-filter";
	protected ClassicProxyProtocol proxy;
	

	public void init(ClassicProxyProtocol handler){
		this.proxy = handler;
	}

	public ClassicPacketHandler.DeliveryType handleSetEventRequest(EventFilter eventFilter, HandlerState state, DataOutputStream toVM) throws Exception {
		eventFilter.state = EventFilter.State.EnablingInProcess;
		state.args.put(EVENT_FILTER_KEY, eventFilter);
		// Nothing is written to toVM, and NONE is returned as the delivery type.
		return ClassicPacketHandler.DeliveryType.NONE;
	}

	public void handleSetConfirmation(HandlerState state, 
			DataInputStream fromVM, int len) throws Exception {
		// Relies on handleSetEventRequest having stored the filter in the same HandlerState.
		// Without it, get returns null and the assignment below throws.
		EventFilter filter = (EventFilter) state.args.get(EVENT_FILTER_KEY);
		filter.state = EventFilter.State.Enabled;
	}

	@Override
	public void handleEventFromCard(OnCardEvent onCardEvent) throws Exception {
		
	}

	public ClassicPacketHandler.DeliveryType handleClearEventRequest(long id,HandlerState state, DataOutputStream toVM)
			throws Exception {
		return ClassicPacketHandler.DeliveryType.NONE;
	}

	@SuppressWarnings("unchecked")
	public void handleClearConfirmation(HandlerState state,
			DataInputStream fromVM, int len) throws Exception {
		// If delivery did not complete, the filters keep their current state.
		if(state.receipt == ClassicPacketHandler.DeliveryType.NOT_COMPLETED) return;
		Collection<EventFilter> filters =
				(Collection<EventFilter>) state.args.get(EVENT_FILTERS_KEY);
			// When no collection is stored under the key, there is nothing to disable.
			if(filters != null) {
			for(EventFilter filter : filters) {
				filter.state = EventFilter.State.Disabled;
			}
		}
	}

	@Override
	public void clear() throws Exception {
	
	}
	
}
