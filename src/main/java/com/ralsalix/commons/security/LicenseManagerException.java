/*
 * A checked failure from license processing, whose error code tells a required-feature mismatch
 * apart from other causes.
 */
package com.ralsalix.commons.security;

public class LicenseManagerException extends Exception {

    public static final int ILLEGAL_REQUIRED_FEATURE = 1;
    private static final long serialVersionUID = -825050298080202486L;
    /**
     * Stays 0 when the exception is built from a cause, so 0 marks a wrapped exception.
     */
    private int errorCode = 0;

    public LicenseManagerException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public LicenseManagerException(Throwable cause) {
        super(cause);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
