package com.rsa.cipher.random;

import com.rsa.cipher.core.CipherException;

/**
 * A source of random bytes for the ciphers.
 */
public interface CipherPolicy {

	void fillRandom(byte[] randomData) throws CipherException;
}
