package com.rsa.securidlib.exceptions;

/**
 * The PIN is not valid for this token.
 */
public class InvalidPinException extends SecurIDLibException {

    public InvalidPinException() {
    }
}
