/*
 * Java Card applet that keeps one byte buffer, created on first use, which a host fills by
 * appending data and reads back by explicit ranges. process checks the class byte, ignoring the
 * logical-channel bits, and dispatches on the instruction byte; a SELECT (INS 0xA4) returns at
 * once with no data. Init-write must come first: it creates the buffer and rewinds both pointers,
 * and fetch and write fail with SW_CONDITIONS_NOT_SATISFIED until it has run. Write then appends
 * at writePointer, init-read reports writePointer so the host knows how much is stored, and fetch
 * returns bytes [from, to).
 */
package com.oracle.javacard.themeapp;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

public final class ThemeApplet1 extends Applet {	
	static final byte Theme_CLA = (byte) 0x90;
	
	// Instruction codes
	// You can define the instruction codes according to your requirements
	static final byte INIT_READ_THEME = 0x10;
	static final byte INIT_WRITE_THEME = 0x11;
	
	static final byte FETCH = 0x12;
	static final byte WRITE = 0x13;

	/**
	 * Every offset into the buffer stays below this size, which is below 32767, so offsets fit in
	 * a short.
	 */
	static final short MEMORY_SIZE = 26000;
	static final short THEMA_ALLREADY_ALLOCATED = (short)0x6FAA;
	/**
	 * Clears the two channel bits, so for example CLA 0x93 & 0xFC gives 0x90 and is accepted on
	 * channels 0 to 3.
	 */
	static final byte   LOGICAL_CHAN_MASK = (byte)0xFC;

	private byte[] theme = null;
	
	/**
	 * The next free offset in theme, equal to the number of bytes appended since the last
	 * init-write, in the range 0 to MEMORY_SIZE.
	 */
	private short writePointer = 0;
	private short readPointer = 0;

	// Install Applet Method
	public static void install(byte[] bArray, short bOffset, byte bLength) {
		new ThemeApplet1(); // Create a new Applet instance
	}

	protected ThemeApplet1() {
		this.register(); // Register the applet instance to the runtime
						  // environment
	}

	// Process APDU Method
	public void process(APDU apdu) {
		
		byte[] aBuffer = apdu.getBuffer(); //Get APDU buffer

		// The SELECT command is answered with the default success status and no processing.
		if (aBuffer[ISO7816.OFFSET_INS] ==  (byte) 0xA4)
		return;

		// Lower two bits of aBuffer[ISO7816.OFFSET_CLA] represent logical channel number
		if ((aBuffer[ISO7816.OFFSET_CLA] &  LOGICAL_CHAN_MASK) != Theme_CLA)
			ISOException.throwIt(ISO7816.SW_CLA_NOT_SUPPORTED);

		// Switch on instruction byte
		switch (aBuffer[ISO7816.OFFSET_INS]) {
		case INIT_READ_THEME:
			initReadTheme(apdu);
			return;

		case INIT_WRITE_THEME:
			initWriteTheme(apdu);
			return;

		case WRITE:
			write(apdu);
			return;

		case FETCH:
			fetch(apdu);
			return;

		default:
			// The 'Instruction' byte should only hold the above listed and commands
			ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
		}
	}

	// Init Read Theme Method: returns 0x06 followed by the current write pointer
	private void initReadTheme(APDU apdu) {

		byte[] aBuffer = apdu.getBuffer();
		byte aLength = aBuffer[ISO7816.OFFSET_LC];
		byte numBytes = (byte) (apdu.setIncomingAndReceive());
		
		
		// Lc and the received count must both be exactly one data byte.
		if ( aLength != ( 1 ) ||                      // check length
	             numBytes != ( 1 ) ){                           // check bytes received
	            ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
	       }

		byte themeID = aBuffer[ISO7816.OFFSET_CDATA];
		readPointer=0;

		short le = apdu.setOutgoing();                  
	        // The Le value returned by setOutgoing must allow the fixed 3-byte reply.
	        if( le < 3 )                             // Le byte
	             ISOException.throwIt( ISO7816.SW_WRONG_LENGTH );

	        apdu.setOutgoingLength( (short)3 );
	            
	        try {
	        	// The reply is 0x06 followed by writePointer, high byte first, so 1000 bytes
	        	// stored gives 06 03 E8.
	        	aBuffer[0] = (byte) 0x06;
	        	aBuffer[1] = (byte) (writePointer >> 8);
	        	aBuffer[2] = (byte) (writePointer);
	        } catch ( Exception e ) {
	                 ISOException.throwIt( (short) 0x6F88 );
	        }
	        apdu.sendBytes( (short)0, (short)3 );
	        return;
	}
	
