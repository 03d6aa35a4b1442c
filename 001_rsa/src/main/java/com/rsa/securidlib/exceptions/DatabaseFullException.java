package com.rsa.securidlib.exceptions;

/**
 * The token store holds the most tokens it may.
 */
public class DatabaseFullException extends SecurIDLibException {

    public DatabaseFullException() {
    }
}
