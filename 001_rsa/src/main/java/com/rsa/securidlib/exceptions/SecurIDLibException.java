package com.rsa.securidlib.exceptions;

/**
 * Base of the checked exceptions the library throws.
 */
public class SecurIDLibException extends Exception {

    public SecurIDLibException() {
    }

    public SecurIDLibException(String message) {
        super(message);
    }
}
