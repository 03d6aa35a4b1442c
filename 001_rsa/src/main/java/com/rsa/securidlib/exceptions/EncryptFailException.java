package com.rsa.securidlib.exceptions;

/**
 * Data could not be encrypted.
 */
public class EncryptFailException extends SecurIDLibException {

    public EncryptFailException() {
    }
}
