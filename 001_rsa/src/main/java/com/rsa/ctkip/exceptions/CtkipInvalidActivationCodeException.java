package com.rsa.ctkip.exceptions;

/**
 * The provisioning server refused the activation code.
 */
public class CtkipInvalidActivationCodeException extends CTKIPException {

    public CtkipInvalidActivationCodeException() {
    }
}
