package com.rsa.securidlib;

import java.math.BigInteger;

/**
 * An arbitrary-precision integer, such as an RSA modulus or exponent.
 */
public final class BigNum extends BigInteger {

    /** @param magnitude unsigned big-endian bytes */
    public BigNum(int signum, byte[] magnitude) {
        super(signum, magnitude);
    }
}
