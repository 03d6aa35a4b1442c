package com.rsa.securidlib.exceptions;

/**
 * Token data could not be written out.
 */
public class SerializationException extends SecurIDLibException {

    public SerializationException() {
    }
}
