package com.rsa.ctkip.common.util;

/**
 * Identifiers of the CT-KIP exchange.
 */
public final class ProtocolConstants {

	/** The pseudo-random function the client offers: AES-CMAC based. */
	public static final String PRF_ALGORITHM = "http://www.otp-schemas.example/labs/otps/schemas/2005/11/ct-kip#ct-kip-prf-aes";
}
