package com.rsa.securidlib.ctf.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

/**
 * The string is not a CTF token string.
 */
public class InvalidCtfFormatException extends SecurIDLibException {

    public InvalidCtfFormatException() {
    }
}
