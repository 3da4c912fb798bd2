/*
 * Stream helpers that copy a stream byte by byte through buffers, or drain it into a byte array.
 */
package com.oracle.jcdebugproxy.tools.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils {
    public static byte[] readBytesFromStream(InputStream in) throws IOException {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	copyData(in, out);
	return out.toByteArray();
    }

    public static void copyData(InputStream in, OutputStream out) throws IOException{
	BufferedInputStream buffIn = new BufferedInputStream(in);
	BufferedOutputStream buffOut = new BufferedOutputStream(out);
	int read;
	try{
	    while ((read = buffIn.read()) >= 0) {
		buffOut.write((byte) read);
	    }
	}finally{
	    buffOut.flush();
	    in.close();
	}
    }
}
