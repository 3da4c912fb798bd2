/*
 * Handles single-step requests, of which only one is current at a time. Setting a step replaces
 * the current filter and sends a step command. Clearing sends a clear command only for the current
 * filter's id. Step ids carry a fixed high-bit tag, and card events are mapped back to IDE ids
 * with that same tag.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.oracle.javacard.jcdebugproxy.DebugProxyMain;
import com.sun.javacard.debugproxy.classic.ClassicPacketHandler;
import com.sun.javacard.debugproxy.classic.HandlerState;

import java.io.DataOutputStream;
import java.util.Collections;
import java.util.logging.Logger;

public class StepHandler extends EventHandlerImpl {
	// only one step request can be active at any given time
	volatile EventFilter currentStepFilter = new EventFilter();

	@Override
	public ClassicPacketHandler.DeliveryType handleClearEventRequest(long id,
			final HandlerState state, final DataOutputStream toVM)
			throws Exception {
		if (currentStepFilter.getID() == id) {
			EncodingUtils.getInstance().encodeClearStepRequest(toVM, id);
			currentStepFilter.state = EventFilter.State.DisablingInProcess;
			state.args.put("event-filters",
					Collections.singleton(currentStepFilter));
			return ClassicPacketHandler.DeliveryType.IMMEDIATELY;
		} else {
			return ClassicPacketHandler.DeliveryType.NONE;
		}
	}

	@Override
	public void handleEventFromCard(OnCardEvent event) {
		currentStepFilter.state = EventFilter.State.EnablingInProcess;
		// The card's request id is tagged the same way as in handleSetEventRequest, so card id 3
		// looks up 0x20000000003.
		int ideId = proxy.state().getIDERequestId(0x20000000000L | event.requestId);
		JDWPEvent bp = new JDWPEvent(event, Kind.SingleStep, ideId);
		if (DebugProxyMain.isInIdeDebugger()) {
			proxy.sendEventsToIDE((byte) 1, Collections.singleton(bp));
		} else {
			proxy.sendEventsToIDE((byte) 2, Collections.singleton(bp));
		}
	}

	private volatile long stepCounter = 0;

	@Override
	public ClassicPacketHandler.DeliveryType handleSetEventRequest(EventFilter filter,
			HandlerState state, DataOutputStream toVm) throws Exception {
		// Pre-increment makes the first id the tag OR 1. A previous step that is not yet Disabled
		// is only logged, then overwritten.
		filter.setID(0x20000000000L | ++stepCounter);
		if (currentStepFilter.state != EventFilter.State.Disabled) {
			Logger.getAnonymousLogger().severe("ERROR:DOUBLE STEP_SETTING");
		}
		currentStepFilter = filter;
		EncodingUtils.getInstance()
				.encodeStepRequest(toVm, proxy.state(), filter);
		return ClassicPacketHandler.DeliveryType.NORMAL;
	}

	@Override
	public synchronized void clear() throws Exception {
		super.clear();
		currentStepFilter = new EventFilter();
	}

}
