package com.oracle.javacard.jcdebugproxy;

/*This exception is thrown, when debug component is missing\not found for some package*/
public class DebugComponentMissingException extends Exception {

    public final String capFileName;

    /**
     * capFileName names the CAP file that lacks the debug component.
     */
    public DebugComponentMissingException(String msg, String capFileName) {
        super(msg);

        this.capFileName = capFileName;
    }
}
