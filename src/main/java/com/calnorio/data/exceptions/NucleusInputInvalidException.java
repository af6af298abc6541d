package com.calnorio.data.exceptions;

/**
 * Thrown by the validators when an input fails a check; carries the ErrorCodes value (1-7) that
 * the screens turn into their error text.
 */
public class NucleusInputInvalidException extends Exception {

    private final int errorCode;

    public NucleusInputInvalidException(int errorCode) {
        this(errorCode, "Invalid input, error code " + errorCode);
    }

    public NucleusInputInvalidException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
