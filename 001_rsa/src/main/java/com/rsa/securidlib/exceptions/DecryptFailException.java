package com.rsa.securidlib.exceptions;

/**
 * Data could not be decrypted or its check value did not match.
 */
public class DecryptFailException extends SecurIDLibException {

    public DecryptFailException() {
    }

    public DecryptFailException(String message) {
        super(message);
    }
}
