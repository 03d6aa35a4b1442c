package com.rsa.ctkip.common.util;

/**
 * Base 64 text of binary data in the CT-KIP messages.
 */
public final class XmlBinaryCodec {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** Decodes the text, passing over line breaks and other characters outside the alphabet. */
	public static byte[] decode(String text) {
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
