/*
 * Drives a JDI debugger against the proxy and card that a JdwpFixture sets up for a TestCaps
 * package, standing in for jdb or an IDE. Each test moves the card with text commands (run, throw,
 * exit, load, unload), waits for the JDI events the proxy turns these into, and reads the card log
 * from a mark() to see which packets the proxy sent. Tests that pass false to start load the
 * package themselves with the card's load command. The cases cover attaching, breakpoints, stacks,
 * stepping, exception filters, method entry and exit, suspend and resume, and packages loaded or
 * unloaded while attached.
 */
package com.oracle.javacard.jcdebugproxy;

import static com.oracle.javacard.jcdebugproxy.JdwpFixture.line;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.jdi.ArrayType;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.ClassUnloadEvent;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.ExceptionRequest;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.MethodExitRequest;
import com.sun.jdi.request.StepRequest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A JDI debugger (as jdb or an IDE uses it) against the proxy and the stand-in card. */
public class JdwpDebuggerTest {
    /**
     * One EVENTS 01 line with any number of entries of five hex bytes, each byte written " XX", so
     * each entry takes 15 characters.
     */
    private static final Pattern BREAKPOINTS = Pattern.compile("<- EVENTS 01((?: [0-9A-F]{2}){5})*\\n");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set in start, so tearDown closes the fixture even when a test fails after it.
     */
    private JdwpFixture f;

    private JdwpFixture start(TestCaps.Pkg pkg, boolean onCard) throws Exception {
        return f = new JdwpFixture(tmp.getRoot(), pkg, onCard);
    }

    @After
    public void tearDown() throws Exception {
        if (f != null) {
            f.close();
        }
    }

    /**
     * Each frame as "method:line", joined with spaces, innermost first.
     */
    private static String frames(List<StackFrame> frames) {
        return frames.stream().map(fr -> line(fr.location())).collect(Collectors.joining(" "));
    }

    @Test
    public void attachListsClassesAndTheThreadAndAnotherDebuggerCanAttachAfterDispose() throws Exception {
        start(TestCaps.app(), true);
        List<String> names = f.vm.allClasses().stream().map(ReferenceType::name).collect(Collectors.toList());
        assertTrue(names.toString(), names.containsAll(List.of("com.example.app.Main", "java.lang.Object",
                "java.lang.Exception", "javacard.framework.Applet", "com.example.app.Main[]")));
        assertTrue(f.type("com.example.app.Main[]") instanceof ArrayType);
        assertEquals(1, f.vm.allThreads().size());
        assertEquals("main", f.thread.name());
        assertEquals(List.of(f.thread.threadGroup()), f.vm.topLevelThreadGroups());

        f.erm().createBreakpointRequest(f.main().locationsOfLine(21).get(0)).enable();
        f.vm.dispose(); // clears the card's breakpoints too
        f.attach();
        assertEquals("main", f.thread.name());
        f.card.command("run " + f.at(1, 1, false));
        f.noEvent();
        assertFalse(f.thread.isSuspended());

        f.erm().createMethodExitRequest().enable();
        f.vm.dispose();
        f.attach();
        int mark = f.mark();
        // The mark is taken after attaching, so only the packets this second request causes are
        // searched.
        f.erm().createMethodExitRequest().enable(); // the next debugger's request reaches the card again
        f.waitLog(mark, "<- EVENTS 04");
    }

    @Test
    public void unknownCommandIsAnsweredNotImplementedAndTheConnectionStays() throws Exception {
        start(TestCaps.app(), true);
        try {
            // The fixture connection must survive the NOT_IMPLEMENTED reply, which the next
            // requests prove.
            f.thread.interrupt(); // ThreadReference.Interrupt, which the proxy does not implement
            fail();
        } catch (UnsupportedOperationException expected) {
            // JDWP error NOT_IMPLEMENTED
        }
        EventRequest start = f.erm().createThreadStartRequest(); // a kind the proxy has no handler for
        start.enable();
        f.erm().deleteEventRequest(start);
        assertFalse(f.thread.isSuspended());
    }

