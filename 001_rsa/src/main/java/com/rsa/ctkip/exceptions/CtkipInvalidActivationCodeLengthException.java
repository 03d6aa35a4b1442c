package com.rsa.ctkip.exceptions;

/**
 * The activation code is empty or too long.
 */
public class CtkipInvalidActivationCodeLengthException extends CTKIPException {

    public CtkipInvalidActivationCodeLengthException() {
    }
}
