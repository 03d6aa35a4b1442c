package com.rsa.keys.material;

import java.math.BigInteger;

/**
 * A number of an RSA key, such as its modulus or exponent.
 */
public final class KeySource extends BigInteger {

	/** @param magnitude unsigned big-endian bytes */
	public KeySource(int signum, byte[] magnitude) {
		super(signum, magnitude);
	}
}
