package com.rsa.securidlib.exceptions;

/**
 * The token is meant for another kind of device.
 */
public class WrongFormFactorException extends SecurIDLibException {

    public WrongFormFactorException() {
    }
}
