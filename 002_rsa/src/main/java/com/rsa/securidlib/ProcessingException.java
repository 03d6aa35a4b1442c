package com.rsa.securidlib;

/**
 * Exception that may be thrown during token processing.
 */
public class ProcessingException extends Exception
{
    public ProcessingException() {
    }

    public ProcessingException(String errString) {
        super(errString);
    }
}
