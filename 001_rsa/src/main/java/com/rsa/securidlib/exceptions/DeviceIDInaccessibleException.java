package com.rsa.securidlib.exceptions;

/**
 * No device identifier could be read.
 */
public class DeviceIDInaccessibleException extends SecurIDLibException {

    public DeviceIDInaccessibleException() {
    }

    public DeviceIDInaccessibleException(String message) {
        super(message);
    }
}
