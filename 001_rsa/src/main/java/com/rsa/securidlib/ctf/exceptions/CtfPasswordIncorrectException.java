package com.rsa.securidlib.ctf.exceptions;

import com.rsa.securidlib.exceptions.SecurIDLibException;

/**
 * The password of the CTF string is wrong.
 */
public class CtfPasswordIncorrectException extends SecurIDLibException {

    public CtfPasswordIncorrectException() {
    }
}
