package com.rsa.ctkip.exceptions;

/**
 * The provisioning server's certificate is not trusted.
 */
public class CtkipUntrustedCertException extends CTKIPException {

    public CtkipUntrustedCertException() {
    }
}
