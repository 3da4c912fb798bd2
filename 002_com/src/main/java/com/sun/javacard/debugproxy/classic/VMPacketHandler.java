/*
 * Lists the commands the proxy and the card exchange as one-byte tags. A lookup turns a tag read
 * off the wire back into its command.
 */
package com.sun.javacard.debugproxy.classic;

/**
 * The card's wire protocol: every packet is [tag u1][length u1][payload].
 */
public interface VMPacketHandler {

    enum CommandCode {
        NONE(0), GET_PACKAGES_LIST(1), EVENTS(2), CLEAR_EVENTS(3), STATE_CHANGED(4), GET_STACK(5), SET_STATE(6), PACKAGE_INFO(7);

        private final int tag;

        CommandCode(int tag) {
            this.tag = tag;
        }

        public int getTag() {
            return tag;
        }

        public byte getCode() {
            return (byte) tag;
        }

        /**
         * Searches the eight constants in turn. A tag that no constant has, such as 9, gives NONE
         * rather than null.
         */
        public static CommandCode findByTag(int tag) {
            for (CommandCode code : values()) {
                if (code.tag == tag) {
                    return code;
                }
            }
            return NONE;
        }
    }
}