    @Test
    public void breakpointsAtLineAndMethodStartHitAndDeletingClearsTheCard() throws Exception {
        start(TestCaps.app(), true);
        ReferenceType main = f.main();
        BreakpointRequest line21 = f.erm().createBreakpointRequest(main.locationsOfLine(21).get(0));
        BreakpointRequest entry = f.erm().createBreakpointRequest(f.method("process").location());
        line21.enable();
        entry.enable();

        f.card.command("run " + f.at(1, 1, false));
        BreakpointEvent hit = f.next(BreakpointEvent.class);
        assertEquals(line21, hit.request());
        assertEquals("process:21", line(hit.location()));
        f.vm.resume();
        f.card.command("run " + f.at(1, 2, false));
        f.noEvent();
        f.card.command("run " + f.at(1, 0, false));
        hit = f.next(BreakpointEvent.class);
        assertEquals(entry, hit.request());
        assertEquals("process:20", line(hit.location()));
        f.vm.resume();

        f.erm().deleteEventRequest(line21);
        f.card.command("run " + f.at(1, 1, false));
        f.noEvent();
    }

    @Test
    public void stackHasMethodsAndLinesWithoutRomFramesAndResumeRunsTheCard() throws Exception {
        start(TestCaps.app(), true);
        f.erm().createBreakpointRequest(f.main().locationsOfLine(31).get(0)).enable();
        // The run lists frames innermost first; the "0 5" pair between the app locations is the
        // one the stack must leave out, so four entries give three frames.
        f.card.command("run " + f.at(2, 1, false) + " " + f.at(1, 2, true) + " 0 5 " + f.at(0, 1, true));
        assertEquals("helper:31", line(f.next(BreakpointEvent.class).location()));
        assertEquals("helper:31 process:22 <init>:11", frames(f.frames()));
        assertTrue(f.thread.isSuspended());

        int mark = f.mark();
        f.vm.resume();
        f.waitLog(mark, "card: running");
        assertFalse(f.thread.isSuspended());
        // After resume, the proxy has no stack to answer with, and JDI reports the thread as not
        // suspended.
        try {
            f.thread.frames();
            fail();
        } catch (IncompatibleThreadStateException expected) {
            // a running card has no stack to give
        }
    }

    /**
     * Every run but the last must pass without an event and the last must end the step; the
     * request is deleted afterwards so the next step's request is the only one on the card.
     */
    private StepEvent step(int depth, String... runs) throws Exception {
        StepRequest step = f.erm().createStepRequest(f.thread, StepRequest.STEP_LINE, depth);
        step.addCountFilter(1); // as jdb does
        step.enable();
        f.vm.resume();
        for (int i = 0; i < runs.length - 1; i++) {
            f.card.command("run " + runs[i]);
            f.noEvent();
        }
        f.card.command("run " + runs[runs.length - 1]);
        StepEvent event = f.next(StepEvent.class);
        assertEquals(step, event.request());
        // The stop suspends only the event thread, which is what the step request asks for by
        // default.
        assertEquals(EventRequest.SUSPEND_EVENT_THREAD, f.lastSet.suspendPolicy());
        f.erm().deleteEventRequest(step);
        f.frames();
        return event;
    }

    @Test
    public void stepIntoOverAndOutStopAtTheNextFittingLocation() throws Exception {
        start(TestCaps.app(), true);
        f.erm().createBreakpointRequest(f.main().locationsOfLine(21).get(0)).enable();
        String init = f.at(0, 1, true);
        f.card.command("run " + f.at(1, 1, false) + " " + init);
        f.next(BreakpointEvent.class);
        f.frames();

        // The first run of each step is a location the step must pass over without stopping; only
        // the last one matches it.
        String helper = " " + f.at(1, 2, true) + " " + init;
        assertEquals("helper:30", line(step(StepRequest.STEP_INTO, f.at(2, 0, false) + helper).location()));
        assertEquals("helper:31", line(step(StepRequest.STEP_OVER,
                f.at(0, 0, false) + " " + f.at(2, 0, true) + helper, f.at(2, 1, false) + helper).location()));
        // Out of helper, the step ends at the line after the call in process, 22, and the stack is
        // back to two frames.
        assertEquals("process:22", line(step(StepRequest.STEP_OUT,
                f.at(2, 1, false) + helper, f.at(1, 2, false) + " " + init).location()));
        assertEquals("process:22 <init>:11", frames(f.frames()));
    }

