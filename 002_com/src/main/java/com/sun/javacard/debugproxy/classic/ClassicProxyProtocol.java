/*
 * Bridges a JDWP debugger on a TCP port and the card VM. start launches two threads. The card
 * reader thread sends STATE_CHANGED and GET_STACK packets to the event manager through a
 * single-thread executor, and queues every other packet as the answer to the one pending
 * sendToVmSync. The debugger thread does the handshake, reads command packets, runs the handler
 * registered under set << 8 | command (with card round trips in between), and writes the reply.
 * setVm and init need to run before start, because both threads use the VM connection and the
 * event manager that init creates. close can be called any number of times, and only the first
 * call tears down and reports TERMINATED.
 */
package com.sun.javacard.debugproxy.classic;

import com.oracle.javacard.jcdebugproxy.IDEClassPath;
import com.oracle.javacard.jcdebugproxy.events.EventManager;
import com.sun.javacard.debugproxy.Log;
import com.sun.javacard.debugproxy.classic.handlers.ClassicPacketHandlerImpl;
import com.sun.javacard.debugproxy.classic.handlers.JdwpHandlers;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.VMClassPool;
import com.sun.javacard.debugproxy.comm.ByteArrayDataOutputStream;
import com.sun.javacard.debugproxy.comm.StreamVMConnection;
import com.sun.javacard.debugproxy.types.PacketElement;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The proxy itself: serves a JDWP debugger on the IDE port and talks to the card VM over its own
 * protocol, each debugger command going through the handler registered for it.
 */
public class ClassicProxyProtocol {

    public enum ConnectionState {
        TERMINATED
    }

    public interface ProxyStateChangeListener {
        void stateChanged(ConnectionState newState);
    }

    /** the one thread of the card */
    public static final int THREAD_ID = 0xFFFFFFE1;
    /** the one thread group of the card */
    public static final int THREAD_GROUP_ID = 0xFFFFFFE2;

    /**
     * Both sides send these 14 ASCII bytes before any packet.
     */
    private static final String HANDSHAKE = "JDWP-Handshake";
    /**
     * Event/Composite, the JDWP command the proxy uses to send events to the debugger.
     */
    private static final int EVENT_COMMAND_SET = 64;
    private static final int COMPOSITE_COMMAND = 100;
    /**
     * Flags bit that marks a JDWP packet as a reply.
     */
    private static final int REPLY_FLAG = 0x80;
    /**
     * JDWP error codes used in replies.
     */
    private static final short NOT_IMPLEMENTED = 99;
    private static final short INTERNAL = 113;
    /**
     * How long sendToVmSync waits for the card before giving up.
     */
    private static final long CARD_ANSWER_SECONDS = 30;
    /**
     * Marker that close puts on the answer queue. It is checked by identity, so a genuine empty
     * answer is never mistaken for it.
     */
    private static final byte[] CLOSED = new byte[0];

