package com.rsa.securidlib;

/**
 * Exception that may be thrown during token processing.
 */
public final class TokenProcessingException extends ProcessingException
{

    /**
     * Exception constructor with no arguments.
     */
    public TokenProcessingException() {
    }

    /**
     * Exception constructor with arguments.
     */
    public TokenProcessingException(String errString) {
        // Hands the message to the ProcessingException constructor.
        super(errString);
    }

}
