package com.rsa.ctkip.exceptions;

/**
 * No connection to the provisioning server could be opened.
 */
public class CtkipOpenConnectionException extends CTKIPException {

    public CtkipOpenConnectionException() {
    }
}
