/*
 * Keeps breakpoint requests grouped by a 40-bit location id, with one container per id holding the
 * location and the set of EventFilter requests there. register reports true only when it creates a
 * container, and unregister only when it empties and removes one; callers use this to know when
 * the card must be told. Every public method locks the pool instance. Requests registered without
 * a location share the container at id 0, whose null location keeps it in the pool until clearAll.
 * Ids for locations with no method come from a counter above the 40-bit range and are never
 * stored.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.oracle.javacard.jcdebugproxy.events.EventFilter.CountModifier;
import com.sun.javacard.debugproxy.types.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BreakPointsPool {

    /**
     * Accepts requests of one event kind; used to pick out all breakpoints when clearing them.
     */
    public static class KindFilter implements Filter<EventFilter> {

        private Kind kind;

        public KindFilter(Kind kind) {
            this.kind = kind;
        }

        @Override
        public boolean accept(EventFilter value) {
            return value.getKind() == kind;
        }
    }

    /**
     * Accepts requests that carry a count modifier, for resetEventCountModifier.
     */
    private static class CountBPFilter implements Filter<EventFilter> {

        @Override
        public boolean accept(EventFilter value) {
            return value.hasCountModifier();
        }
    }

    /**
     * Accepts the request whose ID equals the given one.
     */
    public static class IDFilter implements Filter<EventFilter> {
        private long requestID;

        public IDFilter(long requestID) {
            this.requestID = requestID;
        }

        @Override
        public boolean accept(EventFilter value) {
            return requestID == value.getID();
        }
    }
    
    public interface Filter<T> {

        boolean accept(T value);
    }

    /**
     * Scans every container and returns a new set of the matching requests.
     */
    public synchronized Set<EventFilter> getAllRequests(Filter<EventFilter> filter) {
        HashSet<EventFilter> retVal = new HashSet<EventFilter>();
        for (LocationContainer container : pool.values()) {
            for (EventFilter current : container.requests) {
                if (filter.accept(current)) {
                    retVal.add(current);
                }
            }
        }
        return retVal;
    }

    private static class LocationContainer {

        Location location;

        /**
         * The requests set below is already initialized here, since field initializers run ahead
         * of the constructor body.
         */
        public LocationContainer(EventFilter request, Location location) {
            this.location = location;
            requests.add(request);
        }
        HashSet<EventFilter> requests = new HashSet<EventFilter>();

        /**
         * When a request with a count modifier joins, every request here with a count modifier
         * takes its count; for example, an existing count of 5 and a new count of 3 leave both at
         * 3.
         */
        public void resetCounters(EventFilter event) {
            if (event.hasCountModifier()) {
                int count = ((CountModifier) event.getModifier(EventManager.COUNT_MODIFIER)).getCount();
                for (EventFilter filter : requests) {
                    if (filter.hasCountModifier()) {
                        ((CountModifier) filter.getModifier(EventManager.COUNT_MODIFIER)).setCount(count);
                    }
                }
            }
        }
    }

    private HashMap<Long, LocationContainer> pool = new HashMap<Long, LocationContainer>();

    private static final long NULL_LOCATION_ID = 0;
    /**
     * Bit 40 lies just above the 40-bit on-card id range, so ids with it set cannot clash with a
     * real location.
     */
    private static final long EXTERNAL_BREAKPOINT_MASK = 1l << 40;
    // off-card breakpoint ids start at the external breakpoint bit
    private static volatile long offCardId = EXTERNAL_BREAKPOINT_MASK;

    /**
     * Removes, through the iterator, the containers whose location the criteria accepts; the id-0
     * container with a null location is always kept.
     */
    public synchronized void clearLocations(Filter<Location> criteria) {
        Iterator<Map.Entry<Long, LocationContainer>> i = pool.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<Long, LocationContainer> e = i.next();
            Location location = e.getValue().location;
            if (location != null && criteria.accept(location)) {
                // in sync block
                i.remove();
            }
        }
    }

    public synchronized List<EventFilter> unregisterAll(Collection<Location> outForUnregisteredLocations, Filter<EventFilter> filter) {
        List<EventFilter> retVal = new ArrayList<EventFilter>();

        // Iterates a copy because unregister removes entries from pool.
        for (Map.Entry<Long, LocationContainer> e : new ArrayList<Map.Entry<Long, LocationContainer>>(pool.entrySet())) {
            if (unregister(e.getKey(), retVal, filter)) {
                outForUnregisteredLocations.add(e.getValue().location);
            }
        }
        return retVal;
    }

    public synchronized void clearAll() {
        pool.clear();
    }

    /**
     * On-card id: the package ID shifted to bit 32, ORed with the method code offset plus the
     * location offset, then cut to 40 bits. Example: package 3, code offset 0x100 and offset 0x10
     * give 0x0300000110. A location with no method gets the next counter value instead, so each
     * call returns a new id.
     */
    public static long locationToId(Location location) {
        if (location.meth == null) {
            return offCardId++;
        } else {
            int offset = (int) (location.meth.getCodeOffset() + location.offset);
            return (((long) location.cl.getPackageID() << 32)
                    | (offset & ~0L)) & 0xFFFFFFFFFFl;
        }
    }

    public synchronized boolean register(Location location, EventFilter request) {
        long breakpointID = locationToId(location);
        return register(breakpointID, location, request);
    }

    public synchronized void resetEventCountModifier() {
        for (EventFilter filter : getAllRequests(new CountBPFilter())) {
            ((CountModifier) filter.getModifier(EventManager.COUNT_MODIFIER)).resetCount();
        }
    }

    public synchronized void register(EventFilter request) {
        register(NULL_LOCATION_ID, null, request);
    }

    private synchronized boolean register(long breakpointID, Location location, EventFilter request) {
        // Off-card ids are not kept and report false, so no card command follows.
        if ((breakpointID & EXTERNAL_BREAKPOINT_MASK) != 0) {
            return false;
        }
        if (pool.containsKey(breakpointID)) {
            // Counters are synced before the new request joins; a request already present is not
            // added twice, since the set ignores duplicates.
            pool.get(breakpointID).resetCounters(request);
            pool.get(breakpointID).requests.add(request);
            return false;
        } else {
            LocationContainer container = new LocationContainer(request, location);
            pool.put(breakpointID, container);
            return true;
        }
    }

    /**
     * Every accepted request is removed and appended to outForUnregistered, even when the result
     * is false.
     */
    public synchronized boolean unregister(long id, Collection<EventFilter> outForUnregistered, Filter<EventFilter> filter) {
        LocationContainer container = pool.get(id);
        if (container == null) {
            return false;
        }
        for (Iterator<EventFilter> i = container.requests.iterator(); i.hasNext();) {
            EventFilter removed = i.next();
            if (filter.accept(removed)) {
                i.remove();
                outForUnregistered.add(removed);
            }
        }
        // A null-location container stays even when it is empty.
        if (container.requests.isEmpty() && container.location != null) {
            pool.remove(id);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the live set, not a copy; handleEventFromCard locks it while iterating. The empty
     * set returned for an unknown id cannot be modified.
     */
    public synchronized Set<EventFilter> getRequests(long id) {
        LocationContainer container = pool.get(id);
        if (container == null) {
            return Collections.emptySet();
        } else {
            return container.requests;
        }
    }
}
