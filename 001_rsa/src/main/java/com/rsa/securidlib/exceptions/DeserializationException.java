package com.rsa.securidlib.exceptions;

/**
 * Stored token data could not be read back.
 */
public class DeserializationException extends DatabaseException {

    public DeserializationException() {
    }
}
