/*
 * Translates debugger (JDWP-style) event requests into the on-card VM's EVENTS and CLEAR_EVENTS
 * packets, and turns packets from the card into state changes and event dispatch. Requests from
 * the IDE go through handleRequest, which parses the kind and modifiers into an EventFilter and
 * hands it to the handler registered for that Kind. The VM's confirmation arrives in
 * processResponseData, which enables the filter and replies with the IDE request id. Card packets
 * enter at parsePacketFromCard, which updates the shared VmState, fires one-shot state listeners
 * and dispatches by on-card kind code. The breakpoint and method-entry handlers share one
 * BreakPointsPool, and class load and unload notices keep it in step.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.ClassicPacketHandler;
import com.sun.javacard.debugproxy.classic.ClassicProxyProtocol;
import com.sun.javacard.debugproxy.classic.HandlerState;
import com.sun.javacard.debugproxy.classic.VMPacketHandler;
import com.sun.javacard.debugproxy.classic.VMStateChangeListener;
import com.sun.javacard.debugproxy.classic.VmState;
import com.sun.javacard.debugproxy.classic.handlers.ClassicPacketHandlerImpl;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.VMClassPool;
import com.sun.javacard.debugproxy.comm.ByteArrayDataOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EventManager extends ClassicPacketHandlerImpl
  implements PackageEventListener {

  /**
   * Modifier kind bytes read by parseSetRequest; ExceptionHandler also looks up its modifier with
   * EXCEPTION_MODIFIER.
   */
  static final byte COUNT_MODIFIER     = 1;
  static final byte LOCATION_MODIFIER  = 7;
  static final byte EXCEPTION_MODIFIER = 8;
  static final byte STEP_MODIFIER      = 10;

  public static final byte VM_DISCONNECTED = 100;

  /**
   * On-card event kind codes taken from the kind byte of a STATE_CHANGED packet; they index
   * byVmCode, which has room for 0 to 6, and KIND_REQUEST and KIND_METHOD_ENTER get no handler in
   * the constructor, so their events go to NONE.
   */
  static final byte KIND_REQUEST       = 0;
  static final byte KIND_BREAKPOINT    = 1;
  static final byte KIND_STEP          = 2;
  static final byte KIND_METHOD_ENTER  = 3;
  static final byte KIND_METHOD_EXIT   = 4;
  static final byte KIND_EXCEPTION     = 5;
  static final byte KIND_CLASS_EVENT   = 6;

  /**
   * Two lookup tables for the same handlers: byIdeCode is keyed by the debugger's Kind for
   * requests, byVmCode by the on-card kind byte for events from the card; a lookup with no entry
   * returns the shared no-op NONE instead of null.
   */
  static private class EventHandlers {
    public static final EventHandler NONE = new EventHandlerImpl();

    private EnumMap<Kind,EventHandler> byIdeCode = new EnumMap
      <Kind,EventHandler>(Kind.class);
    private EventHandler[] byVmCode = new EventHandler[7];

    public synchronized void set(Kind kind, EventHandler handler) {
      byIdeCode.put(kind, handler);
    }

    public synchronized EventHandler get(Kind kind) {
      EventHandler retVal = byIdeCode.get(kind);
      return (retVal == null) ? NONE : retVal;
    }

    public synchronized EventHandler get(int code) {
      EventHandler retVal = byVmCode[code];
      return (retVal == null) ? NONE : retVal;
    }

    /**
     * Registers a handler for both directions, while the two-argument set registers it for IDE
     * requests only.
     */
    public synchronized void set(Kind kind, int vmCode, EventHandler handler) {
      byIdeCode.put(kind, handler);
      byVmCode[vmCode] = handler;
    }

    /**
     * init runs once per map entry, so a handler mapped under several kinds, as classRequests is
     * under three, is initialised that many times.
     */
    public synchronized void init(ClassicProxyProtocol proxy,
                                  BreakPointsPool locations) {
      for (EventHandler handler : byIdeCode.values()) {
        handler.init(proxy);
      }
    }
  }

  private final BreakPointsPool locations = new BreakPointsPool();
  private ClassicProxyProtocol proxy;

  /**
   * One-shot listeners waiting for the VM to enter RUNNING, or any other state for
   * suspendingListeners; setNewState notifies and empties the matching set.
   */
  private Set<VMStateChangeListener> runningListeners = Collections.
    synchronizedSet(new HashSet<VMStateChangeListener>());
  private Set<VMStateChangeListener> suspendingListeners = Collections.
    synchronizedSet(new HashSet<VMStateChangeListener>());

  private EventHandlers handlers = new EventHandlers();
  /**
   * breakpoints and methodEnter are built on the same locations pool, so both see and clear the
   * same registered code locations.
   */
  private BreakPointsHandler breakpoints = new BreakPointsHandler(locations);
  private ClassUpdateRequestHandler classRequests;
  private StepHandler stepping = new StepHandler();
  private MethodEnterHandler methodEnter = new MethodEnterHandler(locations);

  public EventManager(ClassicProxyProtocol proxy) {
    super(VMPacketHandler.CommandCode.EVENTS);
    this.proxy = proxy;
    classRequests = new ClassUpdateRequestHandler(proxy.getIDEClassPath());
    // ClassLoaded, ClassPrepared and MethodEntry are IDE-only entries: all on-card class events
    // reach classRequests through KIND_CLASS_EVENT, and methodEnter is absent from byVmCode.
    handlers.set(Kind.BreakPoint, KIND_BREAKPOINT, breakpoints);
    handlers.set(Kind.SingleStep, KIND_STEP, stepping);
    handlers.set(Kind.ClassLoaded, classRequests);
    handlers.set(Kind.ClassPrepared, classRequests);
    handlers.set(Kind.ClassUnloaded, KIND_CLASS_EVENT, classRequests);
    handlers.set(Kind.Exception, KIND_EXCEPTION, new ExceptionHandler());
    handlers.set(Kind.MethodExit, KIND_METHOD_EXIT, new StateEventHandler(KIND_METHOD_EXIT));
    handlers.set(Kind.MethodEntry, methodEnter);
    // Registering as a package listener lets the class registry call classesAreLoaded and
    // classesAreUnloaded below.
    proxy.state().classes().addPackageEventListener(this);
  }

  @Override
  public void init(ClassicProxyProtocol proxy) {
    super.init(proxy);
    handlers.init(proxy, locations);
  }


  /**
   * Returns the 16-bit id of the state change request.
   */
  public int requestVMStateChange(VmState.State state,
                                   VMStateChangeListener handler,
                                   DataOutputStream out)
    throws Exception {
    // The counter is cut to 16 bits and the unsigned value is returned, e.g. counter 40000 is
    // written as short -25536 and returned as 40000.
    short id = (short)proxy.state().getNextRequestCounter();

    // When resuming from suspension while a step request is still EnablingInProcess, that step
    // request is sent again synchronously before the state change is written to out.
    if (proxy.state().getState() == VmState.State.SUSPENDED &&
        state == VmState.State.RUNNING &&
        stepping.currentStepFilter.state==EventFilter.State.EnablingInProcess){
      //Restart step request
      ByteArrayDataOutputStream stepOut = new ByteArrayDataOutputStream();
      stepOut.write(VMPacketHandler.CommandCode.EVENTS.getCode());
      // Placeholder length byte; after encoding, data[1] becomes the total minus the two header
      // bytes, e.g. a 14-byte packet gets 12.
      stepOut.write(0);
      EncodingUtils.getInstance().encodeStepRequest(stepOut, proxy.state(),
                                                    stepping.currentStepFilter);
      byte[] data = stepOut.toByteArray();
      data[1] = (byte)(data.length-2);
      proxy.sendToVmSync(data);
    }

    // A null handler only skips listener registration; the state request is still written.
    if (handler != null) {
      (state == VmState.State.RUNNING ?
       runningListeners : suspendingListeners).add(handler);
    }
    out.writeByte(state.getCode());
    out.writeShort(id);
    return 0xffff&id;
  }

    /**
   * Change state forced by the exact event.
   * Returns false if there were no listeners for the new state.
   */
  public boolean setNewState(VmState.State newState, int requestId,
                             int changeId) {
    // UNCHANGED leaves the state alone and notifies nobody.
    if (newState == VmState.State.UNCHANGED) return false;
    Log.LOG(3, "*setNewState:"+proxy.state().getState()+" -> "+newState);
    Set<VMStateChangeListener> set = (newState == VmState.State.RUNNING) ?
      runningListeners : suspendingListeners;
    // suspend or resume runs before setState, so the listeners below read the new state from
    // getState.
    if (newState == VmState.State.SUSPENDED) {
      proxy.state().suspend();
    }
    if (newState == VmState.State.RUNNING) {
      proxy.state().resume();
    }
    proxy.state().setState(newState);
    boolean retVal;
    // Collections.synchronizedSet locks on the set itself, so a listener added from another thread
    // during this loop waits and is kept for the next change instead of being cleared unnotified.
    synchronized (set) {
      retVal = !set.isEmpty();
      for (VMStateChangeListener handler : set) {
        handler.stateChanged((short) requestId,
                             proxy.state().getState(), newState, null);
      }
      set.clear();
    }
    return retVal;
  }

  public ClassicPacketHandler getClearHandler() {
    return clearHandler;
  }

  public ClassicPacketHandler getClearAllBreakpointsHandler() {
    return breakpoints.clearAllBreakpointsHandler;
  }

  public void parsePacketFromCard(VMPacketHandler.CommandCode command,
                                  DataInputStream packet) throws Exception {
    // The length byte is consumed first so each command body starts at the next read.
    int length = (0xff&packet.readByte());
    switch (command) {
    case STATE_CHANGED:
      OnCardEvent event = parseEventFromCard(packet, length);
      setNewState(event.state, event.requestId, event.changeId);
      // With no IDE connected nothing else would resume the VM, so a suspension is answered at
      // once with a RUNNING request.
      if (!proxy.isConnectedToIde() &&
          event.state == VmState.State.SUSPENDED) {
        proxy.requestVMStateChange(VmState.State.RUNNING);
      }
      // Handler failures are printed and swallowed, so the state change above stands even when
      // dispatch fails.
      try {
        handlers.get(event.onCardKind).handleEventFromCard(event);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      break;
    case GET_STACK:
      // The first short is only checked for -1; the next unsigned short gives the frame count.
      if (packet.readShort() == -1) {
        throw new IOException("Read failed");
      }
      long[] stack = new long[0xffff&packet.readShort()];
      for (int i = 0; i < stack.length; i++) {
        // Each frame is 5 bytes: a byte shifted above an unsigned 32-bit int, masked to 40 bits so
        // a negative byte does not sign-extend, e.g. byte 0xFF and int 0x10 give 0xFF00000010.
        stack[i] = 0xffffffffffL & ((((long)(packet.readByte())) << 32) |
          (0xffffffffL & packet.readInt()));
      }
      proxy.state().setStack(stack);
      break;
    default:
      Log.LOG(3, "ERROR: UNKNOWN:"+command);
    } //end switch (command)
  } //end function

  public OnCardEvent parseEventFromCard(DataInputStream packet,
                                         int length) throws IOException{
      VMClassPool pool = proxy.state().pool;
      OnCardEvent event = new OnCardEvent();
      // Layout: state byte, change id short, location as a package byte plus 32-bit offset
      // resolved through the class pool, then the kind byte that selects the remaining fields.
      event.state = VmState.State.findByCode(packet.readByte());
      event.changeId = packet.readShort();
      event.location = pool.getLocation(packet.readByte(), packet.readInt());
      event.onCardKind = packet.readByte();
      switch (event.onCardKind) {
      case KIND_REQUEST: case KIND_STEP:
        // Only request and step events carry the id of the triggering request; other kinds leave
        // requestId unset.
        event.requestId = packet.readShort();
        break;
      case KIND_BREAKPOINT: case KIND_METHOD_EXIT:
        break;
      case KIND_EXCEPTION:
        event.exceptionInstance = packet.readInt();
        // The byte between instance and type is consumed, and only -1 is treated as a failed read.
        if (packet.readByte() == -1) {
          throw new IOException("Read failed");
        }
        {
          // The exception class is a package byte and an unsigned 16-bit class location; the proxy
          // records it as the type of the exception instance.
          short packageID = (short)packet.readByte();
          int location    = packet.readShort() & 0xffff;
          event.exceptionType = proxy.state().classes().
            getClassByVMData(packageID, location);
          proxy.setObjectType(event.exceptionInstance, event.exceptionType);
        }
        {
          short packageID = (short)packet.readByte();
          int location    = packet.readInt();
          // A zero catch offset leaves catchLocation null, which JDWPEvent writes as an empty
          // Location.
          if (location != 0) {
            event.catchLocation = proxy.state().classes().
              getLocation((byte)packageID, location);
          }
        }
        break;
      case KIND_CLASS_EVENT:
        // Class events carry action and index bytes, then the package AID and its owner's AID,
        // each prefixed by a length byte.
        event.package_action   = packet.readByte();
        event.package_index    = packet.readByte();
        event.package_aid      = new byte[packet.readByte()];
        if (packet.read(event.package_aid) == -1) {
          throw new IOException("Read failed");
        }
        event.package_owner_aid = new byte[packet.readByte()];
        if (packet.read(event.package_owner_aid) == -1) {
          throw new IOException("Read failed");
        }
        break;
      default:
        // An unknown kind carries only the state and the location; its event falls to NONE.
        break;
      }
      return event;
  }


  @Override
  public DeliveryType handleRequest(HandlerState state,
                                    DataOutputStream toVm) throws Exception {
    // Handler and filter are kept in state.args so a request spanning several calls
    // (NOT_COMPLETED) parses the debugger packet only on the first, which a null handler marks.
    EventHandler handler    = (EventHandler)state.args.get("event-handler");
    EventFilter filter      = (EventFilter)state.args.get("event-filter");
    if (handler == null) {
      Kind kind               = Kind.find(state.in.readByte());
      byte suspendPolicy      = state.in.readByte();
      filter                  = parseSetRequest(state.in);
      filter.setKind(kind);
      filter.setSuspendPolicy(suspendPolicy);
      // The filter stays EnablingInProcess until processResponseData sees the VM's confirmation.
      filter.state = EventFilter.State.EnablingInProcess;
      handler = handlers.get(kind);
      state.args.put("event-filter", filter);
      state.args.put("event-handler", handler);
      Log.LOG(4, "BP:SET-EVENT:"+filter);
    }
    return handler.handleSetEventRequest(filter, state, toVm);
  }


  @Override
  public void processResponseData(HandlerState state,
                                  DataInputStream in, int length)
  throws Exception {
    EventFilter filter = (EventFilter)state.args.get("event-filter");
    EventHandler handler=(EventHandler)state.args.get("event-handler");
    // The handler takes the VM's reply first, then the filter is enabled and the debugger reply
    // carries the IDE id mapped from the filter's proxy id.
    handler.handleSetConfirmation(state, in, length);
    filter.state = EventFilter.State.Enabled;
    state.out.writeInt(proxy.state().getIDERequestId(filter.getID()));
  }

  @Override
  public void classesAreLoaded(List<ClassDebugInfo> list) throws Exception {
    methodEnter.classesAreLoaded(list);
    locations.resetEventCountModifier();
  }

  @Override
  public void classesAreUnloaded(List<ClassDebugInfo> list) {
    breakpoints.clearUnloadedBreakpoints(list);
  }

  private EventFilter parseSetRequest(DataInputStream in) throws IOException {
    EventFilter filter = new EventFilter();
    // Filter ids live in the proxy's own namespace; getIDERequestId maps them to the id the
    // debugger sees.
    filter.setID(proxy.state().createProxyNameSpaceRequestID());
    // A count of -1 is treated as a failed read.
    int modifiers = in.readInt();
    if (modifiers == -1) {
      throw new IOException("Read failed");
    }
    for (int i=0; i<modifiers; i++) {
      byte mod = in.readByte();
      EventFilter.EventModifier current;
      ClassDebugInfo cl;
      switch (mod) {
      case COUNT_MODIFIER:
        current = new EventFilter.CountModifier();
        current.read(COUNT_MODIFIER, in);
        filter.addModifier(current);
        break;
      // The int of modifier 2 and the long of modifier 9 are read and discarded so later modifiers
      // stay aligned.
      case 2: in.readInt(); break;
      case 3: filter.addThreadFilter(in.readInt()); break; //TREAD_FILTER
      case 9:
        if (in.readLong() == -1L) {
          throw new IOException("Read failed");
        }
        break;
      case 4: // Class ID
        // A class id the registry does not know adds no class match.
        cl = proxy.state().classes().getClassByID(in.readInt());// Class ID
        if (cl != null) {
          filter.addClassMatch(cl.getClassName());
        }
        break;
      case 5: /*Class match*/
        filter.addClassMatch(com.sun.javacard.debugproxy.comm.EncodingUtils.readString(in));
        break;
      case 6: /*Class exclude*/
        filter.addClassExclude(com.sun.javacard.debugproxy.comm.EncodingUtils.readString(in));
        break;
      case LOCATION_MODIFIER:
        current = new EventFilter.LocationModifier();
        current.read(mod , in);
        filter.addModifier(current);
        break;
      case EXCEPTION_MODIFIER:
        filter.addException(proxy.state().pool, in);
        break; /*ExceptionOnly*/
      case STEP_MODIFIER:
        current = new EventFilter.StepModifier();
        current.read(STEP_MODIFIER, in);
        filter.addModifier(current);
        break; /*StepOnly*/
      case 11: filter.addInstanceFilter(in.readInt());
        break; /*InstanceOnly*/
      // An unknown modifier stops parsing: the filter returns with the modifiers read so far and
      // the rest of the packet unread.
      default:
        Log.LOG(3, "Unknown modifier:"+mod);
        return filter;
      }
    }
    return filter;
  }

  public void clearAll() {
    try {
      // The VM is resumed first, then the pool and each handler in byVmCode are cleared, then one
      // CLEAR_EVENTS packet with a one-byte body of 0 is sent.
      if (proxy.state().getState() != VmState.State.RUNNING) {
        proxy.requestVMStateChange(VmState.State.RUNNING);
      }
      locations.clearAll();
      // Each handler's failure is printed on its own so one failing clear does not stop the rest;
      // methodEnter is not in byVmCode, so only the pool clear above reaches its locations.
      for (EventHandler handler : handlers.byVmCode) {
        if (handler != null) {
          try { handler.clear(); } catch (Exception ex) { ex.printStackTrace(); }
        }
      }
      byte[] data = new byte[] {
        (byte)VMPacketHandler.CommandCode.CLEAR_EVENTS.getTag(), 1, 0,
      };
      proxy.sendToVmSync(data);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public void syncQueue() throws Exception {
    classRequests.handleEventsQueue();
  }

  /**
   * Handles CLEAR_EVENTS from the debugger: the first call reads the kind and IDE request id into
   * state.args, later calls of the same request reuse them, and the id is mapped to the VM request
   * id before the kind's handler encodes the clear.
   */
  private ClassicPacketHandler clearHandler = new ClassicPacketHandlerImpl
    (VMPacketHandler.CommandCode.CLEAR_EVENTS) {

    public DeliveryType handleRequest(HandlerState state,
                                      DataOutputStream toVm) throws Exception{
      EventHandler handler    = (EventHandler)state.args.get("event-handler");
      int id;
      if (handler == null) {
        Kind kind = Kind.find(state.in.readByte());
        id = state.in.readInt();
        // An unregistered kind gives NONE, as on the set path.
        handler = handlers.get(kind);
        state.args.put("event-handler", handler);
        state.args.put("event-request-id", id);
      } else {
        id = (Integer)(state.args.get("event-request-id"));
      }
      return handler.handleClearEventRequest
        (this.proxy.state().getVMRequestId(id), state, toVm);
    }

    @Override
    public void processResponseData(HandlerState state,
                                    DataInputStream in, int length)
      throws Exception {
      EventHandler handler = (EventHandler)state.args.get("event-handler");
      handler.handleClearConfirmation(state, in, length);
    }
  };
}
