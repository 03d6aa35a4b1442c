package com.rsa.securidlib.exceptions;

/**
 * The token store failed.
 */
public class DatabaseException extends SecurIDLibException {

    public DatabaseException() {
    }
}
