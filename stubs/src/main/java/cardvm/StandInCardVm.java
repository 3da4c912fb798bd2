/*
 * Stand-in for the card VM: no real Java Card device can be had, so this small simulator plays
 * the card's side of the debug wire protocol for manual checks and tests. It is not the
 * project's code.
 */
package cardvm;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** A plain simulated card VM that serves one debug proxy connection. */
public final class StandInCardVm {

    /** Packet tags; the ordinal is the wire value. */
    private enum Tag { NONE, GET_PACKAGES_LIST, EVENTS, CLEAR_EVENTS, STATE_CHANGED, GET_STACK, SET_STATE, PACKAGE_INFO }

    /** Kinds of STATE_CHANGED events; the ordinal is the wire value (3 is not used here). */
    private enum Kind { STATE_REQUEST, BREAKPOINT, STEP, UNUSED, METHOD_EXIT, EXCEPTION, PACKAGE }

    private static final int RUNNING = 1;
    private static final int SUSPENDED = 2;
    private static final int UNCHANGED = 0x80;

    private static final int STEP_INTO = 0;
    private static final int STEP_OVER = 1;
    private static final int ALREADY_SET = 16;
    private static final long CONNECT_WAIT_MS = 10_000;
    private static final long PACKAGE_INFO_WAIT_MS = 5_000;

    /** One package slot of the card (slots of unloaded packages stay, see {@link #removed}). */
    private record Pkg(byte[] aid, byte[] owner, int[] classOffsets) {
    }

    /** Payload builder, big-endian. */
    private static final class Out extends ByteArrayOutputStream {
        Out u1(int v) {
            write(v);
            return this;
        }

        Out u2(int v) {
            return u1(v >> 8).u1(v);
        }

        Out u4(int v) {
            return u2(v >>> 16).u2(v);
        }

        Out aid(byte[] aid) {
            u1(aid.length);
            write(aid, 0, aid.length);
            return this;
        }
    }

    private final int requestedPort;
    private final PrintStream log;
    private final List<Pkg> packages = new ArrayList<>();
    private final Set<Integer> removed = new HashSet<>();
    private final Set<Long> breakpoints = new HashSet<>();
    private final List<int[]> stack = new ArrayList<>();

    // All state below is guarded by this object's monitor; socket writes are too.
    private ServerSocket server;
    private OutputStream out;
    private boolean connectionEnded;
    private volatile boolean closed;
    private boolean suspended;
    private Kind suspendKind;
    private boolean stepArmed;
    private int stepId;
    private int stepDepth;
    private int stepArmedFrames;
    private boolean reportExits;
    private boolean reportCaught;
    private boolean reportUncaught;
    private int changeId;
    private int exceptionCounter;
    private int packageInfoCount;

    public StandInCardVm(int port, PrintStream log) {
        this.requestedPort = port;
        this.log = log;
    }

    /** Adds a package at the next index; a null classOffsets means no classes. */
    public synchronized void addPackage(byte[] aid, int[] classOffsets) {
        int[] offsets = classOffsets == null ? new int[0] : classOffsets.clone();
        packages.add(new Pkg(aid.clone(), new byte[0], offsets));
    }

