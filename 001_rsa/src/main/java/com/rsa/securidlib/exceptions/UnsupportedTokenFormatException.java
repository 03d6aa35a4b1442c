package com.rsa.securidlib.exceptions;

/**
 * The token is in a format the library does not support.
 */
public class UnsupportedTokenFormatException extends SecurIDLibException {

    public UnsupportedTokenFormatException() {
    }
}
