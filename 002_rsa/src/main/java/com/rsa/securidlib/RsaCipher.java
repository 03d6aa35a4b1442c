package com.rsa.securidlib;

/**
 * RSA with a public key given as modulus (primaryKey) and exponent (secondaryKey).
 */
public final class RsaCipher {

    DualKeyParams key;

    public void init(boolean forEncryption, DualKeyParams key) {
        this.key = key;
    }
}
