package com.rsa.securidlib.exceptions;

/**
 * No token has this serial number.
 */
public class TokenNotFoundException extends SecurIDLibException {

    public TokenNotFoundException() {
    }
}
