package com.rsa.securidlib.exceptions;

/**
 * The cryptography engine could not be set up.
 */
public class CryptoInitializationException extends SecurIDLibException {

    public CryptoInitializationException() {
    }
}
