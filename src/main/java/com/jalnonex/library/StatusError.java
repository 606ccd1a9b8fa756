/*
 * Lists the status error kinds, each with a fixed numeric code returned by toCode.
 */
package com.jalnonex.library;

public enum StatusError {
    NO_ERROR {
        @Override
        public int toCode() { return 0x00; }
    },
    NO_COMMAND {
        @Override
        public int toCode() {
            return 0x01;
        }
    },
    INVALID_TOKEN {
        @Override
        public int toCode() {
            return 0x02;
        }
    },
    BAN_ERROR {
        @Override
        public int toCode() {
            return 0x03;
        }
    },
    CHALLENGE_ERROR {
        @Override
        public int toCode() {
            return 0x04;
        }
    },
    DECRYPTION_ERROR {
        @Override
        public int toCode() {
            return 0x05;
        }
    },
    RESPONSE_ERROR {
        @Override
        public int toCode() {
            return 0x06;
        }
    },
    RESPONSE_TIMEOUT {
        @Override
        public int toCode() {
            return 0x07;
        }
    },
    REJECTED_EXTEND {
        @Override
        public int toCode() {
            return 0x08;
        }
    };

    /**
     * The constants override this with consecutive codes 0x00 to 0x08 in declaration order, so for
     * these nine each code equals its ordinal.
     */
    public abstract int toCode();
}
