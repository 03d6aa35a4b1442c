package com.rsa.securidlib.crypto;

/**
 * The AES-128 tables and the round keys of one AesCipher key.
 */
public final class KeySchedule
{
    /** The AES S-box. */
    public static final byte[] sBox = new byte[256];

    /** Round constants of the key expansion. */
    public final byte[] rcon = { 1, 2, 4, 8, 16, 32, 64, (byte) 128, 27, 54 };
    public final byte[] firstKeyBytes = new byte[16];
    public final byte[] lastKeyBytes = new byte[16];
    /** Round keys 1 to 9 as big-endian words; for decryption they are InvMixColumns'ed. */
    public final int[] intKeys = new int[36];
    /** The inverse S-box, built on the first decryption key. */
    public byte[] invSBox;

    /**
     * Multiplies each of the four bytes of a word by 2 in GF(2^8).
     */
    public static int transform(final int word) {
        return ((word & 0x7F7F7F7F) << 1) ^ (((word >>> 7) & 0x01010101) * 0x1B);
    }

    static {
        // S(x) is the affine map of the inverse of x; p runs over the field by powers of 3 and q
        // over the inverses.
        int p = 1, q = 1;
        do {
            p = p ^ ((p << 1) & 0xFF) ^ (((p & 0x80) != 0) ? 0x1B : 0);
            q ^= q << 1;
            q ^= q << 2;
            q ^= q << 4;
            q &= 0xFF;
            if ((q & 0x80) != 0) {
                q ^= 0x09;
            }
            int x = q ^ rotl8(q, 1) ^ rotl8(q, 2) ^ rotl8(q, 3) ^ rotl8(q, 4);
            sBox[p] = (byte) (x ^ 0x63);
        } while (p != 1);
        sBox[0] = 0x63;
    }

    private static int rotl8(int x, int shift) {
        return ((x << shift) | (x >> (8 - shift))) & 0xFF;
    }
}
