package com.rsa.ctkip.exceptions;

/**
 * The provisioning URL is not an http or https URL.
 */
public class CtkipInvalidUrlException extends CTKIPException {

    public CtkipInvalidUrlException() {
    }
}
