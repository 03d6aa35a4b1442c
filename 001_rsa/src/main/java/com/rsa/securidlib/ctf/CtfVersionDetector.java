package com.rsa.securidlib.ctf;

import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;

/** @hide */
public final class CtfVersionDetector {

    /**
     * Determines the version of an encoded CTF token. A string of exactly 81 characters starting with '2' is
     * version 2; a longer string is URL-decoded and Base64-decoded and is version 3 if its first byte is 3.
     *
     * @param token the encoded token string
     *
     * @return 2 or 3, the version of the token
     *
     * @throws com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException if no version can be determined
     */
    public static int detectVersion(String token) throws InvalidCtfFormatException {

        // Result unused; the call makes sure the shared config exists.
        CtfConfig.getInstance();
        int ret = 0;

        byte[] version;
        int temp;
        // Only exactly 81 characters counts as version 2; shorter strings keep ret at 0 and throw.
        // A null token throws NullPointerException here.
        if (81 == token.length()) {

            version = token.getBytes();
            temp = 2;

            if ('2' == (char) version[0]) {
                ret = temp;
            }

        } else if (81 < token.length()) {

            // Longer strings must be URL-encoded Base64 whose first decoded byte is 3.
            token = CtfCodec.urlDecode(token);
            version = CtfCodec.base64Decode(token);
            temp = 3;

            if (temp == version[0]) {
                ret = temp;
            }

        }

        if (0 == ret) {
            throw new InvalidCtfFormatException();
        }

        return ret;
    }

    
}
