package com.rsa.securidlib;

/**
 * A transaction signature: the short form is 8 digits from its first four bytes, the long form all
 * its bytes in hex.
 */
public final class TransactionSignature {
	public final String shortSignature;
	public final String longSignature;

	public TransactionSignature(String shortSignature, String longSignature) {
		this.shortSignature = shortSignature;
		this.longSignature = longSignature;
	}
}
