/*
 * Wraps one card event as an entry of a JDWP composite event for one matching request, and
 * convertEvent builds one entry per filter that accepts the event.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.ClassicProxyProtocol;
import com.sun.javacard.debugproxy.classic.VmState;
import com.sun.javacard.debugproxy.types.Location;
import com.sun.javacard.debugproxy.types.PacketElement;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

class JDWPEvent implements PacketElement {
  private int requestId;
  private OnCardEvent event;
  private Kind kind;

  public JDWPEvent(OnCardEvent event, Kind kind, int requestId) {
    this.event = event;
    this.kind = kind;
    this.requestId = requestId;
  }

  public void read(DataInputStream in) throws IOException {
  }

  /**
   * Writes kind, request id, the proxy's fixed thread id and the location; only Exception adds
   * fields, and other kinds such as BreakPoint end after the location while still logging "Unknown
   * kind".
   */
  public void write(DataOutputStream out) throws IOException {
    Log.LOG(4, "JDWPEvent to IDE - requestId: " + requestId);

    out.writeByte(kind.code());
    out.writeInt(requestId);
    out.writeInt(ClassicProxyProtocol.THREAD_ID);

    event.location.write(out);

    switch (kind) {
    case Exception:
      // The exception is tagged 'L' as an object, then come its instance id and the catch
      // location, or an empty Location when the card reported none.
      out.writeByte('L');
      out.writeInt(event.exceptionInstance);
      if (event.catchLocation != null) {
        event.catchLocation.write(out);
      } else {
        (new Location()).write(out);
      }
      break;
    default:
      Log.LOG(4, "Unknown kind");
    }
  }

  public static Collection<JDWPEvent> convertEvent(OnCardEvent event,
                                                   Map<Long, EventFilter> filters,
                                                   VmState state) {
    return convertEvent(event, filters,new ArrayList<JDWPEvent>(), state);
  }

  public static Collection<JDWPEvent> convertEvent(OnCardEvent event,
                                                   Map<Long, EventFilter> filters,
                                                   Collection<JDWPEvent> out,
                                                   VmState state) {
    // Locking the map keeps iteration consistent with other code that locks it; an event matching
    // several filters yields several entries, each carrying the IDE id mapped from its own filter.
    synchronized (filters) {
      for (EventFilter filter : filters.values()) {
        if (filter.filter(event)) {
          int ideId = state.getIDERequestId(filter.getID());
          out.add(new JDWPEvent(event, filter.getKind(), ideId));
        }
      }
    }
    return out;
  }

}
