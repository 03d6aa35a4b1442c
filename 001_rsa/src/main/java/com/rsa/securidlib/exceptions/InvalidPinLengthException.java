package com.rsa.securidlib.exceptions;

/**
 * The PIN has too few or too many digits.
 */
public class InvalidPinLengthException extends SecurIDLibException {

    public InvalidPinLengthException() {
    }
}
