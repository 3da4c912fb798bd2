/*
 * Checks the HelloWorld applet in a jCardSim simulator. The response must start with the first
 * five bytes of the APDU buffer, followed by the echoed data, then three big-endian shorts: the
 * Java Card version, the APDU buffer length and the maximum commit capacity. A second test checks
 * where the echo stops fitting into a single response.
 */
package com.sun.javacard.samples.HelloWorld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.licel.jcardsim.base.Simulator;
import com.licel.jcardsim.utils.AIDUtil;
import java.util.Arrays;
import javacard.framework.AID;
import javacard.framework.JCSystem;
import org.junit.Test;

public class HelloWorldTest {

    private static final AID AID_HELLO = AIDUtil.create("A00000006203010C0101");

    @Test
    public void echoesDataAfterFiveHeaderBytesFollowedByVersionBufferLengthAndCommitCapacity() {
        Simulator sim = new Simulator();
        sim.installApplet(AID_HELLO, HelloWorld.class);
        sim.selectApplet(AID_HELLO);

        byte[] data = {0x48, 0x65, 0x6C, 0x6C, 0x6F};
        // The final 0x00 is Le, which makes this a case 4 command. P1 and P2 are set to 02 and 03
        // so that the echoed header shows them.
        byte[] cmd = {(byte) 0x80, 0x01, 0x02, 0x03, (byte) data.length, 0x48, 0x65, 0x6C, 0x6C, 0x6F, 0x00};
        byte[] rsp = sim.transmitCommand(cmd);

        // 5 bytes of the APDU buffer start + echoed data + 3 shorts + SW
        assertEquals(5 + data.length + 6 + 2, rsp.length);
        assertArrayEquals("CLA INS P1 P2 Lc from buffer start", Arrays.copyOfRange(cmd, 0, 5), Arrays.copyOfRange(rsp, 0, 5));
        assertArrayEquals("echoed data", data, Arrays.copyOfRange(rsp, 5, 5 + data.length));
        int t = 5 + data.length;
        assertEquals("JCSystem.getVersion()", JCSystem.getVersion(), s(rsp, t));
        assertTrue("APDU buffer length (JC minimum is 133)", s(rsp, t + 2) >= 133);
        assertEquals("JCSystem.getMaxCommitCapacity()", JCSystem.getMaxCommitCapacity(), s(rsp, t + 4));
        assertEquals(0x9000, s(rsp, rsp.length - 2) & 0xFFFF);
    }

    @Test
    public void longestEchoFillsOneResponseAndLongerDataIsWrongLength() {
        Simulator sim = new Simulator();
        sim.installApplet(AID_HELLO, HelloWorld.class);
        sim.selectApplet(AID_HELLO);

        // 5 header bytes, 245 data bytes and 6 trailing bytes add up to exactly 256, the most a
        // short response can carry, which gives 258 bytes with the status word.
        byte[] cmd = new byte[5 + 245];
        cmd[4] = (byte) 245;
        byte[] rsp = sim.transmitCommand(cmd);
        assertEquals(256 + 2, rsp.length);
        assertEquals(0x9000, s(rsp, rsp.length - 2) & 0xFFFF);

        // With 251 data bytes the response would be 5 + 251 + 6 = 262 bytes, so the test expects
        // 6700.
        cmd = new byte[5 + 251];
        cmd[4] = (byte) 251;
        rsp = sim.transmitCommand(cmd);
        assertEquals(0x6700, s(rsp, rsp.length - 2) & 0xFFFF);
    }

    /**
     * This reads a big-endian signed short, so 0x9000 comes back negative, which is why the
     * callers mask it with 0xFFFF.
     */
    private static short s(byte[] b, int off) {
        return (short) (((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
    }
}
