package com.rsa.ctkip.exceptions;

/**
 * Base of the CT-KIP provisioning failures.
 */
public class CTKIPException extends Exception {

    public CTKIPException() {
    }
}
