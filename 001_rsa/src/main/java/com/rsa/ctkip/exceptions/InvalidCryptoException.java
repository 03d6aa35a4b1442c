package com.rsa.ctkip.exceptions;

/**
 * The provisioning cryptography failed.
 */
public class InvalidCryptoException extends CTKIPException {

    public InvalidCryptoException() {
    }
}
