/*
 * Answers the debugger's JDWP commands inside the proxy rather than on the card. register binds
 * each (command set, command) pair to a handler. A ReplyHandler forwards nothing to the card and
 * writes the whole answer in processResponseData from the command data. A ClassHandler hands the
 * class given to handleClass to a lambda, and AllClassesHandler lists the pool. The thread
 * commands describe a single thread in a single group and read the stack only while the card is
 * suspended. Suspend and Resume go through changeState, which asks the card for the state and then
 * polls for it.
 */
package com.sun.javacard.debugproxy.classic.handlers;

import com.oracle.javacard.jcdebugproxy.IDEClassPath;
import com.sun.javacard.debugproxy.classic.ClassicPacketHandler;
import com.sun.javacard.debugproxy.classic.ClassicProxyProtocol;
import com.sun.javacard.debugproxy.classic.HandlerState;
import com.sun.javacard.debugproxy.classic.InvalidRequestException;
import com.sun.javacard.debugproxy.classic.VMPacketHandler;
import com.sun.javacard.debugproxy.classic.VmState;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.MethodDebugInfo;
import com.sun.javacard.debugproxy.classparser.VMClassPool;
import com.sun.javacard.debugproxy.types.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.List;

import static com.sun.javacard.debugproxy.comm.EncodingUtils.writeString;

/**
 * The JDWP commands the proxy answers from its class pool and the card's state, registered by
 * (command set, command).
 */
public class JdwpHandlers {

    /**
     * JDWP 1.4. The Version command reports it both as two ints and as the string "1.4".
     */
    private static final int JDWP_MAJOR = 1;
    private static final int JDWP_MINOR = 4;
    /**
     * Every id the proxy writes is a four-byte int, so IDSizes reports 4 for all five id kinds.
     */
    private static final int ID_SIZE = 4;
    /**
     * These are JDWP ThreadStatus.RUNNING and SuspendStatus.SUSPENDED. The thread is always
     * reported as running, and only the suspend flag follows the card.
     */
    private static final int THREAD_STATUS_RUNNING = 1;
    private static final int SUSPEND_STATUS_SUSPENDED = 1;
    private static final short THREAD_NOT_SUSPENDED = 13;
    private static final short INVALID_OBJECT = 20;
    private static final short ABSENT_INFORMATION = 101;
    /**
     * How long changeState waits for the card to report the requested state before it returns
     * anyway.
     */
    private static final long STATE_CHANGE_MILLIS = 2000;

    /**
     * A reply written from the debugger's command data alone.
     */
    interface Reply {
        void reply(ClassicProxyProtocol proxy, DataInputStream fromIde, DataOutputStream toIde) throws Exception;
    }

    /**
     * A reply about the class whose id starts the command data.
     */
    interface ClassReply {
        void reply(ClassicProxyProtocol proxy, DataInputStream fromIde, DataOutputStream toIde, ClassDebugInfo cl) throws Exception;
    }

    /**
     * Answered by the proxy itself: nothing goes to the card.
     */
    static class ReplyHandler extends ClassicPacketHandlerImpl {
        private final Reply reply;

        ReplyHandler(Reply reply) {
            super(VMPacketHandler.CommandCode.NONE);
            this.reply = reply;
        }

        @Override
        public ClassicPacketHandler.DeliveryType handleRequest(HandlerState state, DataOutputStream toVm) {
            // NONE means nothing goes to the card for this command.
            return ClassicPacketHandler.DeliveryType.NONE;
        }

        @Override
        public void processResponseData(HandlerState state, DataInputStream fromVm, int length) throws Exception {
            // Reads whatever command data is left in state.in and writes the answer into
            // state.out, this command's reply buffer.
            reply.reply(proxy, state.in, state.out);
        }
    }

    static class ClassHandler extends ClassInfoPacketHandler {
        private final ClassReply reply;

        ClassHandler(String name, ClassReply reply) {
            super(name);
            this.reply = reply;
        }

        @Override
        public void handleClass(DataInputStream fromIde, DataOutputStream toIde, int cid, ClassDebugInfo classFile) throws Exception {
            reply.reply(proxy, fromIde, toIde, classFile);
        }
    }

