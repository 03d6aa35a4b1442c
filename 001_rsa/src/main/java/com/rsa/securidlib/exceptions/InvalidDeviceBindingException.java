package com.rsa.securidlib.exceptions;

/**
 * The token is bound to another device.
 */
public class InvalidDeviceBindingException extends SecurIDLibException {

    public InvalidDeviceBindingException() {
    }
}
