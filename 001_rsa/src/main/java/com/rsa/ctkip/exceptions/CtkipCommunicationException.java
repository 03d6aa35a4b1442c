package com.rsa.ctkip.exceptions;

/**
 * The provisioning server could not be reached or answered with an error.
 */
public class CtkipCommunicationException extends CTKIPException {

    public CtkipCommunicationException() {
    }
}
