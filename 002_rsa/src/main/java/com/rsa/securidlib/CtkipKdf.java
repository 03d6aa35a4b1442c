package com.rsa.securidlib;

/**
 * The values CT-KIP derives with its pseudo-random function PRF(k, s) = AES-CMAC_k(s || 00000001).
 */
public final class CtkipKdf {

    /** MAC of the ServerHello when a key is renewed: PRF(oldKey, "MAC 1 Computation" || R_C || R_S). */
    public static byte[] serverHelloMac(byte[] clientNonce, byte[] serverNonce, byte[] key, int len, String prf) {
        return prf(key, concat("MAC 1 Computation".getBytes(), clientNonce, serverNonce), len, prf);
    }

    /** The token key: PRF(R_C, modulus || "Key generation" || R_S). */
    public static byte[] deriveKey(byte[] clientNonce, byte[] serverNonce, byte[] modulus, int len, String prf) {
        return prf(clientNonce, concat(modulus, "Key generation".getBytes(), serverNonce), len, prf);
    }

    /** MAC of the ServerFinished: PRF(token key, "MAC 2 Computation" || R_C). */
    public static byte[] serverFinishedMac(byte[] clientNonce, byte[] key, int len, String prf) {
        return prf(key, concat("MAC 2 Computation".getBytes(), clientNonce, new byte[0]), len, prf);
    }

    private static byte[] prf(byte[] key, byte[] s, int len, String prf) {
        if (!prf.equals(CtkipConstants.PRF_LABEL)) {
            throw new RuntimeException("unhandled PRF");
        }
        SecureCipher aes = new SecureCipher();
        aes.makeKey(key, 0, BlockCipher.DIR_ENCRYPT);
        Cmac cmac = new Cmac(aes);
        cmac.start();
        cmac.update(s, s.length);
        cmac.update(new byte[] {0, 0, 0, 1}, 4);
        byte[] out = new byte[len];
        System.arraycopy(cmac.getMac(), 0, out, 0, len);
        return out;
    }

    private static byte[] concat(byte[] a, byte[] b, byte[] c) {
        byte[] out = new byte[a.length + b.length + c.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        System.arraycopy(c, 0, out, a.length + b.length, c.length);
        return out;
    }
}
