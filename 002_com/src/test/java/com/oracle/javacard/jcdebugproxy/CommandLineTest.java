/*
 * Runs DebugProxyMain in a separate JVM for each command line, reads its merged output to the end
 * and requires exit status 0, then checks that the expected message and the usage text were
 * printed. startProxy is also used by CardConnectionTest.
 */
package com.oracle.javacard.jcdebugproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DebugProxyMain's command line; printUsage ends the process, so each case runs in its own JVM. */
public class CommandLineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Starts DebugProxyMain with the arguments in a JVM of its own, its output and errors merged. */
    static Process startProxy(String... args) throws Exception {
        // The child runs the same java binary and class path as this JVM, so it sees the same
        // classes.
        List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), DebugProxyMain.class.getName()));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true).start();
    }

    private static String run(String... args) throws Exception {
        Process p = startProxy(args);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream ends only when the child closes its output, so the read finishes before
        // waitFor.
        try (InputStream in = p.getInputStream()) {
            in.transferTo(out);
        }
        assertEquals(out.toString(), 0, p.waitFor());
        return out.toString();
    }

    private static void assertUsage(String message, String... args) throws Exception {
        String out = run(args);
        // A null message checks only the usage text, as for -help.
        assertTrue(out, message == null || out.contains(message));
        assertTrue(out, out.contains("--------------------Usage-----------------"));
        assertTrue(out, out.contains("-capPath"));
    }

    @Test
    public void badCommandLinesPrintTheirMessageAndTheUsage() throws Exception {
        // The folder holds only a .txt file, so capPath names a folder with no CAP in it.
        File noCaps = tmp.newFolder("nocaps");
        new File(noCaps, "readme.txt").createNewFile();
        assertUsage(null, "-help");
        assertUsage("no options were specified");
        assertUsage("parse unknown option:-x", "-x", "1");
        assertUsage("mandatory option capPath was not specified", "-port", "1", "-vmPort", "2");
        assertUsage("no cap files in capPath option", "-capPath", noCaps.getPath());
        assertUsage("JDB mode", "-capPath", noCaps.getPath(), "-debugger-jdb");
    }
}
