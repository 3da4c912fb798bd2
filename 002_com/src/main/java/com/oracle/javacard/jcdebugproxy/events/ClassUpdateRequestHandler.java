/*
 * Handles the card's package added and deleted events together with the IDE's class load, prepare
 * and unload requests. Each package event is queued and answered right away with package info, and
 * the queue is drained only when an event with ACTION_VM_STATE_CHANGED arrives. Draining updates
 * the class model, reports matching class events to the IDE, and resumes the VM unless a matched
 * request has a non-zero suspend policy. In that case the rest of the queue waits for the next
 * drain. The request map is locked on every access.
 */
package com.oracle.javacard.jcdebugproxy.events;

import com.oracle.javacard.jcdebugproxy.ClassFileTokens;
import com.oracle.javacard.jcdebugproxy.IDEClassPath;
import com.oracle.jcdebugproxy.tools.util.Utils;
import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.ClassicPacketHandler.DeliveryType;
import com.sun.javacard.debugproxy.classic.ClassicProxyProtocol;
import com.sun.javacard.debugproxy.classic.HandlerState;
import com.sun.javacard.debugproxy.classic.VmState;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class ClassUpdateRequestHandler extends EventHandlerImpl {

    /**
     * Apart from ACTION_VM_STATE_CHANGED, any package_action other than ACTION_PACKAGE_ADDED is
     * handled as a deletion.
     */
    private static final int ACTION_PACKAGE_ADDED = 0;
    private static final int ACTION_PACKAGE_DELETED = 1;
    private static final int ACTION_VM_STATE_CHANGED = 128;
    /**
     * Requests keyed by ID in insertion order, which sets the order of the reported events.
     */
    private final LinkedHashMap<Long, EventFilter> classChangeRequests = new LinkedHashMap<Long, EventFilter>();
    private final IDEClassPath idePath;

    public ClassUpdateRequestHandler(IDEClassPath path) {
        this.idePath = path;
    }

    @Override
    public DeliveryType handleClearEventRequest(long id, HandlerState state, DataOutputStream toVM) throws Exception {
        synchronized (classChangeRequests) {
            // Local only: these requests never reach the card, so nothing is sent.
            classChangeRequests.remove(id);
        }
        return DeliveryType.NONE;
    }

    @Override
    public DeliveryType handleSetEventRequest(EventFilter filter, HandlerState state, DataOutputStream toVM) throws Exception {
        Log.LOG(4, "BP:SET-CUR(0x" + Long.toHexString(filter.getID()) + "):" + filter);
        synchronized (classChangeRequests) {
            classChangeRequests.put(filter.getID(), filter);
        }
        return super.handleSetEventRequest(filter, state, toVM);
    }

    @Override
    public void handleEventFromCard(OnCardEvent event) throws Exception {
        // The mask makes a signed byte -128 compare equal to 128.
        if ((event.package_action & 0xFF) == ACTION_VM_STATE_CHANGED) {
            handleEventsQueue();
            return;

        }

        String aid = Utils.canonize(event.package_aid);
        String ownerAid = Utils.canonize(event.package_owner_aid);
        Log.LOG(3, "handleEventFromCard " + event.package_action + " id: " + event.package_index + " aid: " + aid + " owner: " + ownerAid);

        // The event is queued before the reply so that the next drain also applies it to the class
        // model.
        addToEventQueue(event);
        // The first array lists debuggable package indexes and the second the rest.
        if (event.package_action == ACTION_PACKAGE_ADDED) {
            boolean isDebuggable = isDebuggablePackage(aid, ownerAid);
            if (isDebuggable) {
                proxy.sendPackageInfo(new byte[]{event.package_index}, new byte[]{});
            } else {
                proxy.sendPackageInfo(new byte[]{}, new byte[]{event.package_index});
            }
        } else {
            // A deletion only marks the package as missing here; its classes leave the model when
            // the queue is drained.
            proxy.state().classes().markPackageExistsInVM(event.package_index, false);
        }
    }

    /**
     * A package is debuggable only when the IDE path has it with debug info and its owner AID
     * equals the trustlet install AID; a null owner or an unknown package gives false.
     */
    private boolean isDebuggablePackage(String aid, String ownerAid) {
        ClassFileTokens pack = idePath.getByAID(aid);
        boolean isOwnerDebuggedTA = ownerAid != null && ownerAid.equals(idePath.getTrustletInstallAID());
        boolean hasDebugInfo = (pack != null) && pack.hasDebugInfo();
        Log.LOG(3, "isDebuggablePackage: " + (hasDebugInfo && isOwnerDebuggedTA));
        return hasDebugInfo && isOwnerDebuggedTA;
    }

    private void addToEventQueue(OnCardEvent event) {
        LinkedList<OnCardEvent> eventQueue = proxy.state().eventQueue();
        synchronized (eventQueue) {
            eventQueue.add(event);
        }
    }

    private OnCardEvent removeFromQueue() {
        LinkedList<OnCardEvent> eventQueue = proxy.state().eventQueue();
        OnCardEvent event;
        synchronized (eventQueue) {
            // An empty queue yields null, which ends the drain loop.
            event = eventQueue.isEmpty() ? null : eventQueue.remove();
        }
        return event;
    }

    /**
     * Example: with three queued events where the second matches a request with suspend policy 2,
     * the loop stops after the second, the third stays queued, and the VM stays suspended for the
     * IDE.
     */
    void handleEventsQueue() throws Exception {
        boolean doResume = true;
        try {
            OnCardEvent event;
            while (doResume && ((event = removeFromQueue()) != null)) {
                String aid = Utils.canonize(event.package_aid);
                String ownerAid = Utils.canonize(event.package_owner_aid);
                Log.LOG(3, "handleEventsQueue " + event.package_action + " id: " + event.package_index + " aid: " + aid + " owner: " + ownerAid);
                if (event.package_action == ACTION_PACKAGE_ADDED) {

                    boolean isDebuggable = isDebuggablePackage(aid, ownerAid);
                    if (isDebuggable) {
                        ClassFileTokens pack = idePath.getByAID(aid);
                        // The package is added and its superclasses resolved before
                        // classesAreLoaded matches requests against its classes.
                        proxy.state().classes().addLoadedPackage(event.package_index, pack);
                        proxy.state().classes().resolveDirectSuperClasses();
                        doResume = classesAreLoaded(Arrays.asList(pack.getClasses()));
                        proxy.sendPackageInfo(new byte[]{event.package_index}, new byte[]{});
                    } else {
                        proxy.sendPackageInfo(new byte[]{}, new byte[]{event.package_index});
                    }
                } else { // unloaded package
                    List<ClassDebugInfo> unloadedClasses = proxy.state().classes().removePackage(event.package_index);
                    doResume = classesAreUnloaded(unloadedClasses);
                }
            }
        } finally {
            // This also runs on an exception, resuming the VM unless a suspend was already asked
            // for.
            if (doResume) {
                proxy.requestVMStateChange(VmState.State.RUNNING);
            }
        }
    }

    /**
     * Reports ClassLoaded matches first, then ClassPrepared, in one batch carrying the highest
     * suspend policy among them; for example, policies 0 and 2 send 2 and return false. An empty
     * batch is still sent with policy 0 and returns true.
     */
    private boolean classesAreLoaded(List<ClassDebugInfo> list) throws Exception {
        ArrayList<ClassEvent> events = new ArrayList<>();
        filter(events, Kind.ClassLoaded, list);
        filter(events, Kind.ClassPrepared, list);

        int suspendPolicy = 0;
        for (ClassEvent e : events) {
            Log.LOG(4, "CE:HIT-CUR:" + e);
            suspendPolicy = Math.max(suspendPolicy, e.suspendPolicy);
        }
        Log.LOG(3, "ClassUpdateRequestHandler.classesAreLoaded");
        for (Object elem : events) {
            Log.LOG(3, elem.toString());
        }
        proxy.sendEventsToIDE((byte) suspendPolicy, events);
        return suspendPolicy == 0;
    }

    private List<ClassEvent> filter(List<ClassEvent> out, Kind kind, List<ClassDebugInfo> classes) {
        // One template is reused with its clInfo switched per class, so events come out grouped by
        // request, then by class.
        OnCardEvent template = new OnCardEvent();
        template.threadID = ClassicProxyProtocol.THREAD_ID;
        synchronized (classChangeRequests) {
            for (EventFilter filter : classChangeRequests.values()) {
                for (ClassDebugInfo cl : classes) {
                    template.clInfo = cl;
                    if (filter.getKind() == kind && filter.filter(template)) {
                        // Events carry the IDE's request id, not the local ID.
                        int ideId = proxy.state().getIDERequestId(filter.getID());
                        ClassEvent clEvent = new ClassEvent(filter.getSuspendPolicy(), filter.getKind(), ideId, cl);
                        Log.LOG(3, "filter add: " + kind.name() + " for " + cl.getClassName());
                        out.add(clEvent);

                    }
                }
            }
        }
        return out;
    }

    /**
     * Works like classesAreLoaded for ClassUnloaded requests; true means the VM may resume.
     */
    public boolean classesAreUnloaded(List<ClassDebugInfo> list) {
        ArrayList<ClassEvent> events = new ArrayList<>();
        filter(events, Kind.ClassUnloaded, list);

        int suspendPolicy = 0;
        for (ClassEvent e : events) {
            suspendPolicy = Math.max(suspendPolicy, e.suspendPolicy);
        }
        proxy.sendEventsToIDE((byte) suspendPolicy, events);
        Log.LOG(3, "BP:HIT-CUR:END:" + (suspendPolicy == 0));
        return suspendPolicy == 0;
    }

    @Override
    public void clear() throws Exception {
        // Clears the inherited state first, then the local requests.
        super.clear();
        synchronized (classChangeRequests) {
            classChangeRequests.clear();
        }
    }
}
