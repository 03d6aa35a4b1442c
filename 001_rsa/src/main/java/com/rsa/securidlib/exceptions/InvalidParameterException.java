package com.rsa.securidlib.exceptions;

/**
 * A parameter is missing or out of range.
 */
public class InvalidParameterException extends SecurIDLibException {

    public InvalidParameterException() {
    }
}
