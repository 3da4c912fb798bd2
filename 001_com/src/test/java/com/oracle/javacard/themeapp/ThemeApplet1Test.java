/*
 * Drives the theme applet through a jCardSim simulator with raw short APDUs and checks its storage
 * protocol: INIT_WRITE starts a store, WRITE appends to it, INIT_READ reports the stored length,
 * and FETCH returns a byte range. Each test gets a freshly installed and selected applet, so
 * nothing written in one test is seen by another. The send helper builds the command bytes and
 * assertSw reads the status word from the end of the response.
 */
package com.oracle.javacard.themeapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.licel.jcardsim.base.Simulator;
import com.licel.jcardsim.utils.AIDUtil;
import java.util.Arrays;
import javacard.framework.AID;
import org.junit.Before;
import org.junit.Test;

public class ThemeApplet1Test {

    /**
     * The same AID is used both to install and to select the applet.
     */
    private static final AID AID_THEME = AIDUtil.create("A00000006203010C1001");
    private Simulator sim;

    @Before
    public void installAndSelect() {
        // A new simulator for every test keeps data written by one test out of the next.
        sim = new Simulator();
        sim.installApplet(AID_THEME, ThemeApplet1.class);
        sim.selectApplet(AID_THEME);
    }

    @Test
    public void writtenBytesAreReportedByInitReadAndReturnedByFetch() {
        assertSw(0x9000, send(0x90, 0x11, new byte[] {0x01}, -1));                 // INIT_WRITE
        assertSw(0x9000, send(0x90, 0x13, new byte[] {0x0A, 0x0B, 0x0C}, -1));     // WRITE
        assertSw(0x9000, send(0x90, 0x13, new byte[] {0x0D, 0x0E}, -1));           // WRITE appends

        byte[] rsp = send(0x90, 0x10, new byte[] {0x01}, 3);                        // INIT_READ
        // Le 3 asks for three bytes: 0x06, then the stored length as a big-endian short, 0x0005,
        // which is the 3 plus 2 bytes written above.
        assertArrayEquals(new byte[] {0x06, 0x00, 0x05, (byte) 0x90, 0x00}, rsp);

        // The FETCH data is two big-endian shorts, from 1 and to 4, so bytes 1, 2 and 3 of the
        // stored 0A 0B 0C 0D 0E come back.
        rsp = send(0x90, 0x12, new byte[] {0, 1, 0, 4}, 3);                         // FETCH [1, 4)
        assertArrayEquals(new byte[] {0x0B, 0x0C, 0x0D, (byte) 0x90, 0x00}, rsp);

        // The range from 0 to 5 covers the whole store.
        rsp = send(0x91, 0x12, new byte[] {0, 0, 0, 5}, 5);                         // logical channel bits ignored
        assertArrayEquals(new byte[] {0x0A, 0x0B, 0x0C, 0x0D, 0x0E, (byte) 0x90, 0x00}, rsp);
    }

    @Test
    public void writeOfMoreThan127BytesAppendsAfterEarlierData() {
        assertSw(0x9000, send(0x90, 0x11, new byte[] {0x01}, -1));
        assertSw(0x9000, send(0x90, 0x13, new byte[100], -1));
        byte[] data = new byte[200];
        data[198] = 0x41;
        data[199] = 0x42;
        // Lc is (byte) 200, which is negative as a signed byte, so this WRITE passes only if the
        // applet reads Lc as unsigned.
        assertSw(0x9000, send(0x90, 0x13, data, -1));

        // The stored length is 100 + 200 = 300, which is 0x012C.
        assertArrayEquals(new byte[] {0x06, 0x01, 0x2C, (byte) 0x90, 0x00}, send(0x90, 0x10, new byte[] {0x01}, 3));
        // The range from 0x012A (298) to 0x012C (300) holds data[198] and data[199], because the
        // second write starts at offset 100.
        assertArrayEquals(new byte[] {0x41, 0x42, (byte) 0x90, 0x00}, send(0x90, 0x12, new byte[] {1, 0x2A, 1, 0x2C}, 2));
    }

    @Test
    public void errorStatusWords() {
        // A CLA of 0x80 is refused, whereas 0x90 and 0x91 are accepted in the other tests.
        assertSw(0x6E00, send(0x80, 0x10, new byte[] {0x01}, 3));                  // wrong CLA
        assertSw(0x6D00, send(0x90, 0x20, new byte[0], -1));                       // unknown INS
        assertSw(0x6985, send(0x90, 0x12, new byte[] {0, 0, 0, 1}, 1));            // FETCH before INIT_WRITE
        assertSw(0x6985, send(0x90, 0x13, new byte[] {0x01}, -1));                 // WRITE before INIT_WRITE
        assertSw(0x6700, send(0x90, 0x10, new byte[] {0x01, 0x02}, 3));            // INIT_READ with Lc 2
        assertSw(0x6700, send(0x90, 0x11, new byte[] {0x01, 0x02}, -1));           // INIT_WRITE with Lc 2
        assertSw(0x9000, send(0x90, 0x11, new byte[] {0x01}, -1));
        // from 4 is past to 2, so the range is refused with 6A80.
        assertSw(0x6A80, send(0x90, 0x12, new byte[] {0, 4, 0, 2}, 2));            // FETCH to < from
        // FETCH needs four data bytes, so three is a wrong length.
        assertSw(0x6700, send(0x90, 0x12, new byte[] {0, 1, 0}, 1));               // FETCH with Lc 3
    }

    /** Sends a case 3 (le < 0) or case 4 short APDU and returns data + SW. */
    private byte[] send(int cla, int ins, byte[] data, int le) {
        // The header is CLA INS 00 00 Lc, and copyOf pads it with zeros to hold the data and, for
        // case 4, one more byte for Le. For example, 4 data bytes with le 3 give a 10-byte
        // command. data.length is cast to a byte, so at most 255 bytes fit.
        byte[] cmd = Arrays.copyOf(new byte[] {(byte) cla, (byte) ins, 0, 0, (byte) data.length},
                5 + data.length + (le < 0 ? 0 : 1));
        System.arraycopy(data, 0, cmd, 5, data.length);
        if (le >= 0) {
            // Le goes in the last byte, the slot that copyOf reserved.
            cmd[cmd.length - 1] = (byte) le;
        }
        return sim.transmitCommand(cmd);
    }

    private static void assertSw(int sw, byte[] rsp) {
        int n = rsp.length;
        // The status word is the last two bytes of the response, masked so that 0x90 does not
        // sign-extend. Both sides are compared as hex strings so that a failure prints readable
        // values.
        assertEquals(Integer.toHexString(sw), Integer.toHexString(((rsp[n - 2] & 0xFF) << 8) | (rsp[n - 1] & 0xFF)));
    }
}