    /** Opens the listening socket and serves one proxy connection on a daemon thread. */
    public synchronized void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(requestedPort));
        log("card: listening on port " + server.getLocalPort());
        Thread thread = new Thread(this::serve, "card-vm-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized int getPort() {
        return server == null ? requestedPort : server.getLocalPort();
    }

    public synchronized void close() {
        closed = true;
        suspended = false;
        closeQuietly(out); // closes the proxy connection too
        closeQuietly(server);
        out = null;
        notifyAll();
    }

    private void serve() {
        try (Socket s = server.accept()) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            synchronized (this) {
                out = new BufferedOutputStream(s.getOutputStream());
                notifyAll();
            }
            log("card: proxy connected from " + s.getRemoteSocketAddress());
            int tag;
            while ((tag = in.read()) >= 0) {
                byte[] payload = new byte[in.readUnsignedByte()];
                in.readFully(payload);
                log("<- " + tagName(tag) + hex(payload));
                handle(tag, payload);
            }
        } catch (IOException e) {
            if (!closed) {
                log("card: connection error: " + e);
            }
        } finally {
            synchronized (this) {
                out = null;
                connectionEnded = true;
                suspended = false;
                notifyAll();
            }
            log("card: proxy connection ended");
        }
    }

    private synchronized void handle(int tag, byte[] p) {
        ByteBuffer b = ByteBuffer.wrap(p);
        try {
            switch (tag(tag)) {
                case GET_PACKAGES_LIST -> send(tag, p.length == 0 ? packageList() : packageEntry(b.get() & 0xff));
                case EVENTS -> send(tag, setEvents(b));
                case CLEAR_EVENTS -> send(tag, clearEvents(b));
                case SET_STATE -> setState(b);
                case PACKAGE_INFO -> packageInfo(b);
                default -> {
                    log("card: unknown command " + tag + ", answering 0");
                    send(tag, new byte[] {0});
                }
            }
        } catch (RuntimeException e) {
            log("card: bad " + tagName(tag) + " payload (" + e + "), answering 0");
            send(tag, new byte[] {0});
        }
    }

    private byte[] packageList() {
        Out o = new Out();
        o.u1(packages.size() - removed.size());
        for (int i = 0; i < packages.size(); i++) {
            if (!removed.contains(i)) {
                o.aid(packages.get(i).aid);
            }
        }
        return o.toByteArray();
    }

    private byte[] packageEntry(int index) {
        Out o = new Out();
        if (index >= packages.size()) {
            return o.u1(0).toByteArray();
        }
        Pkg pkg = packages.get(index);
        int[] offsets = removed.contains(index) ? new int[0] : pkg.classOffsets;
        o.aid(pkg.aid).u1(offsets.length);
        for (int offset : offsets) {
            o.u2(offset);
        }
        return o.toByteArray();
    }

    private byte[] setEvents(ByteBuffer b) {
        int kind = b.get() & 0xff;
        if (kind == 1) {
            Out o = new Out();
            while (b.remaining() >= 5) {
                o.u1(breakpoints.add(location(b.get() & 0xff, b.getInt())) ? 0 : ALREADY_SET);
            }
            return o.toByteArray();
        }
        switch (kind) {
            case 2 -> { // kind, size, depth, "until" pkg and offset (ignored), step id
                stepDepth = b.get(2) & 0xff;
                stepId = b.getShort(8) & 0xffff;
                stepArmed = true;
                stepArmedFrames = stack.size();
                log("card: step " + stepId + " armed (depth " + stepDepth + ", " + stepArmedFrames + " frames)");
            }
            case 4 -> reportExits = true;
            case 5 -> setExceptionReporting(b);
            default -> log("card: unknown EVENTS kind " + kind + ", answering 0");
        }
        return new byte[] {0};
    }

    private byte[] clearEvents(ByteBuffer b) {
        int kind = b.get() & 0xff;
        switch (kind) {
            case 0 -> {
                breakpoints.clear();
                stepArmed = reportExits = reportCaught = reportUncaught = false;
            }
            case 1 -> {
                while (b.remaining() >= 5) {
                    breakpoints.remove(location(b.get() & 0xff, b.getInt()));
                }
            }
            case 2 -> stepArmed &= (b.getShort() & 0xffff) != stepId;
            case 4 -> reportExits = false;
            case 5 -> setExceptionReporting(b);
            default -> log("card: unknown CLEAR_EVENTS kind " + kind);
        }
        return new byte[] {0};
    }

    private void setExceptionReporting(ByteBuffer b) {
        reportCaught = b.get() != 0;
        reportUncaught = b.get() != 0;
    }

    private void setState(ByteBuffer b) {
        int state = b.get() & 0xff;
        int id = b.getShort() & 0xffff;
        send(Tag.SET_STATE.ordinal(), new byte[] {0});
        byte[] extra = new Out().u2(id).toByteArray();
        if (state == SUSPENDED) {
            suspend(Kind.STATE_REQUEST, extra);
        } else if (state == RUNNING) {
            suspended = false;
            notifyAll();
            stateChanged(RUNNING, Kind.STATE_REQUEST, extra);
        } else {
            log("card: unknown state " + state + " requested, ignored");
            return;
        }
        printState();
    }

    private void packageInfo(ByteBuffer b) {
        List<Integer> debuggable = indexes(b);
        List<Integer> notDebuggable = indexes(b);
        log("PACKAGE_INFO debuggable=" + debuggable + " not-debuggable=" + notDebuggable);
        send(Tag.PACKAGE_INFO.ordinal(), new byte[] {0});
        packageInfoCount++;
        notifyAll();
    }

    private static List<Integer> indexes(ByteBuffer b) {
        List<Integer> list = new ArrayList<>();
        for (int n = b.get() & 0xff; n > 0; n--) {
            list.add(b.get() & 0xff);
        }
        return list;
    }

    /** Executes one typed command; waits first while the card is suspended. */
    public void command(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty()) {
            return;
        }
        try {
            if (w[0].equals("quit")) {
                close();
                log("card: closed");
                return;
            }
            synchronized (this) {
                switch (w[0]) {
                    case "run" -> run(locations(w, 2, Integer.MAX_VALUE));
                    case "throw" -> throwException(locations(w, 4, 6));
                    case "exit" -> reportAt(locations(w, 2, 2), reportExits, Kind.METHOD_EXIT, new byte[0]);
                    case "load" -> load(parseHex(argument(w, 1, 2)), parseHex(argument(w, 2, 2)));
                    case "unload" -> unload(Integer.parseInt(argument(w, 1, 1)));
                    default -> throw new IllegalArgumentException("unknown command '" + w[0]
                        + "' (run, throw, exit, load, unload, quit)");
                }
                printState();
            }
        } catch (IllegalArgumentException e) {
            log("error: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void run(long[] a) throws InterruptedException {
        if (a.length % 2 != 0) {
            throw new IllegalArgumentException("run needs <pkg> <offset> pairs");
        }
        awaitRunning();
        stack.clear();
        for (int i = 0; i < a.length; i += 2) {
            stack.add(new int[] {(int) a[i], (int) a[i + 1]});
        }
        int frames = stack.size();
        if (breakpoints.contains(location(stack.get(0)[0], stack.get(0)[1]))) {
            suspend(Kind.BREAKPOINT, new byte[0]);
        } else if (stepArmed && (stepDepth == STEP_INTO
                || (stepDepth == STEP_OVER ? frames <= stepArmedFrames : frames < stepArmedFrames))) {
            stepArmed = false;
            suspend(Kind.STEP, new Out().u2(stepId).toByteArray());
        } else {
            log("card: ran on at " + where());
        }
    }

    private void throwException(long[] a) throws InterruptedException {
        if (a.length == 5) {
            throw new IllegalArgumentException("throw needs both <catchPkg> <catchOffset> or neither");
        }
        boolean caught = a.length == 6;
        Out o = new Out().u4(++exceptionCounter).u1(0).u1((int) a[2]).u2((int) a[3]);
        o.u1(caught ? (int) a[4] : 0).u4(caught ? (int) a[5] : 0);
        reportAt(a, caught ? reportCaught : reportUncaught, Kind.EXCEPTION, o.toByteArray());
    }

    /** The top frame becomes (a[0], a[1]); suspends with the kind if report is set. */
    private void reportAt(long[] a, boolean report, Kind kind, byte[] extra) throws InterruptedException {
        awaitRunning();
        if (stack.isEmpty()) {
            stack.add(null);
        }
        stack.set(0, new int[] {(int) a[0], (int) a[1]});
        if (report) {
            suspend(kind, extra);
        } else {
            log("card: " + label(kind) + " not reported, ran on");
        }
    }

    private void load(byte[] aid, byte[] owner) throws InterruptedException {
        if (packages.size() > 255) {
            throw new IllegalArgumentException("no more package indexes");
        }
        awaitRunning();
        packages.add(new Pkg(aid, owner, new int[0]));
        int index = packages.size() - 1;
        int seen = packageInfoCount;
        stateChanged(UNCHANGED, Kind.PACKAGE, packageExtra(0, index));
        if (!waitFor(() -> packageInfoCount != seen || out == null, PACKAGE_INFO_WAIT_MS)) {
            log("card: no PACKAGE_INFO within " + PACKAGE_INFO_WAIT_MS + " ms, going on");
        }
        suspend(Kind.PACKAGE, packageExtra(UNCHANGED, index));
    }

    private void unload(int index) throws InterruptedException {
        if (index < 0 || index >= packages.size() || removed.contains(index)) {
            throw new IllegalArgumentException("no package at index " + index);
        }
        awaitRunning();
        removed.add(index);
        stateChanged(UNCHANGED, Kind.PACKAGE, packageExtra(1, index));
        suspend(Kind.PACKAGE, packageExtra(UNCHANGED, index));
    }

    private byte[] packageExtra(int action, int index) {
        Pkg pkg = packages.get(index);
        return new Out().u1(action).u1(index).aid(pkg.aid).aid(pkg.owner).toByteArray();
    }

    /** Waits (up to a limit) for the proxy to connect, then while the card is suspended. */
    private void awaitRunning() throws InterruptedException {
        if (!waitFor(() -> out != null || connectionEnded || closed, CONNECT_WAIT_MS)) {
            log("card: no proxy connected, going on without one");
        }
        while (suspended) {
            wait();
        }
    }

    /** Waits on this object's monitor until done holds or ms passed; returns done. */
    private boolean waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }

    private void suspend(Kind kind, byte[] extra) {
        if (out == null) {
            log("card: no proxy connected, not suspending (" + label(kind) + ")");
            return;
        }
        suspended = true;
        suspendKind = kind;
        stateChanged(SUSPENDED, kind, extra);
        Out o = new Out().u2(0).u2(stack.size());
        for (int[] frame : stack) {
            o.u1(frame[0]).u4(frame[1]);
        }
        send(Tag.GET_STACK.ordinal(), o.toByteArray());
    }

    private void stateChanged(int state, Kind kind, byte[] extra) {
        int[] top = stack.isEmpty() ? new int[] {0, 0} : stack.get(0);
        Out o = new Out().u1(state).u2(++changeId).u1(top[0]).u4(top[1]).u1(kind.ordinal());
        o.write(extra, 0, extra.length);
        send(Tag.STATE_CHANGED.ordinal(), o.toByteArray());
    }

    private void send(int tag, byte[] payload) {
        if (out == null) {
            log("(not sent, no proxy) -> " + tagName(tag) + hex(payload));
            return;
        }
        try {
            out.write(tag);
            out.write(payload.length);
            out.write(payload);
            out.flush();
            log("-> " + tagName(tag) + hex(payload));
        } catch (IOException e) {
            log("card: write failed: " + e);
        }
    }

    private void printState() {
        log(suspended ? "card: suspended (" + label(suspendKind) + ") at " + where() : "card: running");
    }

    private String where() {
        return stack.isEmpty() ? "0:0" : stack.get(0)[0] + ":" + Integer.toUnsignedString(stack.get(0)[1]);
    }

    private static long location(int pkg, int offset) {
        return ((long) pkg << 32) | (offset & 0xffffffffL);
    }

    /** Returns argument i of a typed command that takes exactly count arguments. */
    private static String argument(String[] w, int i, int count) {
        if (w.length - 1 != count) {
            throw new IllegalArgumentException(w[0] + " needs " + count + " arguments");
        }
        return w[i];
    }

    /** Parses the decimal numbers (package u1 and offset u4 pairs) of a typed command. */
    private static long[] locations(String[] w, int min, int max) {
        int n = w.length - 1;
        if (n < min || n > max) {
            throw new IllegalArgumentException(w[0] + ": wrong number of arguments");
        }
        long[] a = new long[n];
        for (int i = 0; i < n; i++) {
            a[i] = Long.parseLong(w[i + 1]);
        }
        return a;
    }

    private static byte[] parseHex(String s) {
        return HexFormat.of().parseHex(s);
    }

    private static String hex(byte[] b) {
        return b.length == 0 ? "" : " " + HexFormat.ofDelimiter(" ").withUpperCase().formatHex(b);
    }

    private static Tag tag(int code) {
        return code < Tag.values().length ? Tag.values()[code] : Tag.NONE;
    }

    private static String tagName(int code) {
        return code < Tag.values().length ? Tag.values()[code].name() : "TAG_" + code;
    }

    private static String label(Kind kind) {
        return kind.name().toLowerCase().replace('_', ' ');
    }

    private void log(String line) {
        log.println(line);
    }

    private static void closeQuietly(AutoCloseable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception e) {
            // nothing to do
        }
    }

    /** Reads the package AID from the Header component of a CAP file. */
    static byte[] capAid(String file) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.stream().filter(e -> e.getName().endsWith("Header.cap")).findFirst()
                .orElseThrow(() -> new IOException("no Header.cap in " + file));
            byte[] b = zip.getInputStream(entry).readAllBytes();
            if (b.length < 13 || b.length < 13 + (b[12] & 0xff)) {
                throw new IOException("truncated Header.cap in " + file);
            }
            return Arrays.copyOfRange(b, 13, 13 + (b[12] & 0xff));
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 9090;
        List<Pkg> pkgs = new ArrayList<>();
        try {
            for (int i = 0; i < args.length; i += 2) {
                if (i + 1 == args.length) {
                    throw new IllegalArgumentException(args[i] + " needs a value");
                }
                String value = args[i + 1];
                String[] parts = value.split("=", 2);
                switch (args[i]) {
                    case "-port" -> port = Integer.parseInt(value);
                    case "-package" -> pkgs.add(new Pkg(parseHex(parts[0]), new byte[0],
                        parts.length < 2 || parts[1].isEmpty() ? new int[0]
                            : Arrays.stream(parts[1].split(",")).mapToInt(Integer::parseInt).toArray()));
                    case "-cap" -> pkgs.add(new Pkg(capAid(value), new byte[0], new int[0]));
                    default -> throw new IllegalArgumentException("unknown option " + args[i]);
                }
            }
        } catch (IllegalArgumentException | IOException e) {
            System.err.println("error: " + e.getMessage());
            System.err.println("usage: java -jar card-vm-stand-in-1.0.jar [-port <n>]"
                + " [-package <hexAID>[=<classOffset>,...] | -cap <file.cap>]...");
            System.exit(2);
        }
        StandInCardVm vm = new StandInCardVm(port, System.out);
        vm.packages.addAll(pkgs);
        vm.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            vm.command(line);
        }
        if (line == null) {
            System.out.println("card: end of input, serving until the proxy disconnects");
            synchronized (vm) {
                while (!vm.connectionEnded && !vm.closed) {
                    vm.wait();
                }
            }
        }
        vm.close();
        System.exit(0);
    }
}
