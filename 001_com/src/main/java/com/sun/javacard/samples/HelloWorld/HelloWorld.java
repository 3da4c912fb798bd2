package com.sun.javacard.samples.HelloWorld;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.JCSystem;
import javacard.framework.Util;

public class HelloWorld extends Applet {

    /* constants declaration */

    // This buffer contains all bytes received with a command. In addition, it
    // also contains the data necessary to build a response.
    private byte echoBytes[];
    private final static short LENGTH_ECHO_BYTES = 256;

    protected HelloWorld() {
        echoBytes = new byte[LENGTH_ECHO_BYTES];

        register();
    }

    /**
     * Installs this applet.
     *
     * @param bArray
     *            the array containing installation parameters
     * @param bOffset
     *            the starting offset in bArray
     * @param bLength
     *            the length in bytes of the parameter data in bArray
     */
    public static void install(byte[] bArray, short bOffset, byte bLength) {
        new HelloWorld();
    }

    /**
     * Processes an incoming APDU.
     *
     * @see APDU
     * @param apdu
     *            the incoming APDU
     */
    public void process(APDU apdu) {
        byte[] buf = apdu.getBuffer();
        short off = 0;
        short len = apdu.setIncomingAndReceive();
        // Each receiveBytes call refills the buffer at OFFSET_CDATA and returns 0 once all data
        // has arrived.
        while (len > 0) {
            Util.arrayCopyNonAtomic(buf, ISO7816.OFFSET_CDATA, echoBytes, off, len);
            off += len;
            len = apdu.receiveBytes(ISO7816.OFFSET_CDATA);
        }
        // At most 245 data bytes, plus 6 appended bytes and the 5 header bytes, gives 256.
        if (off > (short) (LENGTH_ECHO_BYTES - 11)) javacard.framework.ISOException.throwIt(ISO7816.SW_WRONG_LENGTH); // 5 header bytes, the data, 3 shorts: one 256-byte response
        short version = JCSystem.getVersion();
        off = Util.setShort(echoBytes, off, version);
        off = Util.setShort(echoBytes, off, (short) buf.length);
        off = Util.setShort(echoBytes, off, JCSystem.getMaxCommitCapacity());

        short sendOffset = 5;
        apdu.setOutgoing();
        apdu.setOutgoingLength((short) (off + sendOffset));
        // The first five bytes of the buffer, the command header, go out ahead of the echoed data.
        apdu.sendBytes((short) 0, sendOffset);
        apdu.sendBytesLong(echoBytes, (short) 0, off);
    }
}
