package com.rsa.securidlib.crypto.exceptions;

import com.rsa.securidlib.keygen.exceptions.SecurIdException;

/**
 * A token code could not be computed.
 */
public class TokenCodeException extends SecurIdException {

    public TokenCodeException() {
    }
}
