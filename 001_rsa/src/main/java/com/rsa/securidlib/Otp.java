package com.rsa.securidlib;

/**
 * A one-time password: a tokencode, or a passcode when a PIN went into it.
 */
public final class Otp {
	public final String code;

	public Otp(String code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return code;
	}
}
