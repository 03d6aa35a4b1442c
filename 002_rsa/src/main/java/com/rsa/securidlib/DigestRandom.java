package com.rsa.securidlib;

import java.security.SecureRandom;

/**
 * Random bytes for padding, from the platform's secure generator.
 */
public final class DigestRandom extends SecureRandom {
}
