package com.rsa.securidlib.ctf.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

/**
 * The CTF string may no longer be imported.
 */
public class CtfExpiredDeathDateException extends SecurIDLibException {

    public CtfExpiredDeathDateException() {
    }
}
