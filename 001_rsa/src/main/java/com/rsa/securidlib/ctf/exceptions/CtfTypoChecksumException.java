package com.rsa.securidlib.ctf.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

/**
 * The CTF string's checksum does not match: it was mistyped.
 */
public class CtfTypoChecksumException extends SecurIDLibException {

    public CtfTypoChecksumException() {
    }
}
