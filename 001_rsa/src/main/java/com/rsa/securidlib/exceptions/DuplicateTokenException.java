package com.rsa.securidlib.exceptions;

/**
 * A token with this serial number is installed already.
 */
public class DuplicateTokenException extends SecurIDLibException {

    public DuplicateTokenException() {
    }
}
