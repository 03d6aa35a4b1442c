package com.rsa.ctkip.exceptions;

/**
 * The provisioning URL is empty or too long.
 */
public class CtkipInvalidUrlLengthException extends CTKIPException {

    public CtkipInvalidUrlLengthException() {
    }
}
