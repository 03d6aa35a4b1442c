package com.rsa.jsafe;

import java.util.Arrays;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the maker's toolkit key generator, PBKDF2 with HMAC-SHA256 only
 * ("PBKDF2/SHA256/PKCS5V2PBE-" followed by the iteration count). The password characters are taken as
 * UTF-16BE bytes.
 */
public final class JSAFE_SecretKey {
    private final int iterations;
    private byte[] password, salt, key;
    private int keyBits;

    private JSAFE_SecretKey(int iterations) {
        this.iterations = iterations;
    }

    public static JSAFE_SecretKey getInstance(String algorithm, String device) throws JSAFE_InvalidParameterException {
        if (!algorithm.startsWith("PBKDF2/SHA256/PKCS5V2PBE-")) {
            throw new JSAFE_InvalidParameterException(algorithm);
        }
        return new JSAFE_SecretKey(Integer.parseInt(algorithm.substring(algorithm.lastIndexOf('-') + 1)));
    }

    public void setPassword(char[] chars, int offset, int length) {
        password = new byte[2 * length];
        for (int i = 0; i < length; i++) {
            password[2 * i] = (byte) (chars[offset + i] >> 8);
            password[2 * i + 1] = (byte) chars[offset + i];
        }
    }

    public void setSalt(byte[] bytes, int offset, int length) {
        salt = Arrays.copyOfRange(bytes, offset, offset + length);
    }

    public void generateInit(int[] keySize, Object random) {
        keyBits = keySize[0];
    }

    public void generate() throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(password, "HmacSHA256"));
        key = new byte[keyBits / 8];
        for (int block = 1, done = 0; done < key.length; block++) {
            mac.update(salt);
            byte[] u = mac.doFinal(new byte[] {(byte) (block >>> 24), (byte) (block >>> 16), (byte) (block >>> 8), (byte) block});
            byte[] t = u.clone();
            for (int i = 1; i < iterations; i++) {
                u = mac.doFinal(u);
                for (int j = 0; j < t.length; j++) t[j] ^= u[j];
            }
            int n = Math.min(t.length, key.length - done);
            System.arraycopy(t, 0, key, done, n);
            done += n;
        }
    }

    public byte[][] getKeyData() {
        return new byte[][] {key.clone()};
    }

    public void clearSensitiveData() {
        for (byte[] b : new byte[][] {password, salt, key}) {
            if (b != null) Arrays.fill(b, (byte) 0);
        }
    }
}
