package com.rsa.securidlib.exceptions;

/**
 * The operation does not apply to this token.
 */
public class InvalidTokenOperationException extends SecurIDLibException {

    public InvalidTokenOperationException() {
    }
}
