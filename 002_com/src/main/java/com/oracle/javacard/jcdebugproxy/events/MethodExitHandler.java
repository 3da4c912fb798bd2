/*
 * Tracks the IDE's method-exit requests and sends the card VM a command only when the set of
 * requests goes from empty to non-empty or back to empty. All requests live in one map keyed by
 * request id, and that map is locked while it is read or changed. The set and clear paths decide
 * under the lock and write to the VM stream after releasing it. Card events are matched against
 * the same map, and when nothing is reported the VM is asked to resume.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.sun.javacard.debugproxy.classic.ClassicPacketHandler;
import com.sun.javacard.debugproxy.classic.HandlerState;
import com.sun.javacard.debugproxy.classic.VmState;

import java.io.DataOutputStream;
import java.util.Collection;
import java.util.LinkedHashMap;

public class MethodExitHandler extends EventHandlerImpl {

	private final LinkedHashMap<Long, EventFilter> methodExitRequests = new LinkedHashMap<Long, EventFilter>();

	@Override
	public ClassicPacketHandler.DeliveryType handleClearEventRequest(final long id,
			final HandlerState state, final DataOutputStream toVM)
			throws Exception {
		// Only the removal that leaves the map empty sends a command. For example, with requests 5
		// and 7 set, clearing 5 defers to the base class and clearing 7 writes the method-exit
		// kind. A map that is already empty still sends it, even for an unknown id.
		boolean isEmpty;
		synchronized (methodExitRequests) {
			EventFilter ret = methodExitRequests.remove(id);
			if (ret != null) {
				ret.state = EventFilter.State.Disabled;
			}
			isEmpty = methodExitRequests.isEmpty();
		}
		if (isEmpty) {
			toVM.writeByte(EventManager.KIND_METHOD_EXIT);
			return ClassicPacketHandler.DeliveryType.NORMAL;
		} else {
			return super.handleClearEventRequest(id, state, toVM);
		}
	}

	@Override
	public void handleEventFromCard(OnCardEvent event) throws Exception {
		Collection<JDWPEvent> reported = JDWPEvent.convertEvent(event,
				methodExitRequests, proxy.state());
		if (reported.isEmpty()) {
			proxy.requestVMStateChange(VmState.State.RUNNING);
		}
		proxy.sendEventsToIDE((byte) 2, reported);
	}

	@Override
	public ClassicPacketHandler.DeliveryType handleSetEventRequest(EventFilter filter,
			HandlerState state, DataOutputStream toVm) throws Exception {
		boolean wasEmpty;
		synchronized (methodExitRequests) {
			wasEmpty = methodExitRequests.isEmpty();
			methodExitRequests.put(filter.getID(), filter);
		}
		// Only the first request sends the kind and a fresh request counter to the VM. Later
		// requests are just stored and return NONE, so nothing is delivered.
		if (wasEmpty) {
			toVm.writeByte(EventManager.KIND_METHOD_EXIT);
			toVm.writeShort((short) proxy.state().getNextRequestCounter());
			return ClassicPacketHandler.DeliveryType.NORMAL;
		}
		return ClassicPacketHandler.DeliveryType.NONE;
	}

	/**
	 * Unlike handleClearEventRequest, this does not mark the removed filter Disabled or defer to
	 * the base class, and its clear command also carries a new request counter.
	 */
	public ClassicPacketHandler.DeliveryType clearMethodExit(final long id, final HandlerState state,
			final DataOutputStream toVm) throws Exception {
		boolean isEmpty;
		synchronized (methodExitRequests) {
			methodExitRequests.remove(id);
			isEmpty = methodExitRequests.isEmpty();
		}
		if (isEmpty) {
			toVm.writeByte(EventManager.KIND_METHOD_EXIT);
			toVm.writeShort((short) proxy.state().getNextRequestCounter());
			return ClassicPacketHandler.DeliveryType.NORMAL;
		} else {
			return ClassicPacketHandler.DeliveryType.NONE;
		}
	}

	@Override
	public void clear() throws Exception {
		super.clear();
		synchronized (methodExitRequests) {
			methodExitRequests.clear();
		}
	}
}
