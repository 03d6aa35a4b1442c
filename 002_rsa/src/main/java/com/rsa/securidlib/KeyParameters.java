package com.rsa.securidlib;

/**
 * Key material for a cipher, and whether it is meant for encryption.
 */
public class KeyParameters implements Marker {

    public final boolean forEncryption;

    public KeyParameters(boolean forEncryption) {
        this.forEncryption = forEncryption;
    }
}
