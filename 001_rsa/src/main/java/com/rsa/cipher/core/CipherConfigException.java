package com.rsa.cipher.core;

/**
 * A specific cipher failure, reported by <code>BlockCipher.process</code>.
 *
 */
public final class CipherConfigException extends CipherException {

    /**
     * Instantiates a new exception.
     */
    public CipherConfigException() {
        // This final subclass of the checked CipherException can be caught on its own, before the
        // general type.
        super();
    }

    /**
     * Generates a new instance with detailed information.
     *
     * @param s
     * the detailed information to be reported
     */
    public CipherConfigException(final String s) {
        super(s);
    }

}
