package com.rsa.cipher.core;

/**
 * Reports a problem while using a cipher.
 */
public class CipherException extends Exception {

	/**
	 * Instantiates a new exception.
	 */
	public CipherException() {
		// Checked. CipherConfigException extends it, so catching this type covers both failures
		// declared by BlockCipher.process.
		super();
	}

	/**
	 * Generates a new instance with detailed information.
	 * 
	 * @param s
	 *            the detailed information to be reported
	 */
	public CipherException(final String s) {
		super(s);
	}
}
