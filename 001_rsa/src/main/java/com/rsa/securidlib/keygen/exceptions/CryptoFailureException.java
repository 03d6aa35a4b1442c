/*
 * Checked SecurIdException subclass with only the implicit no-argument constructor.
 */
package com.rsa.securidlib.keygen.exceptions;

public final class CryptoFailureException extends SecurIdException {
}
