/*
 * Generic handler for one VM event kind, fixed at construction, that keeps the IDE's requests for
 * that kind in one map. It tells the VM only on the first set and on the clear that empties the
 * map. Subclasses change the wire format by overriding writeArguments and writeClearArguments, and
 * can change when a clear is final by overriding cleared. The map is locked on itself, and VM
 * output is written after the lock is released.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.sun.javacard.debugproxy.classic.ClassicPacketHandler;
import com.sun.javacard.debugproxy.classic.HandlerState;
import com.sun.javacard.debugproxy.classic.VmState;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;

public class StateEventHandler extends EventHandlerImpl {
	private final LinkedHashMap<Long, EventFilter> requests = new LinkedHashMap<Long, EventFilter>();
	private final byte kind;

	public StateEventHandler(byte vmKind) {
		kind = vmKind;
	}

	@Override
	public ClassicPacketHandler.DeliveryType handleClearEventRequest(final long id,
			final HandlerState state, final DataOutputStream toVM)
			throws Exception {
		EventFilter filter;
		boolean isEmpty;
		synchronized (requests) {
			filter = requests.remove(id);
			if (filter != null) {
				filter.state = EventFilter.State.Disabled;
			}
			// The filter is null when the id was not registered; the default ignores it and only
			// checks whether the map is empty.
			isEmpty = cleared(filter);
		}
		if (isEmpty) {
			toVM.writeByte(kind);
			writeClearArguments(toVM, filter);
			return ClassicPacketHandler.DeliveryType.NORMAL;
		} else {
			return super.handleClearEventRequest(id, state, toVM);
		}
	}

	@Override
	public void clear() throws Exception {
		synchronized (requests) {
			requests.clear();
		}
	}

	protected boolean cleared(EventFilter filter) {
		return requests.isEmpty();
	}

	@Override
	public void handleEventFromCard(OnCardEvent event) throws Exception {
		Collection<JDWPEvent> reported = JDWPEvent.convertEvent(event,
				requests, proxy.state());
		// When no event is left to report, the VM is asked to resume instead.
		if (reported.isEmpty()) {
			proxy.requestVMStateChange(VmState.State.RUNNING);
		}
		proxy.sendEventsToIDE((byte) 2, reported);
	}

	/**
	 * Returns true only for the request that made the map non-empty, which is the one that has to
	 * be sent to the VM.
	 */
	protected boolean addRequest(EventFilter filter) {
		boolean wasEmpty;
		synchronized (requests) {
			wasEmpty = requests.isEmpty();
			requests.put(filter.getID(), filter);
		}
		return wasEmpty;
	}

	// override when you need to
	protected void writeClearArguments(DataOutputStream toVm, EventFilter filter)
			throws IOException {
	}

	// override when you need to
	protected void writeArguments(DataOutputStream toVm, EventFilter filter)
			throws IOException {
	}

	@Override
	public ClassicPacketHandler.DeliveryType handleSetEventRequest(EventFilter filter,
			HandlerState state, DataOutputStream toVm) throws Exception {
		if (addRequest(filter)) {
			toVm.writeByte(kind);
			writeArguments(toVm, filter);
			return ClassicPacketHandler.DeliveryType.NORMAL;
		} else {
			return ClassicPacketHandler.DeliveryType.NONE;
		}
	}
}
