package com.jalnonex.library;

/**
 * Internal class to send errors (Types of errors in ErrorCode)
 */

public class JalnonexError extends RuntimeException {

    private ErrorCode errorCode;

    public JalnonexError(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