    /**
     * The first request takes only caught Exception throws; the second takes any class but only
     * uncaught throws, so a throw with a catch location is silent and one without gives an event
     * with no catch location.
     */
    @Test
    public void exceptionEventsFollowCaughtAndUncaughtAndTheClass() throws Exception {
        start(TestCaps.app(), true);
        ReferenceType exception = f.type("java.lang.Exception");
        ExceptionRequest caught = f.erm().createExceptionRequest(exception, true, false);
        caught.enable();
        String thrown = " 0 7 "; // java.lang.Exception: package 0, class offset 7
        f.card.command("throw " + f.at(1, 1, false) + thrown + f.at(1, 3, false));
        ExceptionEvent e = f.next(ExceptionEvent.class);
        assertEquals("process:21", line(e.location()));
        assertEquals("process:23", line(e.catchLocation()));
        assertEquals(exception, e.exception().referenceType());
        f.vm.resume();
        int mark = f.mark(); // a class the request does not cover: no event, the card goes on
        f.card.command("throw " + f.at(1, 1, false) + " 0 0 " + f.at(1, 3, false));
        f.waitLog(mark, "card: running");
        f.noEvent();

        f.erm().deleteEventRequest(caught);
        f.erm().createExceptionRequest(null, false, true).enable();
        f.card.command("throw " + f.at(1, 1, false) + thrown + f.at(1, 3, false));
        f.noEvent();
        f.card.command("throw " + f.at(2, 0, false) + thrown);
        e = f.next(ExceptionEvent.class);
        assertEquals("helper:30", line(e.location()));
        assertNull(e.catchLocation());
        assertEquals(exception, e.exception().referenceType());
    }

    /** The breakpoint entries of each EVENTS packet the card got since mark. */
    private List<Integer> breakpointPackets(int mark) {
        // The mark cuts the log so earlier packets are not counted.
        List<Integer> sizes = new ArrayList<>();
        Matcher m = BREAKPOINTS.matcher(f.log.toString().substring(mark));
        while (m.find()) {
            String entries = m.group(0).substring("<- EVENTS 01".length()).trim();
            // group(0) starts with a space and ends with the newline, and trim removes both: 3
            // entries are 45 characters, 44 after trim, and (44 + 1) / 15 = 3.
            sizes.add(entries.isEmpty() ? 0 : (entries.length() + 1) / 15);
        }
        return sizes;
    }

    /**
     * Enabling the entry request sends a breakpoint at the start of each of Main's 3 methods in
     * one packet; running helper mid-method gives no event, and running its start does.
     */
    @Test
    public void methodEntryBreaksAtEveryMethodStartAndMethodExitIsReported() throws Exception {
        start(TestCaps.app(), true);
        int mark = f.mark();
        MethodEntryRequest entry = f.erm().createMethodEntryRequest();
        entry.addClassFilter("com.example.*");
        entry.enable();
        assertEquals(List.of(3), breakpointPackets(mark));

        f.card.command("run " + f.at(2, 1, false));
        f.noEvent();
        f.card.command("run " + f.at(2, 0, false) + " " + f.at(1, 2, true));
        MethodEntryEvent in = f.next(MethodEntryEvent.class);
        assertEquals(entry, in.request());
        assertEquals("helper", in.method().name());
        f.vm.resume();

        MethodExitRequest exit = f.erm().createMethodExitRequest();
        exit.addClassFilter("com.example.*");
        exit.enable();
        f.card.command("exit " + f.at(2, 1, false));
        MethodExitEvent out = f.next(MethodExitEvent.class);
        assertEquals(exit, out.request());
        assertEquals("helper:31", line(out.location()));
    }

    /**
     * Each entry takes 5 bytes after 1 leading byte, and 1 + 5n <= 255 allows at most 50 per
     * packet (1 + 5 * 51 = 256), so 60 methods need at least two packets that add up to 60.
     */
    @Test
    public void methodEntryOfManyMethodsIsSplitIntoCardPackets() throws Exception {
        TestCaps.Method[] methods = new TestCaps.Method[60];
        for (int i = 0; i < methods.length; i++) {
            methods[i] = new TestCaps.Method("m" + i, "()V", 1, 1, 100 + i);
        }
        start(new TestCaps.Pkg("com/example/app", TestCaps.APP_AID,
                new TestCaps.Cls("com/example/app/Main", "javacard/framework/Applet", methods)), true);
        int mark = f.mark();
        MethodEntryRequest entry = f.erm().createMethodEntryRequest();
        entry.addClassFilter("com.example.*");
        entry.enable();
        List<Integer> packets = breakpointPackets(mark);
        assertTrue(packets.toString(), packets.size() > 1 && packets.stream().allMatch(n -> 1 + 5 * n <= 255));
        assertEquals(60, packets.stream().mapToInt(Integer::intValue).sum());

        f.card.command("run " + f.at(55, 0, false));
        assertEquals("m55:155", line(f.next(MethodEntryEvent.class).location()));
    }