	private void initWriteTheme(APDU apdu) {
		// The buffer is allocated only once. Later init-writes reuse it and only rewind the
		// pointers, so older contents stay until they are overwritten.
		if ( theme == null ) theme =  new byte[MEMORY_SIZE];

		byte[] aBuffer = apdu.getBuffer();
		byte aLength = aBuffer[ISO7816.OFFSET_LC];                                           
			
		byte numBytes = (byte) (apdu.setIncomingAndReceive());
		
		
		if ( aLength != ( 1 ) ||                      // check length
	             numBytes != ( 1 ) ){                           // check bytes received
	            ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
	       }

		byte themeID = aBuffer[ISO7816.OFFSET_CDATA];
		readPointer=0;
		writePointer=0;
		return;
	}

	
	// Fetch Theme Method
	private void fetch(APDU apdu) {
		byte[] aBuffer = apdu.getBuffer();
		byte aLength = aBuffer[ISO7816.OFFSET_LC];                                           
		
		byte numBytes = (byte) (apdu.setIncomingAndReceive());
		
		
		if ( aLength != ( 4 ) ||                      // check length
	             numBytes != ( 4 ) ){                           // check bytes received
	            ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
	       }

		// from and to are big-endian shorts in the four data bytes, and the range is half-open.
		short from = Util.getShort(aBuffer, ISO7816.OFFSET_CDATA);
		short to = Util.getShort(aBuffer, (short) (ISO7816.OFFSET_CDATA+2));

		if ( theme == null )
			ISOException.throwIt( ISO7816.SW_CONDITIONS_NOT_SATISFIED );

		// Equal values give an empty reply. to may pass writePointer, in which case the bytes
		// beyond it are whatever the buffer already holds.
		if ( from < 0 || to < from || to > (short) theme.length )
			ISOException.throwIt( ISO7816.SW_WRONG_DATA );
		
		short le = apdu.setOutgoing();                  
        if( le < ((short)(to-from)) )                             // Le byte
             ISOException.throwIt( ISO7816.SW_WRONG_LENGTH );

        apdu.setOutgoingLength((short) (to-from));
	            
        readPointer+=(short)(to-from);

        // The copy overwrites the command bytes, which are no longer needed because from and to
        // were already read.
        for(short i =from; i<to; i++) {
        	aBuffer [ (short) (i-from) ] =  theme [ i ] ;
        }
        apdu.sendBytes( (short)0, (short)(to-from) );
        return;
	}

	
	// Write Theme Method
	private void write(APDU apdu) {
		byte[] aBuffer = apdu.getBuffer();
		// Masking with 0xFF keeps an Lc above 127 from becoming negative.
		short aLength = (short) (aBuffer[ISO7816.OFFSET_LC] & 0xFF);
		short numBytes = apdu.setIncomingAndReceive();
		
		
		if ( aLength !=  numBytes  ){                           // check bytes received
	            ISOException.throwIt(ISO7816.SW_WRONG_LENGTH);
	       }
        
		if ( theme == null )
			ISOException.throwIt( ISO7816.SW_CONDITIONS_NOT_SATISFIED );

		// A sum that wraps past 32767 turns negative and is caught below. For example, 25900 + 200
		// = 26100 > 26000 gives SW_FILE_FULL, and nothing is written.
		short end = (short) (writePointer + numBytes);
		if ( end < 0 || end > (short) theme.length )             // check writePointer overflow
			ISOException.throwIt( ISO7816.SW_FILE_FULL );
		
		for(short i =0; i<numBytes; i++) {
			theme [ (short) (writePointer+i) ] = aBuffer [ (short) (ISO7816.OFFSET_CDATA+i) ];
        }
        // The pointer moves only after the whole copy has finished.
        writePointer = (short) (writePointer+numBytes);
        
        return;
	}

}
