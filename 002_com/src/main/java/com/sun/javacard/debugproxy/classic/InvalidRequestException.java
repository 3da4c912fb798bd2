package com.sun.javacard.debugproxy.classic;

/**
 * A command that fails; the code is the JDWP error code of the reply.
 */
public class InvalidRequestException extends RuntimeException {

    private final short code;

    /**
     * The code is narrowed to a short, and the message shows the code as it was passed in.
     */
    public InvalidRequestException(int code) {
        super("JDWP error " + code);
        this.code = (short) code;
    }

    public InvalidRequestException(short code, String message) {
        super(message);
        this.code = code;
    }

    public InvalidRequestException(short code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public short getCode() {
        return code;
    }
}
