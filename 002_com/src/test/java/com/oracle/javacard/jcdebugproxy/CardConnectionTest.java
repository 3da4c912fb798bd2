/*
 * Starts DebugProxyMain as its own process through CommandLineTest.startProxy, and a StandInCardVm
 * on a local port, then judges each case by polling the text the cards log and the proxy prints.
 * The cases cover a proxy started before its card, writing a debug-info file of ROM classes with
 * -gen-debug-info and reading it back both directly and through -debug-info with a JDI debugger
 * attached, and the proxy ending when its card quits. proxy() and card() record what they start in
 * procs, procOut and cards so tearDown can end them, and every card writes into the one cardBytes
 * buffer that await reads through cardLog().
 */
package com.oracle.javacard.jcdebugproxy;

import static org.junit.Assert.*;

import cardvm.StandInCardVm;
import com.sun.javacard.debugproxy.classparser.ClassDebugInfo;
import com.sun.javacard.debugproxy.classparser.VMClassPool;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.ExceptionEvent;
import java.io.*;
import java.net.ServerSocket;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/** The proxy run as a user runs it (a process) against the stand-in card VM. */
public class CardConnectionTest {
    /** A class offset of 0x8000 or more: offsets are unsigned 16-bit values. */
    private static final int THROWABLE_OFFSET = 40000;

    /**
     * card() hands these AIDs to the first and second ROM package in that order, and expFolder
     * uses the same values in the export files, so the proxy can match exported classes to card
     * packages.
     */
    static final String LANG_AID = "A0000000620001", FRAMEWORK_AID = "A0000000620101";
    /**
     * Bounds each await poll, the JDI attach timeout and the event-queue wait, so one stalled step
     * fails with the collected output rather than hanging.
     */
    static final long WAIT_MS = 15_000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * A whole-test limit on top of WAIT_MS, since one test can chain several waits of up to 15 s
     * each.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(90);

    /**
     * procs and procOut grow together in proxy(), so entry i of procOut is the output of process
     * i; procs.get(0) is the first proxy a test started.
     */
    private final List<Process> procs = new ArrayList<>();
    private final List<StringBuffer> procOut = new ArrayList<>();
    private final List<StandInCardVm> cards = new ArrayList<>();
    /**
     * Shared by every card of a test; the PrintStream flushes on each println, so cardLog() sees a
     * line as soon as the card logs it.
     */
    private final ByteArrayOutputStream cardBytes = new ByteArrayOutputStream();
    private final PrintStream cardLog = new PrintStream(cardBytes, true);

    /**
     * Kills every proxy and closes every card even when an assertion failed, so no process or port
     * outlives the test.
     */
    @After
    public void tearDown() {
        for (Process p : procs) {
            p.destroyForcibly();
        }
        for (StandInCardVm c : cards) {
            c.close();
        }
    }

    /** Ports free now, all different (the sockets are held open together). */
    static int[] freePorts(int n) throws IOException {
        // All n sockets stay bound until the loop ends, so the system cannot hand out one port
        // twice; the finally closes them, including those opened before a failure (null slots are
        // skipped), so the caller can bind the ports.
        ServerSocket[] s = new ServerSocket[n];
        int[] ports = new int[n];
        try {
            for (int i = 0; i < n; i++) {
                s[i] = new ServerSocket(0);
                ports[i] = s[i].getLocalPort();
            }
        } finally {
            for (ServerSocket socket : s) {
                if (socket != null) {
                    socket.close();
                }
            }
        }
        return ports;
    }

    static int freePort() throws IOException {
        return freePorts(1)[0];
    }

    /**
     * Output is drained on a daemon thread, because a child whose merged stdout/stderr pipe fills
     * up blocks; the StringBuffer lets allOutput read it while it grows, and the daemon flag keeps
     * the reader from holding the JVM open.
     */
    private Process proxy(String... args) throws Exception {
        Process p = CommandLineTest.startProxy(args);
        StringBuffer out = new StringBuffer();
        Thread t = new Thread(() -> {
            try (Reader r = new InputStreamReader(p.getInputStream())) {
                for (int c; (c = r.read()) >= 0; ) {
                    out.append((char) c);
                }
            } catch (IOException e) {
                // process gone
            }
        });
        t.setDaemon(true);
        t.start();
        procs.add(p);
        procOut.add(out);
        return p;
    }

