package com.rsa.cipher.core;

/**
 * Indicates the parameters for initializing a cipher.
 */
public interface CipherParameters {
}
