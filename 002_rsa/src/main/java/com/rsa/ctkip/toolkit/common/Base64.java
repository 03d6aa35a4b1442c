package com.rsa.ctkip.toolkit.common;

/**
 * Base 64 text of binary data, as the CT-KIP messages and the banner properties carry it.
 */
public final class Base64
{
    /** Option that keeps the encoded text on one line. */
    public static final int DONT_BREAK_LINES = 8;

    /** Encodes the bytes on one line; no option adds line breaks. */
    public static String encodeBytes(byte[] source, int options) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    /** Decodes the text, passing over line breaks and other characters outside the alphabet. */
    public static byte[] decode(String s) {
        return java.util.Base64.getMimeDecoder().decode(s);
    }
}
