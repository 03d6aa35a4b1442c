package com.rsa.ctkip.exceptions;

/**
 * The provisioning server failed.
 */
public class CtkipServerErrorException extends CTKIPException {

    public CtkipServerErrorException() {
    }
}