    @Test
    public void suspendAndResumeChangeTheCardState() throws Exception {
        start(TestCaps.app(), true);
        int mark = f.mark();
        f.vm.suspend();
        // Suspend sends SET_STATE 02 and resume SET_STATE 01; each wait ends on the card's log
        // line for the new state.
        assertTrue(f.waitLog(mark, "card: suspended (state request)").contains("<- SET_STATE 02"));
        assertTrue(f.thread.isSuspended());
        mark = f.mark();
        f.vm.resume();
        assertTrue(f.waitLog(mark, "card: running").contains("<- SET_STATE 01"));
        assertFalse(f.thread.isSuspended());
    }

    /**
     * Loading under APPLET_AID makes the app debuggable as package 2, and the proxy must then send
     * the prepare event, send the entry breakpoints for the new classes and accept breakpoints on
     * it.
     */
    @Test
    public void packageLoadedLaterIsPreparedTakesBreakpointsAndIsUnloaded() throws Exception {
        start(TestCaps.app(), false);
        ClassPrepareRequest prepare = f.erm().createClassPrepareRequest();
        prepare.addClassFilter("com.example.app.Main");
        prepare.enable();
        EventRequest unload = f.erm().createClassUnloadRequest();
        unload.setSuspendPolicy(EventRequest.SUSPEND_NONE);
        unload.enable();
        MethodEntryRequest entry = f.erm().createMethodEntryRequest();
        entry.addClassFilter("com.example.*");
        entry.enable();

        int mark = f.mark();
        f.card.command("load " + TestCaps.APP_AID + " " + TestCaps.APPLET_AID);
        f.waitLog(mark, "PACKAGE_INFO debuggable=[2] not-debuggable=[]");
        f.next(ClassPrepareEvent.class);
        // The event set may hold other events, so the prepare event is picked by its request.
        ClassPrepareEvent prepared = (ClassPrepareEvent) f.lastSet.stream().filter(e -> e.request() == prepare)
                .findFirst().orElseThrow(() -> new AssertionError(f.lastSet));
        assertEquals(List.of(3), breakpointPackets(mark)); // method entry of the new classes
        assertEquals("com.example.app.Main", prepared.referenceType().name());
        assertTrue(f.thread.isSuspended());
        BreakpointRequest bp = f.erm().createBreakpointRequest(prepared.referenceType().locationsOfLine(21).get(0));
        bp.enable();
        f.vm.resume();
        f.card.command("run " + f.at(1, 1, false));
        assertEquals("process:21", line(f.next(BreakpointEvent.class).location()));
        f.vm.resume();
        f.card.command("run " + f.at(2, 0, false));
        assertEquals("helper", f.next(MethodEntryEvent.class).method().name());
        f.vm.resume();

        mark = f.mark(); // the unload request does not suspend: the card goes on
        // After the unload, the app's classes vanish from allClasses, and deleting the breakpoint
        // set in it sends no CLEAR_EVENTS packet.
        f.card.command("unload 2");
        f.next(ClassUnloadEvent.class);
        List<String> unloaded = new ArrayList<>();
        f.lastSet.forEach(e -> unloaded.add(((ClassUnloadEvent) e).classSignature()));
        assertTrue(unloaded.toString(), unloaded.contains("Lcom/example/app/Main;"));
        f.waitLog(mark, "card: running");
        assertFalse(f.vm.allClasses().stream().anyMatch(t -> t.name().startsWith("com.example")));
        mark = f.mark();
        f.erm().deleteEventRequest(bp); // dropped with the package: nothing left to clear on the card
        assertFalse(f.log.toString().substring(mark).contains("CLEAR_EVENTS"));
    }

    /**
     * Loaded under a different applet AID, the app is reported not debuggable: no prepare event,
     * the card is not suspended, and its classes never show up while ROM classes do.
     */
    @Test
    public void packageLoadedByAnotherOwnerIsNotDebuggableAndNeverAppears() throws Exception {
        start(TestCaps.app(), false);
        f.vm.allClasses(); // as jdb does when it attaches
        ClassPrepareRequest prepare = f.erm().createClassPrepareRequest();
        prepare.addClassFilter("com.example.app.Main");
        prepare.enable();
        int mark = f.mark();
        f.card.command("load " + TestCaps.APP_AID + " A000000062030102");
        f.waitLog(mark, "PACKAGE_INFO debuggable=[] not-debuggable=[2]");
        f.waitLog(mark, "card: running"); // nothing to suspend for: the card goes on
        f.noEvent();
        List<String> names = f.vm.allClasses().stream().map(ReferenceType::name).collect(Collectors.toList());
        assertTrue(names.toString(), names.contains("java.lang.Object"));
        assertFalse(names.toString(), names.contains("com.example.app.Main"));
    }
}
