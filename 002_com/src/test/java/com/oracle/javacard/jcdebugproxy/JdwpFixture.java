package com.oracle.javacard.jcdebugproxy;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import cardvm.StandInCardVm;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.InternalException;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.request.EventRequestManager;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A stand-in card with java/lang (index 0), javacard/framework (1) and, unless left out, the
 * package under test (2), the proxy embedded on a free port the way a host tool runs it
 * (DebugProxyToolInterface: setters, init(Logger), run()), and a JDI debugger attached to it.
 */
class JdwpFixture {
    /**
     * The card's packages are added in this order: java/lang, javacard/framework, then the package
     * under test, so the package under test is third and index starts at APP.
     */
    static final String LANG_AID = "A0000000620001";
    static final String FW_AID = "A0000000620101";
    static final int APP = 2;

    final ByteArrayOutputStream log = new ByteArrayOutputStream();
    final StandInCardVm card = new StandInCardVm(0, new PrintStream(log, true));
    final TestCaps.Pkg pkg;
    final DebugProxyMain tool = new DebugProxyMain();
    final int port;
    int index = APP;
    VirtualMachine vm;
    ThreadReference thread;
    EventSet lastSet;

    JdwpFixture(File dir, TestCaps.Pkg pkg, boolean onCard) throws Exception {
        this.pkg = pkg;
        File exp = new File(dir, "exp");
        TestCaps.exportFile(new File(exp, "java/lang/javacard/lang.exp"), "java/lang", LANG_AID,
                new String[]{"0", "1", "java/lang/Object"}, new String[]{"1", "1", "java/lang/Exception", "java/lang/Object"});
        TestCaps.exportFile(new File(exp, "javacard/framework/javacard/framework.exp"), "javacard/framework", FW_AID,
                new String[]{"0", "1", "javacard/framework/Applet", "java/lang/Object"});
        File cap = TestCaps.compactCap(dir, "app.cap", pkg, TestCaps.APPLET_AID, true);
        card.addPackage(TestCaps.hex(LANG_AID), new int[]{0, 7});
        card.addPackage(TestCaps.hex(FW_AID), new int[]{0});
        // Without onCard the package is left off the card and the proxy knows it only from the CAP
        // on its path.
        if (onCard) {
            card.addPackage(TestCaps.hex(pkg.aid), null);
        }
        // The card is started before the proxy is configured, because setVmPort reads the card's
        // port.
        card.start();
        port = CardConnectionTest.freePort();
        tool.setPort(port);
        tool.setVmHost("localhost");
        tool.setVmPort(card.getPort());
        // The CAP file and the export directory go on one path, joined with the platform's path
        // separator.
        tool.setPath(cap.getAbsolutePath() + File.pathSeparator + exp.getAbsolutePath());
        tool.init(Logger.getLogger("test"));
        // The proxy must be running before attach() connects to port.
        tool.run();
        attach();
    }

    void attach() throws Exception {
        AttachingConnector c = Bootstrap.virtualMachineManager().attachingConnectors().stream()
                .filter(a -> a.name().equals("com.sun.jdi.SocketAttach")).findFirst().get();
        Map<String, Connector.Argument> args = c.defaultArguments();
        args.get("hostname").setValue("localhost");
        args.get("port").setValue(Integer.toString(port));
        vm = c.attach(args);
        // The first thread listed is taken as the one under test; an empty list throws here.
        thread = vm.allThreads().get(0);
    }

    EventRequestManager erm() {
        return vm.eventRequestManager();
    }

    /** The class of that name, looked up in allClasses as jdb does. */
    ReferenceType type(String name) {
        return vm.allClasses().stream().filter(t -> t.name().equals(name)).findFirst().orElseThrow();
    }

    ReferenceType main() {
        return type("com.example.app.Main");
    }

    /** A method of Main, found among its declared methods as jdb does for "stop in". */
    com.sun.jdi.Method method(String name) {
        return main().methods().stream().filter(m -> m.name().equals(name)).findFirst().orElseThrow();
    }

    /** The card offset of line index i (0-based) of method m of the package under test. */
    int off(int m, int i) {
        // Each line is 4 bytes of code, so for example line index 2 starts 8 bytes after the
        // method's code offset.
        return TestCaps.codeOffset(pkg, m) + 4 * i;
    }

    /**
     * "index offset" of line index i of method m; for a caller (ret), the return address after a
     * 3-byte invoke at byte 1 of that line, which lies in the next line.
     */
    String at(int m, int i, boolean ret) {
        // Example: with ret, a line starting at 20 gives "2 24". The 3-byte invoke at byte 1 ends
        // at byte 4, which is where line i + 1 starts.
        return index + " " + (off(m, i) + (ret ? 4 : 0));
    }

    /** The next event set must hold an event of the type; it is returned and its set kept. */
    <T extends Event> T next(Class<T> type) throws InterruptedException {
        // Waits up to 5 s. The whole set stays in lastSet for the test to resume, and other events
        // in it are not returned.
        lastSet = vm.eventQueue().remove(5000);
        if (lastSet == null) {
            fail("no " + type.getSimpleName() + "; card log:\n" + log);
        }
        for (Event e : lastSet) {
            if (type.isInstance(e)) {
                return type.cast(e);
            }
        }
        throw new AssertionError("expected " + type.getSimpleName() + ", got " + lastSet);
    }

    void noEvent() throws InterruptedException {
        // Passes only if nothing arrives within 400 ms.
        assertNull(vm.eventQueue().remove(400));
    }

    /** The frames, retried while the card's stack is still on its way (JDWP error 101). */
    List<StackFrame> frames() throws Exception {
        // Up to 101 tries 20 ms apart, about 2 s in all; the last InternalException is rethrown.
        for (int i = 0; ; i++) {
            try {
                return thread.frames();
            } catch (InternalException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    static String line(Location l) {
        return l.method().name() + ":" + l.lineNumber();
    }

    int mark() {
        // A mark is the log's length in characters, so waitLog only matches output written after
        // it.
        return log.toString().length();
    }

    /** Waits until the card log from mark on contains text; returns that part of the log. */
    String waitLog(int mark, String text) throws InterruptedException {
        // Polls for up to 5 s (250 x 20 ms).
        for (int i = 0; i < 250; i++) {
            String s = log.toString().substring(mark);
            if (s.contains(text)) {
                return s;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no '" + text + "' in card log:\n" + log.toString().substring(mark));
    }

    void close() throws Exception {
        // dispose can throw when the connection has already closed. That is ignored so the proxy
        // and the card are still stopped.
        try {
            if (vm != null) {
                vm.dispose();
            }
        } catch (RuntimeException e) {
            // already gone
        }
        tool.stop();
        card.close();
    }
}
