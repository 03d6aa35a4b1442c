package com.rsa.jsafe;

import java.util.Arrays;
import java.util.Base64;

/**
 * Stand-in for the maker's toolkit recoder, Base 64 ("Base64-0") only, handing on to the JDK's decoder.
 */
public final class JSAFE_Recode {
    private byte[] pending = new byte[0];

    public static JSAFE_Recode getInstance(String algorithm, String device) throws JSAFE_InvalidParameterException {
        if (!algorithm.startsWith("Base64")) {
            throw new JSAFE_InvalidParameterException(algorithm);
        }
        return new JSAFE_Recode();
    }

    public void decodeInit() {
        pending = new byte[0];
    }

    /** The most bytes that this many characters decode to. */
    public int getOutputBufferSize(int inputLength) {
        return (inputLength + 3) / 4 * 3;
    }

    /** Takes the text; the bytes come out with decodeFinal. */
    public int decodeUpdate(byte[] input, int offset, int length, byte[] output, int outputOffset) {
        int start = pending.length;
        pending = Arrays.copyOf(pending, start + length);
        System.arraycopy(input, offset, pending, start, length);
        return 0;
    }

    /** Decodes all text taken and writes it at outputOffset; returns the byte count. */
    public int decodeFinal(byte[] output, int outputOffset) {
        byte[] decoded = Base64.getMimeDecoder().decode(pending);
        System.arraycopy(decoded, 0, output, outputOffset, decoded.length);
        return decoded.length;
    }
}