    /**
     * romOffsets[i] lists the class offsets of ROM package i under aids[i], and the app package
     * comes last with offset 0, so its package index equals the number of arrays: two arrays make
     * it package 2 ("debuggable=[2]"), one makes it 1, none make it 0. More than two arrays would
     * index past aids.
     */
    private StandInCardVm card(int port, int[]... romOffsets) throws IOException {
        StandInCardVm card = new StandInCardVm(port, cardLog);
        String[] aids = {LANG_AID, FRAMEWORK_AID};
        for (int i = 0; i < romOffsets.length; i++) {
            card.addPackage(TestCaps.hex(aids[i]), romOffsets[i]);
        }
        card.addPackage(TestCaps.hex(TestCaps.APP_AID), new int[]{0});
        cards.add(card);
        card.start();
        return card;
    }

    /**
     * Reads under the buffer's lock, so a log line is not read while it is being appended.
     */
    private String cardLog() {
        synchronized (cardBytes) {
            return cardBytes.toString();
        }
    }

    private String allOutput() {
        return "\n--- card ---\n" + cardLog() + "\n--- proxy ---\n" + procOut;
    }

    /**
     * Polls every 50 ms; fail throws, so the loop ends either with done true or with an
     * AssertionError carrying both logs.
     */
    private void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + allOutput());
            }
            Thread.sleep(50);
        }
    }

    /**
     * The compact CAP of TestCaps.app() with APPLET_AID and the final flag true, which
     * IDEClassPathTest sets false for the CAP the proxy skips for lacking debug info.
     */
    private File appCap() throws IOException {
        return TestCaps.compactCap(tmp.newFolder(), "app.cap", TestCaps.app(), TestCaps.APPLET_AID, true);
    }

    /**
     * Object has token 0 and Throwable token 1 in java/lang; Applet has token 3 in
     * javacard/framework. generateDebugInfo depends on these tokens to pick the class offsets.
     */
    private File expFolder() throws IOException {
        File exp = tmp.newFolder("exp");
        TestCaps.exportFile(new File(exp, "java/lang/javacard/lang.exp"), "java/lang", LANG_AID,
                new String[]{"0", "1", "java/lang/Object", "|", "|", "|", "0:<init>:()V"},
                new String[]{"1", "1", "java/lang/Throwable", "java/lang/Object", "|", "|", "|", "0:<init>:()V"});
        TestCaps.exportFile(new File(exp, "javacard/framework/javacard/framework.exp"), "javacard/framework",
                FRAMEWORK_AID, new String[]{"3", "1025", "javacard/framework/Applet", "java/lang/Object"});
        return exp;
    }

    /** Runs the proxy with -gen-debug-info against a card with two ROM packages; returns the file. */
    private File generateDebugInfo() throws Exception {
        // The card's ROM offsets are indexed by class token: package 0 gives Object (token 0)
        // offset 0 and Throwable (token 1) offset 40000, package 1 gives Applet (token 3) the
        // fourth entry, 40. The next test checks exactly these numbers.
        File info = new File(tmp.getRoot(), "rom.dbg");
        String exp = expFolder().getPath();
        String cap = appCap().getPath();
        StandInCardVm card = card(0, new int[]{0, THROWABLE_OFFSET}, new int[]{10, 20, 30, 40});
        proxy("-vmPort", "" + card.getPort(), "-port", "" + freePort(), "-gen-debug-info", exp, info.getPath(),
                "-capPath", cap);
        // The file is read right after the proxy is killed, so this relies on it being complete
        // once the card has logged PACKAGE_INFO; waitFor gives the killed process up to 10 s to
        // end before the card is closed.
        await("PACKAGE_INFO", () -> cardLog().contains("PACKAGE_INFO debuggable=[2] not-debuggable=[0, 1]"));
        procs.get(0).destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        card.close();
        return info;
    }

    /**
     * No card listens on vmPort for the first 1.5 s; the proxy must still be alive then, connect
     * once the card starts (one ROM array, so the app is package 1), and stay alive 300 ms after
     * the handshake.
     */
    @Test
    public void proxyStartedFirstRetriesUntilTheCardAnswers() throws Exception {
        int[] ports = freePorts(2);
        int vmPort = ports[0];
        Process p = proxy("-vmPort", "" + vmPort, "-port", "" + ports[1], "-capPath", appCap().getPath());
        Thread.sleep(1500);
        assertTrue("proxy gave up before the card started" + allOutput(), p.isAlive());
        card(vmPort, new int[]{0});
        await("PACKAGE_INFO", () -> cardLog().contains("PACKAGE_INFO debuggable=[1] not-debuggable=[0]"));
        Thread.sleep(300);
        assertTrue("proxy ended while the card is connected" + allOutput(), p.isAlive());
    }

    /**
     * If the offset 40000 were read as a signed 16-bit value it would become 40000 - 65536 =
     * -25536, and both the getLocation check and the getClassByVMData lookup would miss.
     */
    @Test
    public void genDebugInfoWritesTheRomClassesAtTheCardOffsets() throws Exception {
        File info = generateDebugInfo();
        assertTrue("no debug-info file" + allOutput(), info.isFile());
        VMClassPool pool = new VMClassPool();
        try (InputStream in = new FileInputStream(info)) {
            pool.readImage(in);
        }
        // The two ROM packages are registered with null class-path tokens, so the classes found
        // below can only come from the image just read from the file.
        pool.addIDEClassPathPackage(0, null);
        pool.addIDEClassPathPackage(1, null);
        ClassDebugInfo throwable = pool.getClassBySignature("Ljava/lang/Throwable;");
        assertNotNull("java.lang.Throwable not in the debug-info file", throwable);
        assertEquals(THROWABLE_OFFSET, throwable.getLocation());
        assertEquals("java.lang.Object", throwable.getSuperClass());
        assertEquals(0, pool.getClassBySignature("Ljava/lang/Object;").getLocation());
        ClassDebugInfo applet = pool.getClassBySignature("Ljavacard/framework/Applet;");
        assertNotNull("javacard.framework.Applet not in the debug-info file", applet);
        assertEquals(40, applet.getLocation());
        assertSame(throwable, pool.getClassByVMData((short) 0, THROWABLE_OFFSET));
    }

    /**
     * No export folder is passed this time, so the names java.lang.Throwable and
     * javacard.framework.Applet can only come from the file written by generateDebugInfo.
     */
    @Test
    public void debugInfoFileGivesTheRomClassesWithoutExportFiles() throws Exception {
        File info = generateDebugInfo();
        cardBytes.reset();
        StandInCardVm card = card(0, new int[]{0, THROWABLE_OFFSET}, new int[]{10, 20, 30, 40});
        int idePort = freePort();
        Process p = proxy("-vmPort", "" + card.getPort(), "-port", "" + idePort, "-debug-info", info.getPath(),
                "-capPath", appCap().getPath());
        await("PACKAGE_INFO", () -> cardLog().contains("PACKAGE_INFO debuggable=[2] not-debuggable=[0, 1]"));
        AttachingConnector socketAttach = Bootstrap.virtualMachineManager().attachingConnectors().stream()
                .filter(c -> c.name().equals("com.sun.jdi.SocketAttach")).findFirst().get();
        Map<String, Connector.Argument> args = socketAttach.defaultArguments();
        args.get("hostname").setValue("localhost");
        args.get("port").setValue("" + idePort);
        args.get("timeout").setValue("" + WAIT_MS);
        VirtualMachine vm = socketAttach.attach(args);
        try {
            vm.allClasses(); // as jdb does when it attaches
            assertFalse("java.lang.Throwable unknown" + allOutput(), vm.classesByName("java.lang.Throwable").isEmpty());
            assertFalse(vm.classesByName("javacard.framework.Applet").isEmpty());
            // The card throws an object of the class at package 0, THROWABLE_OFFSET: Throwable in the file.
            vm.eventRequestManager().createExceptionRequest(null, true, true).enable();
            // (?s) lets .* span lines, so this waits until the card has got the EVENTS 05 packet
            // and sent its answer, after which a throw can be reported.
            await("exception request on the card", () -> cardLog().matches("(?s).*<- EVENTS 05.*\\n-> EVENTS.*"));
            card.command("throw 2 " + (TestCaps.codeOffset(TestCaps.app(), 1) + 4) + " 0 " + THROWABLE_OFFSET);
            EventSet events = vm.eventQueue().remove(WAIT_MS);
            assertNotNull("no exception event" + allOutput(), events);
            Event event = events.iterator().next();
            assertTrue(event.toString(), event instanceof ExceptionEvent);
            assertEquals("java.lang.Throwable", ((ExceptionEvent) event).exception().referenceType().name());
        } finally {
            vm.dispose();
        }
        assertTrue(p.isAlive());
    }

    /**
     * With no ROM arrays the app is package 0; the first capPath entry names a file that does not
     * exist, yet the proxy starts from the second entry and must exit with status 0 within 10 s
     * after the card's quit.
     */
    @Test
    public void proxyEndsByItselfWhenTheCardCloses() throws Exception {
        StandInCardVm card = card(0);
        // entries joined with ';', as the usage shows
        Process p = proxy("-vmPort", "" + card.getPort(), "-port", "" + freePort(), "-capPath",
                new File(tmp.getRoot(), "none.cap") + ";" + appCap().getPath());
        await("PACKAGE_INFO", () -> cardLog().contains("PACKAGE_INFO debuggable=[0] not-debuggable=[]"));
        assertTrue(p.isAlive());
        card.command("quit");
        assertTrue("proxy still running after the card closed" + allOutput(), p.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }
}
