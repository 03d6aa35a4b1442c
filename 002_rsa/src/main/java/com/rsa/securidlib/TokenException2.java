package com.rsa.securidlib;

/**
 * Exception that may be thrown during token processing.
 */
public final class TokenException2 extends ProcessingException
{

    /**
     * Exception constructor with no arguments.
     */
    public TokenException2() {
    }

    /**
     * Exception constructor with arguments.
     */
    public TokenException2(String errString) {
        // Hands the message to the ProcessingException constructor.
        super(errString);
    }

}
