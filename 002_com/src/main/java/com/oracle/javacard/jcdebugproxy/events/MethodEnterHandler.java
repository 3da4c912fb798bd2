/*
 * Implements method entry requests as breakpoints at offset 0 of methods with code in classes the
 * request's filter accepts, reusing the pool and encoding of BreakPointsHandler. Setting a request
 * computes its locations over the loaded classes, and classesAreLoaded adds locations for classes
 * that load later. Set and clear requests both send their locations in chunks across several
 * calls, keeping progress in state.args.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.oracle.javacard.jcdebugproxy.ClassFileTokens;
import com.sun.javacard.debugproxy.classic.ClassicPacketHandler;
import com.sun.javacard.debugproxy.classic.HandlerState;
import com.sun.javacard.debugproxy.classic.VMPacketHandler;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.MethodDebugInfo;
import com.sun.javacard.debugproxy.types.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class MethodEnterHandler extends BreakPointsHandler {

  public MethodEnterHandler(BreakPointsPool locations) {
    super(locations);
  }

  @Override
  public ClassicPacketHandler.DeliveryType handleSetEventRequest(EventFilter filter,
                                            HandlerState state,
                                            DataOutputStream toVm)
    throws Exception {
    // "breakpoints-offset" counts locations already encoded and "breakpoints" holds the full list;
    // its absence marks the first call.
    Integer offsetRef       = (Integer)state.args.get("breakpoints-offset");
    int offset              = (offsetRef == null) ? 0 : offsetRef;
    ArrayList<Location> registered =
                            (ArrayList<Location>)state.args.get("breakpoints");
    if (registered == null) {
      registered = new ArrayList<Location>();
      state.args.put("breakpoints", registered);

      // The filter is registered even when no class matches yet, so classesAreLoaded can still add
      // its locations later; with nothing to send, NONE is returned.
      locations.register(filter);
      updateMethodEntryRequest
         (registered, filter, proxy.state().classes().getClasses());

      if (registered.isEmpty()) {
        return ClassicPacketHandler.DeliveryType.NONE; //Nothing to register
      }
    }
    // Each call encodes from offset on and adds the number written; e.g. with 25 locations and 10
    // encoded per call, offsets go 10, 20, 30, and only the third call returns IMMEDIATELY.
    offset += encodeBreakPointCommands(VMPacketHandler.CommandCode.EVENTS,
                                       toVm, registered, offset);
    state.args.put("breakpoints-offset", offset);
    return (offset >= registered.size()) ?
      ClassicPacketHandler.DeliveryType.IMMEDIATELY
      : ClassicPacketHandler.DeliveryType.NOT_COMPLETED;
  }

  @Override
  public ClassicPacketHandler.DeliveryType handleClearEventRequest(long id,
                                              HandlerState state,
                                              DataOutputStream toVm)
    throws Exception {
    Integer offsetRef = (Integer)state.args.get("breakpoints-offset");
    int offset        = (offsetRef == null) ? 0 : offsetRef;
    List<Location> toRm = (List<Location>)state.args.get("breakpoints");
    if (toRm == null) {
      toRm = new ArrayList<Location>();
      // The first call removes the pool entries of filters with this VM id and collects their
      // locations; no matching filter means NONE and nothing is sent.
      List<EventFilter> filters = locations.unregisterAll(toRm, new BreakPointsPool.IDFilter(id));
      state.args.put("breakpoints", toRm);
      if (filters.isEmpty()) {
        return ClassicPacketHandler.DeliveryType.NONE;
      }
      state.args.put("event-filters", filters);
      // Filters stay DisablingInProcess until the clear is confirmed; they are kept under
      // "event-filters".
      for (EventFilter filter : filters) {
        filter.state = EventFilter.State.DisablingInProcess;
      }
    }
    offset += encodeBreakPointCommands
      (VMPacketHandler.CommandCode.EVENTS,
       toVm, toRm, offset);
    state.args.put("breakpoints-offset", offset);
    return (offset >= toRm.size()) ?
      ClassicPacketHandler.DeliveryType.IMMEDIATELY
      : ClassicPacketHandler.DeliveryType.NOT_COMPLETED;
  }

  @Override
  public void handleClearConfirmation(HandlerState state,
                                      DataInputStream fromVM,
                                      int   length)
                                      throws Exception {
    super.handleClearConfirmation(state, fromVM, length);
  }

  private void updateMethodEntryRequest(Collection<Location>
                                        registered,
                                        EventFilter filter,
                                        Collection<ClassDebugInfo> classes) {
    OnCardEvent     event      = new OnCardEvent();
    Kind kind = filter.getKind();
    // Filters of other kinds add nothing.
    if (kind != Kind.MethodEntry) return;

    for (ClassDebugInfo info : classes) {
      // One OnCardEvent is reused as a probe; only its class is set before filter.filter tests it.
      event.clInfo = info;
      // Classes other than ClassDebugInfoImpl and synthetic ones are skipped, as are methods whose
      // code attribute length is 0.
      if (!(info instanceof ClassFileTokens.ClassDebugInfoImpl)) continue;
      if (((ClassFileTokens.ClassDebugInfoImpl)info).isSyntetic) continue;
      if (!filter.filter(event)) continue;
      for (MethodDebugInfo meth : info.getAllMethodInfo()) {
        if (meth.getCodeAttributeLength() == 0) continue;
        Location l = EncodingUtils.createLocation(info, meth, 0L);
        // Only locations for which register returns true go into the list sent to the VM.
        if (locations.register(l, filter)) {
          registered.add(l);
        }
      }
    }
  }

  /**
   * Registers method entry breakpoints in the newly loaded classes for all
   * existing method entry requests and sends them to the VM.
   */
  public void classesAreLoaded(List<ClassDebugInfo> list) throws Exception{
    // A set collects the locations so one matched by several method entry requests is sent only
    // once.
    HashSet<Location> newLocations = new HashSet<Location>();
    for (EventFilter filter : locations.getAllRequests
           (new BreakPointsPool.KindFilter(Kind.MethodEntry))) {
      updateMethodEntryRequest(newLocations, filter, list);
    }
    if (!newLocations.isEmpty()) {
      sendBreakPoints(VMPacketHandler.CommandCode.EVENTS,
                      new ArrayList<Location>(newLocations));
    }
  }
}
