package com.rsa.cipher.core;

/**
 * Unchecked problem while using a cipher.
 */
public class CipherRuntimeException extends RuntimeException {

	/**
	 * Generates a new instance.
	 */
	public CipherRuntimeException() {
		// Unchecked, so methods that throw it need not declare it.
		super();
	}

	/**
	 * Generates a new instance, with detailed information.
	 * 
	 * @param s
	 *            the detailed information to be reported
	 */
	public CipherRuntimeException(final String s) {
		super(s);
	}
}
