package com.rsa.cipher.core;

/**
 * A specific unchecked cipher failure.
 *
 */
public final class CipherStateException extends CipherRuntimeException {

    /**
     * Instantiates a new runtime exception.
     */
    public CipherStateException() {
        // Final and unchecked through CipherRuntimeException, so throw sites need not declare it.
        super();
    }

    /**
     * Generates a new instance with detailed information.
     *
     * @param s
     * the detailed information to be reported
     */
    public CipherStateException(final String s) {
        super(s);
    }

}
