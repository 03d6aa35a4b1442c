package com.rsa.securidlib.crypto.provider;

/**
 * Marker interface.
 */
public interface CryptoMarker {

}
