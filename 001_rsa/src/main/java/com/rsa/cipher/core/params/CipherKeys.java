/*
 * Carries the modulus and exponent that the raw RSA engine reads; KeySource extends BigInteger, so
 * modPow and bitLength apply to them directly.
 */
package com.rsa.cipher.core.params;

import com.rsa.cipher.core.CipherParameters;
import com.rsa.keys.material.KeySource;

/**
 * An RSA public key: modulus and exponent.
 */
public final class CipherKeys implements CipherParameters {
	public final KeySource modulus;
	public final KeySource exponent;

	public CipherKeys(KeySource modulus, KeySource exponent) {
		this.modulus = modulus;
		this.exponent = exponent;
	}
}
