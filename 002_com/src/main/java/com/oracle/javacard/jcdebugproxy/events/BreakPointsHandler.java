/*
 * Breakpoint event handler that turns IDE breakpoint set and clear requests into card commands.
 * The shared BreakPointsPool decides when the card must be told, since many filters can share one
 * location id. A set goes to the card only for the first filter at a location, and a clear only
 * when the last filter there is removed. Hits reported by the card are matched against the filters
 * at the hit location, and count modifiers are applied before reporting to the IDE. Clearing every
 * breakpoint runs through a handler that spreads the locations over packets of at most
 * BREAKPOINT_COUNT and keeps its progress in the handler state between rounds.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.oracle.javacard.jcdebugproxy.events.EventFilter.CountModifier;
import com.oracle.javacard.jcdebugproxy.events.EventFilter.LocationModifier;
import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.ClassicPacketHandler;
import com.sun.javacard.debugproxy.classic.ClassicPacketHandler.DeliveryType;
import com.sun.javacard.debugproxy.classic.HandlerState;
import com.sun.javacard.debugproxy.classic.InvalidRequestException;
import com.sun.javacard.debugproxy.classic.VMPacketHandler.CommandCode;
import com.sun.javacard.debugproxy.classic.VmState;
import com.sun.javacard.debugproxy.classic.handlers.ClassicPacketHandlerImpl;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.types.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BreakPointsHandler extends EventHandlerImpl {

    /**
     * Modifier key passed to getModifier to fetch the LocationModifier that carries a breakpoint's
     * location.
     */
    final static byte LOCATION_MODIFIER = 7;

    /**
     * Pool whose register and unregister results decide whether a card command is sent at all.
     */
    protected BreakPointsPool locations;

    /**
     * The most breakpoints one card packet holds: 1 type byte and 5 bytes each must fit the u1
     * length byte, so 50 make a 251-byte payload.
     */
    public static final int BREAKPOINT_COUNT = 50;

    public BreakPointsHandler(BreakPointsPool locations) {
        Log.setLogLevel(8);
        this.locations = locations;
    }

    // register breakpoint
    @Override
    public DeliveryType handleSetEventRequest(EventFilter filter, HandlerState state, DataOutputStream toVm) throws Exception {
        EncodingUtils utils = EncodingUtils.getInstance();

        // there can be only one location
        Location loc = ((LocationModifier) filter.getModifier(LOCATION_MODIFIER)).location;

        // put debug info from ClassFile to internal class model
        proxy.state().classes().initLocation(loc);

        Log.LOG(4, "BP:SET-BP:" + filter + " " + loc);
        // The filter ID is the pool key, so clear requests and card hits computed from the same
        // on-card location find this filter.
        filter.setID(BreakPointsPool.locationToId(loc));

        // register is true only when no filter held this location yet; a second filter at the same
        // place joins the pool entry, and the card, which already has the breakpoint, is not asked
        // again.
        if (locations.register(loc, filter)) {
            Log.LOG(4, "BP:SET-BP-ON-CARD:" + filter + " " + loc);
            utils.encodeBreakPointRequest(toVm, loc);
            return DeliveryType.NORMAL;
        } else {
            Log.LOG(4, "BP:ALREADY-SET-ON-CARD:" + filter + " " + loc);
            return DeliveryType.NONE;
        }
    }

    @Override
    public void handleSetConfirmation(HandlerState state, DataInputStream fromVM, int length) throws IOException {
        for (int i = 0; i < length; ++i) {
            // read returns -1 at end of stream; masked, it becomes 255, which fails the check
            // below and throws.
            int code = fromVM.read() & 0xFF;
            // check if break point set
            if (code != 16 && code != 0) { // for a short period of time, 
                // allow Virtual machine not to check break point status
                throw new InvalidRequestException(24);
            }
        }
    }

    @Override
    public DeliveryType handleClearEventRequest(long id, HandlerState state, DataOutputStream toVm) throws Exception {
        // unregister fills this list with the removed filters; it is kept in the handler state
        // under the same key the clear-all handler uses.
        ArrayList<EventFilter> filters = new ArrayList<>();
        state.args.put("event-filters", filters);
        
        // IDFilter removes only filters whose ID equals id; true means the location has no filters
        // left, so the card clears it, otherwise other filters keep the breakpoint and nothing is
        // sent.
        if (locations.unregister(id, filters, new BreakPointsPool.IDFilter(id))) {
            
            EncodingUtils.getInstance().encodeBreakPoint(toVm, id);
            return DeliveryType.IMMEDIATELY;
        } else {
            return DeliveryType.NONE;
        }
    }

    @Override
    public void handleEventFromCard(OnCardEvent event) throws IOException {
        long id = BreakPointsPool.locationToId(event.location);
        Log.LOG(3, "handleEventFromCard - id: "+id);
        ArrayList<JDWPEvent> events = new ArrayList<>();
        // getRequests hands back the pool's own set, or an empty one, so it is locked while
        // iterated.
        Set<EventFilter> requests = locations.getRequests(id);
        boolean resumeVM = false;
        synchronized (requests) {
            for (EventFilter filter : requests) {
                if (filter.filter(event)) {
                    // A count modifier only counts hits that suspended the VM; while
                    // skipEventAndResumeVM says so, the hit is not reported for that filter.
                    if (event.state == VmState.State.SUSPENDED && filter.hasCountModifier()) {
                        CountModifier cm = (CountModifier) filter.getModifier(EventManager.COUNT_MODIFIER);
                        cm.decrementCount();
                        if (cm.skipEventAndResumeVM()) {
                            resumeVM = true;
                            continue;
                        }
                    }
                    Log.LOG(4, "BP:HIT-BP:" + filter + " " + event.location);
                    int idIde = proxy.state().getIDERequestId(filter.getID());
                    events.add(new JDWPEvent(event, filter.getKind(), idIde));
                }
            }
        }
        // If any filter skipped, the VM is resumed and the events gathered in this call are not
        // sent to the IDE.
        if (resumeVM) {
            proxy.requestVMStateChange(VmState.State.RUNNING);
        } else {
            proxy.sendEventsToIDE((byte) 2, events);
        }
    }

    /**
     * Sends location ids straight to the VM, at most BREAKPOINT_COUNT per packet, laid out as tag,
     * length, a type byte of 1, then 5 bytes per id. Example: 120 locations go out as packets of
     * 50, 50 and 20; the last is 20*5+3 = 63 bytes with length byte 61.
     */
    protected void sendBreakPoints(CommandCode code, List<Location> locations)
            throws Exception {
        byte[] toVm = null;
        for (int offset = 0; offset < locations.size(); ) {
            int length = Math.min(getNumberOfBpPerPacket(), locations.size() - offset);
            /* tag size policy breakpoints */
            int size = (length * (4 + 1)) + 1 + 2;
            // The buffer is reused only while the size stays the same, so full packets share one
            // array and a shorter last packet gets a new one.
            toVm = (toVm == null || toVm.length != size) ? new byte[size] : toVm;
            int pos = 0;
            toVm[pos++] = (byte) code.getTag();
            // The length byte excludes the tag and length bytes; a full packet of 253 bytes
            // stores 251.
            toVm[pos++] = (byte) (toVm.length - 2);
            toVm[pos++] = 1;
            for (int i = offset, upper = offset + length; i < upper; i++) {
                long id = BreakPointsPool.locationToId(locations.get(i));
                // Ids fit in 40 bits: the first byte holds bits 32-39, taken from the package ID,
                // and the next four hold the code offset, big-endian.
                toVm[pos++] = (byte) (id >> 32);
                toVm[pos++] = (byte) (id >> 24);
                toVm[pos++] = (byte) (id >> 16);
                toVm[pos++] = (byte) (id >> 8);
                toVm[pos++] = (byte) id;
            }

            proxy.sendToVm(toVm, null);
            offset += length;
        }
    }

    /**
     * Encodes the next chunk from offset and returns how many locations it took, so callers
     * advance offset by the result until it reaches the list size.
     */
    protected int encodeBreakPointCommands(CommandCode code, DataOutputStream toVm, List<Location> locations, int offset) throws Exception {
        int length = Math.min(getNumberOfBpPerPacket(), locations.size() - offset);
        EncodingUtils utils = EncodingUtils.getInstance();
        utils.encodeBreakPoints(toVm, locations, offset, length);
        return length;
    }

    private int getNumberOfBpPerPacket() {
        return BREAKPOINT_COUNT;
    }

    /**
     * Clears all breakpoints over several rounds; state.args keeps "breakpoints" (locations to
     * clear), "event-filters" and "breakpoints-offset" between calls.
     */
    ClassicPacketHandler clearAllBreakpointsHandler = new ClassicPacketHandlerImpl(CommandCode.CLEAR_EVENTS) {
        @Override
        public DeliveryType handleRequest(HandlerState state, DataOutputStream toVm) throws Exception {
            int offset;
            Integer offsetRef = (Integer) state.args.get("breakpoints-offset");

            if (offsetRef == null) {
                offset = 0;
            } else {
                offset = offsetRef.intValue();
            }

            List<Location> toRm = (List<Location>) state.args.get("breakpoints");
            List<EventFilter> filters = (List<EventFilter>) state.args.get("event-filters");

            // First round: remove every BreakPoint filter from the pool and keep only the
            // locations left with no filters; if there are none, nothing goes to the card.
            if (toRm == null) {
                toRm = new ArrayList<Location>();
                filters = locations.unregisterAll(toRm, new BreakPointsPool.KindFilter(Kind.BreakPoint));
                state.args.put("event-filters", filters);
                state.args.put("breakpoints", toRm);
                if (toRm.isEmpty()) {
                    return DeliveryType.NONE;
                }
            }

            for (EventFilter filter : filters) {
                filter.state = EventFilter.State.DisablingInProcess;
            }

            offset += encodeBreakPointCommands(CommandCode.CLEAR_EVENTS, toVm, toRm, offset);
            state.args.put("breakpoints-offset", offset);
            // With 120 locations the offsets go 50, 100, 120, giving NOT_COMPLETED twice and then
            // IMMEDIATELY.
            return offset >= toRm.size() ? DeliveryType.IMMEDIATELY : DeliveryType.NOT_COMPLETED;
        }

        @Override
        public void processResponseData(HandlerState state, DataInputStream in, int length) throws Exception {
            // Filters turn Disabled only on the reply to the last round; earlier replies leave
            // them DisablingInProcess.
            if (state.receipt == DeliveryType.NOT_COMPLETED) {
                return;
            }

            for (Object o : (List) state.args.get("event-filters")) {
                ((EventFilter) o).state = EventFilter.State.Disabled;
            }
        }
    };

    /**
     * Drops pool entries whose location belongs to any of the given classes, without sending
     * anything to the card or changing the filters' state.
     */
    void clearUnloadedBreakpoints(List<ClassDebugInfo> list) {
        final HashSet<Integer> unloaded = new HashSet<Integer>();
        for (ClassDebugInfo cl : list) {
            unloaded.add(cl.getClassID());
        }
        locations.clearLocations(new BreakPointsPool.Filter<Location>() {

            @Override
            public boolean accept(Location location) {
                // The cast is needed because the set holds Integer, and a boxed value of any other
                // type would never match.
                return unloaded.contains((int) location.classId);
            }
        });
    }
}
