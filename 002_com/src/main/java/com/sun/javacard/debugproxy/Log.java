package com.sun.javacard.debugproxy;

/**
 * Console log of the proxy. A message is printed when its level is at most the current log level:
 * 1 errors, 2 warnings, 3 information, 4 and above event details.
 */
public class Log {

    /**
     * Volatile, so a level set on one thread is seen by every logging thread. The default 3 prints
     * errors, warnings and information.
     */
    private static volatile int logLevel = 3;

    /**
     * A level below 1 prints none of the levels 1 and up.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void LOG(int level, String message) {
        if (level <= logLevel) {
            System.out.println(message);
        }
    }

    /**
     * Like LOG, but without the line break.
     */
    public static void LOGN(int level, String message) {
        if (level <= logLevel) {
            System.out.print(message);
        }
    }
}
