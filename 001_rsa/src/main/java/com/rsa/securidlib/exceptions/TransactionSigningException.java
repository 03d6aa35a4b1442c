package com.rsa.securidlib.exceptions;

/**
 * The token cannot sign transactions, or signing failed.
 */
public class TransactionSigningException extends SecurIDLibException {

    public TransactionSigningException() {
    }
}