    /**
     * AllClasses: the card's package list is read once, then the classes come from the pool.
     */
    static class AllClassesHandler extends ClassAccessHandler {

        AllClassesHandler(IDEClassPath idePath) {
            super(idePath.getPackages());
        }

        @Override
        public void processParameters(DataOutputStream out, HashMap<String, Object> args) throws Exception {
            // These are only the classes of packages marked as on the card, without duplicates, in
            // package index order.
            List<ClassDebugInfo> classes = proxy.state().classes().getClasses();
            out.writeInt(classes.size());
            for (ClassDebugInfo cl : classes) {
                VMClassPool.writeClass(out, cl);
            }
        }
    }

    public static void register(ClassicProxyProtocol proxy, IDEClassPath idePath) {
        // VirtualMachine
        proxy.register(1, 1, new ReplyHandler((p, in, out) -> {
            writeString(out, "Java Card VM through the debug proxy");
            out.writeInt(JDWP_MAJOR);
            out.writeInt(JDWP_MINOR);
            writeString(out, JDWP_MAJOR + "." + JDWP_MINOR);
            writeString(out, "Java Card VM");
        }));
        proxy.register(1, 3, new AllClassesHandler(idePath));
        // AllThreads: a count of one, then the single thread id.
        proxy.register(1, 4, new ReplyHandler((p, in, out) -> {
            out.writeInt(1);
            out.writeInt(ClassicProxyProtocol.THREAD_ID);
        }));
        proxy.register(1, 5, new ReplyHandler((p, in, out) -> {
            out.writeInt(1);
            out.writeInt(ClassicProxyProtocol.THREAD_GROUP_ID);
        }));
        // Dispose clears every event request and writes no reply data.
        proxy.register(1, 6, new ReplyHandler((p, in, out) -> p.getEventManager().clearAll()));
        proxy.register(1, 7, new ReplyHandler((p, in, out) -> {
            // IDSizes, in JDWP order: fieldID, methodID, objectID, referenceTypeID, frameID.
            for (int i = 0; i < 5; i++) {
                out.writeInt(ID_SIZE);
            }
        }));
        // Suspend and Resume have empty replies. The reply goes out once changeState returns,
        // whether or not the card reached the state within the wait.
        proxy.register(1, 8, new ReplyHandler((p, in, out) -> changeState(p, VmState.State.SUSPENDED)));
        proxy.register(1, 9, new ReplyHandler((p, in, out) -> changeState(p, VmState.State.RUNNING)));
        proxy.register(1, 13, new ReplyHandler((p, in, out) -> {
            // ClassPaths: the base directory is the proxy's working directory, followed by empty
            // classpath and bootclasspath lists.
            writeString(out, System.getProperty("user.dir"));
            out.writeInt(0);
            out.writeInt(0);
        }));
        // CapabilitiesNew: 32 booleans, all false, so the debugger uses none of the optional
        // features.
        proxy.register(1, 17, new ReplyHandler((p, in, out) -> out.write(new byte[32])));

        // ReferenceType
        proxy.register(2, 5, new ClassHandler("Methods", (p, in, out, cl) -> {
            List<MethodDebugInfo> methods = cl.getAllMethodInfo();
            out.writeInt(methods.size());
            for (MethodDebugInfo meth : methods) {
                out.writeInt(meth.getID());
                writeString(out, meth.getName());
                writeString(out, meth.getSignatureRaw());
                out.writeInt(meth.getAccessFlags());
            }
        }));
        proxy.register(2, 7, new ClassHandler("SourceFile", (p, in, out, cl) -> {
            if (cl.getSourceFileName() == null) {
                // A class without a source file name fails with ABSENT_INFORMATION instead of
                // writing a string.
                throw new InvalidRequestException(ABSENT_INFORMATION);
            }
            writeString(out, cl.getSourceFileName());
        }));

        // Method
        proxy.register(6, 1, new ClassHandler("LineTable", (p, in, out, cl) -> {
            // The method id in the command is the index that getMethodInfoByIndex takes.
            MethodDebugInfo meth = cl.getMethodInfoByIndex(in.readInt());
            int[][] lines = meth.getBreakableLineNumbers();
            // Start is 0 and end is the last code index. For a code length of 10, end is 9.
            // Zero-length code gives 0, not −1.
            out.writeLong(0);
            out.writeLong(Math.max(0, meth.getCodeAttributeLength() - 1));
            out.writeInt(lines.length);
            // Each entry reverses the table's order: the code index comes first as a long, then
            // the line number. A row {12, 4} gives lineCodeIndex 4 and lineNumber 12.
            for (int[] line : lines) {
                out.writeLong(line[1]);
                out.writeInt(line[0]);
            }
        }));

        // ObjectReference
        proxy.register(9, 1, new ReplyHandler((p, in, out) -> {
            // ReferenceType: the proxy maps the object id to its class, and an unknown id gives
            // INVALID_OBJECT.
            ClassDebugInfo type = p.getObjectType(in.readInt());
            if (type == null) {
                throw new InvalidRequestException(INVALID_OBJECT);
            }
            out.writeByte(type.getJDWPTypeTag());
            out.writeInt(type.getClassID());
        }));

        // ThreadReference and ThreadGroupReference: the card's one thread in its one group
        proxy.register(11, 1, new ReplyHandler((p, in, out) -> writeString(out, "main")));
        proxy.register(11, 4, new ReplyHandler((p, in, out) -> {
            out.writeInt(THREAD_STATUS_RUNNING);
            out.writeInt(p.state().getState() == VmState.State.SUSPENDED ? SUSPEND_STATUS_SUSPENDED : 0);
        }));
        proxy.register(11, 5, new ReplyHandler((p, in, out) -> out.writeInt(ClassicProxyProtocol.THREAD_GROUP_ID)));
        proxy.register(11, 6, new ReplyHandler((p, in, out) -> {
            // Skips the thread id, since there is only one thread.
            in.readInt();
            // The stack is fetched before start and length are read, so a card that is not
            // suspended fails the command first.
            Location[] stack = stack(p);
            int start = in.readInt();
            int length = in.readInt();
            // A length of −1 asks for every frame from start. With a stack of 5 and start 1,
            // length 2 gives end 3 and writes frames 1 and 2, while length −1 gives end 5 and
            // writes four frames.
            int end = length < 0 ? stack.length : Math.min(stack.length, start + length);
            // A start past the end writes a count of 0 and no frames.
            out.writeInt(Math.max(0, end - start));
            for (int i = start; i < end; i++) {
                // The frame id is the frame's position in the stack.
                out.writeInt(i);
                stack[i].write(out);
            }
        }));
        // FrameCount fails in the same way as Frames when the card is not suspended.
        proxy.register(11, 7, new ReplyHandler((p, in, out) -> out.writeInt(stack(p).length)));
        proxy.register(12, 1, new ReplyHandler((p, in, out) -> writeString(out, "card")));
        // Children: one child thread and no child groups.
        proxy.register(12, 3, new ReplyHandler((p, in, out) -> {
            out.writeInt(1);
            out.writeInt(ClassicProxyProtocol.THREAD_ID);
            out.writeInt(0);
        }));
    }

    /**
     * The card's stack; a card that is not suspended has none to give.
     */
    private static Location[] stack(ClassicProxyProtocol proxy) {
        if (proxy.state().getState() != VmState.State.SUSPENDED) {
            throw new InvalidRequestException(THREAD_NOT_SUSPENDED);
        }
        return proxy.state().getStack();
    }

    /**
     * Asks the card for the state, unless it is in it, and waits a little for the card to report
     * the change.
     */
    private static void changeState(ClassicProxyProtocol proxy, VmState.State newState) throws Exception {
        // If the card is already in the state, this returns at once without asking the card.
        if (proxy.state().getState() == newState) {
            return;
        }
        proxy.requestVMStateChange(newState);
        // Polls every 10 ms for up to STATE_CHANGE_MILLIS. The loop only reads the state, so the
        // change has to arrive from elsewhere while it sleeps. On timeout it returns without an
        // error.
        long end = System.currentTimeMillis() + STATE_CHANGE_MILLIS;
        while (proxy.state().getState() != newState && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }
}
