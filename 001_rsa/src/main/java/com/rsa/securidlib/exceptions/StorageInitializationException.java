package com.rsa.securidlib.exceptions;

/**
 * The token store could not be set up.
 */
public class StorageInitializationException extends SecurIDLibException {

    public StorageInitializationException() {
    }
}