    private final int idePort;
    private final IDEClassPath idePath;
    private final VmState state = new VmState(new VMClassPool());
    /**
     * Keyed by set << 8 | command; for example, 15/1 gives 0x0F01.
     */
    private final HashMap<Integer, ClassicPacketHandler> handlers = new HashMap<Integer, ClassicPacketHandler>();
    /**
     * A copy-on-write list lets listeners be added while others are being notified.
     */
    private final List<ProxyStateChangeListener> listeners = new CopyOnWriteArrayList<ProxyStateChangeListener>();
    /**
     * The card reader thread adds answers and sendToVmSync takes them.
     */
    private final BlockingQueue<byte[]> answers = new LinkedBlockingQueue<byte[]>();
    /**
     * Serializes card commands, so at most one answer is awaited at a time and the next non-event
     * packet belongs to it.
     */
    private final Object vmLock = new Object();
    private final Object ideLock = new Object();
    /**
     * Card events run one at a time in arrival order, off the reader thread, so the reader can
     * keep queuing answers while an event is being handled. The thread is a daemon, so it does not
     * keep the JVM alive.
     */
    private final ExecutorService cardEvents = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "card events");
        thread.setDaemon(true);
        return thread;
    });

    private final Map<Integer, ClassDebugInfo> objectTypes = new ConcurrentHashMap<Integer, ClassDebugInfo>();
    private StreamVMConnection vm;
    private File restoreDir;
    private EventManager eventManager;
    private ServerSocket ideServer;
    /**
     * Null while no debugger is attached. The debugger thread sets it, and event senders read it.
     */
    private volatile DataOutputStream toIde;
    private volatile boolean closed = false;
    /**
     * Ids for commands the proxy itself sends to the debugger. They are only incremented under
     * ideLock.
     */
    private int ideCommandId = 0;

    public ClassicProxyProtocol(int idePort, IDEClassPath idePath) {
        this.idePort = idePort;
        this.idePath = idePath;
    }

    /**
     * Reads a debug-info file (see genDebugInfo) into the class pool; null reads nothing.
     */
    public void setInitImage(File image) throws IOException {
        if (image == null) {
            return;
        }
        try (InputStream in = new FileInputStream(image)) {
            state.classes().readImage(in);
        } catch (ClassNotFoundException e) {
            throw new IOException(image + " is not a debug-info file", e);
        }
        Log.LOG(3, "debug info read from " + image);
    }

    public void setVm(StreamVMConnection vm) {
        this.vm = vm;
    }

    public void setRestoreDir(File restoreDir) {
        this.restoreDir = restoreDir;
    }

    public VmState state() {
        return state;
    }

    public IDEClassPath getIDEClassPath() {
        return idePath;
    }

    /**
     * Remembers the class of an object the card reported, such as a thrown exception.
     */
    public void setObjectType(int objectId, ClassDebugInfo type) {
        if (type != null) {
            objectTypes.put(objectId, type);
        }
    }

    /**
     * The class of an object the card reported; the card's thread and thread group are
     * java.lang.Object, the only class the card has for them.
     */
    public ClassDebugInfo getObjectType(int objectId) {
        if (objectId == THREAD_ID || objectId == THREAD_GROUP_ID) {
            return state.classes().getSystemClass();
        }
        return objectTypes.get(objectId);
    }

    public void addProxyStateChangeListener(ProxyStateChangeListener listener) {
        listeners.add(listener);
    }

    private void fireStateChanged(ConnectionState newState) {
        Log.LOG(3, "proxy: " + newState);
        for (ProxyStateChangeListener listener : listeners) {
            listener.stateChanged(newState);
        }
    }

    /**
     * Creates the event manager and registers the command handlers.
     */
    public void init() {
        // The event manager must exist before the EventRequest handlers below are registered with
        // it.
        eventManager = new EventManager(this);
        JdwpHandlers.register(this, idePath);
        // These go in after JdwpHandlers, so they replace any handler it put under set 15,
        // commands 1 to 3.
        register(15, 1, eventManager);
        register(15, 2, eventManager.getClearHandler());
        register(15, 3, eventManager.getClearAllBreakpointsHandler());
        // Every handler registered so far must be a ClassicPacketHandlerImpl, or this cast fails.
        // Handlers registered after init do not get init called.
        for (ClassicPacketHandler handler : handlers.values()) {
            ((ClassicPacketHandlerImpl) handler).init(this);
        }
    }

    public void register(int commandSet, int command, ClassicPacketHandler handler) {
        handlers.put(commandSet << 8 | command, handler);
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    /**
     * Starts reading the card and listening for a debugger; false without a card connection.
     */
    public boolean start() throws IOException {
        if (vm == null) {
            return false;
        }
        // The port is bound here, so a port already in use fails with an IOException before any
        // thread starts.
        ideServer = new ServerSocket(idePort);
        // The reader is not a daemon, so it keeps the JVM running while the card connection is
        // open.
        Thread reader = new Thread(this::readCard, "card reader");
        reader.start();
        Thread ideThread = new Thread(this::serveDebuggers, "debugger");
        ideThread.setDaemon(true);
        ideThread.start();
        return true;
    }

    private void readCard() {
        DataInputStream in = vm.getInputStream();
        try {
            while (!closed) {
                // A card packet is a tag byte, a length byte and that many payload bytes.
                int tag = in.readUnsignedByte();
                byte[] packet = new byte[1 + in.readUnsignedByte()];
                // The length byte is kept in front, so the event manager's parser reads the length
                // first.
                packet[0] = (byte) (packet.length - 1);
                in.readFully(packet, 1, packet.length - 1);
                VMPacketHandler.CommandCode code = VMPacketHandler.CommandCode.findByTag(tag);
                if (code == VMPacketHandler.CommandCode.STATE_CHANGED || code == VMPacketHandler.CommandCode.GET_STACK) {
                    cardEvents.execute(() -> {
                        try {
                            eventManager.parsePacketFromCard(code, new DataInputStream(new ByteArrayInputStream(packet)));
                        } catch (Exception e) {
                            Log.LOG(1, "card event " + code + ": " + e);
                        }
                    });
                } else {
                    // Answers are queued without the length byte; the caller's stream holds only
                    // the payload.
                    byte[] payload = new byte[packet.length - 1];
                    System.arraycopy(packet, 1, payload, 0, payload.length);
                    answers.add(payload);
                }
            }
        } catch (IOException e) {
            Log.LOG(3, "the card closed the connection");
        } finally {
            // Whatever ends the loop, including end of stream, the proxy closes.
            close();
        }
    }

    /**
     * Sends one card command and waits for the card's answer; returns the answer's payload.
     */
    public DataInputStream sendToVmSync(byte[] packet) throws IOException {
        synchronized (vmLock) {
            if (closed) {
                throw new IOException("the card connection is closed");
            }
            // Drops answers left over from a command that timed out earlier, so they are not taken
            // as this command's answer.
            answers.clear();
            DataOutputStream out = vm.getOutputStream();
            out.write(packet);
            out.flush();
            byte[] answer;
            try {
                answer = answers.poll(CARD_ANSWER_SECONDS, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new InterruptedIOException("interrupted while waiting for the card");
            }
            // null means the 30 seconds ran out, and CLOSED means close ran during the wait.
            if (answer == null || answer == CLOSED) {
                throw new IOException("no answer from the card");
            }
            return new DataInputStream(new ByteArrayInputStream(answer));
        }
    }

    /**
     * Sends one card command; the callback, if any, gets the card's answer.
     */
    public void sendToVm(byte[] packet, Consumer<DataInputStream> callback) throws IOException {
        // This blocks until the answer arrives, and the callback then runs on the caller's thread.
        DataInputStream answer = sendToVmSync(packet);
        if (callback != null) {
            callback.accept(answer);
        }
    }

    private DataInputStream sendToVm(VMPacketHandler.CommandCode code, byte[] payload) throws IOException {
        // The packet is the tag, a one-byte length and the payload, so the payload must be at most
        // 255 bytes. For example, a 2-byte payload makes a 4-byte packet.
        byte[] packet = new byte[payload.length + 2];
        packet[0] = code.getCode();
        packet[1] = (byte) payload.length;
        System.arraycopy(payload, 0, packet, 2, payload.length);
        return sendToVmSync(packet);
    }

    /**
     * Asks the card to run or suspend (SET_STATE).
     */
    public void requestVMStateChange(VmState.State newState) throws IOException {
        ByteArrayDataOutputStream payload = new ByteArrayDataOutputStream();
        try {
            // The event manager writes the SET_STATE payload for the new state.
            eventManager.requestVMStateChange(newState, null, payload);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        sendToVm(VMPacketHandler.CommandCode.SET_STATE, payload.toByteArray());
    }

    /**
     * Tells the card which packages, by index, have debug info (PACKAGE_INFO).
     */
    public void sendPackageInfo(byte[] debuggable, byte[] notDebuggable) throws IOException {
        ByteArrayDataOutputStream payload = new ByteArrayDataOutputStream();
        // Each list is preceded by its count byte. For example, debuggable {0, 2} and
        // notDebuggable {1} give 02 00 02 01 01.
        payload.writeByte(debuggable.length);
        payload.write(debuggable);
        payload.writeByte(notDebuggable.length);
        payload.write(notDebuggable);
        sendToVm(VMPacketHandler.CommandCode.PACKAGE_INFO, payload.toByteArray());
    }

    /**
     * Writes the debug-info file: what the pool knows of the packages without debug info.
     */
    public void genDebugInfo(String fileName) throws IOException {
        try (OutputStream out = new FileOutputStream(fileName)) {
            state.classes().writeImage(out);
        }
        Log.LOG(2, "debug info written to " + fileName);
    }

    public boolean isConnectedToIde() {
        return toIde != null;
    }

    /**
     * Sends the events to the debugger in one Event/Composite command; nothing when there are no
     * events or no debugger.
     */
    public void sendEventsToIDE(byte suspendPolicy, Collection<? extends PacketElement> events) {
        if (events.isEmpty() || !isConnectedToIde()) {
            return;
        }
        try {
            ByteArrayDataOutputStream data = new ByteArrayDataOutputStream();
            // Composite layout: the suspend policy byte, an int count, then each event.
            data.writeByte(suspendPolicy);
            data.writeInt(events.size());
            for (PacketElement event : events) {
                event.write(data);
            }
            // The lock makes the id increment and its use one step for concurrent senders.
            synchronized (ideLock) {
                writeToIde(++ideCommandId, 0, EVENT_COMMAND_SET << 8 | COMPOSITE_COMMAND, data.toByteArray());
            }
        } catch (IOException e) {
            Log.LOG(1, "cannot send events to the debugger: " + e);
        }
    }

    /**
     * One packet to the debugger: a command (set and command in the low 16 bits) or, with the
     * reply flag, a reply (the error code there).
     */
    private void writeToIde(int id, int flags, int codeOrError, byte[] data) throws IOException {
        // A local copy is taken so that toIde cannot turn null between the check and the writes.
        DataOutputStream out = toIde;
        if (out == null) {
            return;
        }
        // Locking on the stream keeps an event command and a reply from the debugger thread from
        // interleaving their bytes.
        synchronized (out) {
            // The JDWP header is 11 bytes: a 4-byte length, a 4-byte id, the flags byte and a
            // 2-byte command or error. For example, 5 data bytes give a length of 16.
            out.writeInt(11 + data.length);
            out.writeInt(id);
            out.writeByte(flags);
            out.writeShort(codeOrError);
            out.write(data);
            out.flush();
        }
    }

    private void serveDebuggers() {
        while (!closed) {
            // One debugger is served at a time. Closing the server socket makes accept throw, and
            // the closed flag then ends the loop.
            try (Socket socket = ideServer.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] handshake = new byte[HANDSHAKE.length()];
                in.readFully(handshake);
                if (!HANDSHAKE.equals(new String(handshake, StandardCharsets.US_ASCII))) {
                    // A wrong handshake closes the socket and the loop waits for the next
                    // debugger.
                    continue;
                }
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.write(handshake);
                out.flush();
                toIde = out;
                Log.LOG(3, "debugger attached");
                serveCommands(in);
            } catch (IOException e) {
                Log.LOG(3, "debugger connection: " + e.getMessage());
            } finally {
                if (toIde != null) {
                    toIde = null;
                    // Event requests from the detached debugger are dropped.
                    eventManager.clearAll();
                    Log.LOG(3, "debugger detached");
                }
            }
        }
    }

    private void serveCommands(DataInputStream in) throws IOException {
        while (true) {
            // The length in the packet includes the 11-byte header.
            byte[] data = new byte[in.readInt() - 11];
            int id = in.readInt();
            int flags = in.readUnsignedByte();
            int command = in.readUnsignedShort();
            in.readFully(data);
            if ((flags & REPLY_FLAG) != 0) {
                // Replies from the debugger are ignored, since the proxy waits for none.
                continue;
            }
            // The handler reads the command data from this state and writes its reply into
            // handlerState.out.
            HandlerState handlerState = new HandlerState(new DataInputStream(new ByteArrayInputStream(data)));
            short error = 0;
            try {
                handle(command, handlerState);
            } catch (InvalidRequestException e) {
                // The exception carries the JDWP error code to send back.
                error = e.getCode();
            } catch (Exception e) {
                Log.LOG(1, "command " + (command >> 8) + "/" + (command & 0xFF) + ": " + e);
                error = INTERNAL;
            }
            // An error reply carries no data. The loop ends only when a read throws, for example
            // when the debugger disconnects.
            writeToIde(id, REPLY_FLAG, error, error == 0 ? handlerState.out.toByteArray() : new byte[0]);
        }
    }

    private void handle(int command, HandlerState handlerState) throws Exception {
        ClassicPacketHandler handler = handlers.get(command);
        if (handler == null) {
            Log.LOG(3, "not implemented: " + (command >> 8) + "/" + (command & 0xFF));
            throw new InvalidRequestException(NOT_IMPLEMENTED);
        }
        do {
            ByteArrayDataOutputStream toVm = new ByteArrayDataOutputStream();
            handlerState.receipt = handler.handleRequest(handlerState, toVm);
            // With NONE the handler gets an empty stream and a length of 0.
            DataInputStream fromVm = new DataInputStream(new ByteArrayInputStream(new byte[0]));
            if (handlerState.receipt != ClassicPacketHandler.DeliveryType.NONE) {
                fromVm = sendToVm(handler.getCommandCode(), toVm.toByteArray());
            }
            // For a ByteArrayInputStream, available() is the whole answer payload length.
            handler.processResponseData(handlerState, fromVm, fromVm.available());
        } while (handlerState.receipt == ClassicPacketHandler.DeliveryType.NOT_COMPLETED);
    }

    /**
     * Closes both connections; the proxy is then TERMINATED.
     */
    public void close() {
        // The check and the set happen together, so when the reader's finally and another caller
        // race, only one of them tears down.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        // This wakes a sendToVmSync that is waiting, so it fails at once instead of after the
        // timeout.
        answers.add(CLOSED);
        // Events already queued still run, but no new ones are accepted.
        cardEvents.shutdown();
        try {
            if (vm != null) {
                vm.close();
            }
            if (ideServer != null) {
                // This makes the blocked accept in serveDebuggers throw, which ends that thread.
                ideServer.close();
            }
        } catch (IOException e) {
            Log.LOG(3, "close: " + e);
        }
        fireStateChanged(ConnectionState.TERMINATED);
    }
}
