package com.rsa.securidlib.crypto;

/**
 * An AES-128 cipher whose processBlock always runs the encryption rounds.
 */
public final class AesCipher
{
    public static byte[] shiftTable;
    public static byte[] constantA;
    public static byte[] constantB;
    byte[] iv;
    public KeySchedule keySchedule;
    private boolean initialized;
    
    public AesCipher() {
        this.initialized = true;
        this.iv = new byte[16];
        this.keySchedule = new KeySchedule();
    }
    
    static void clearBytes(final byte[] array) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = 0;
        }
    }
    
    /**
     * This reads 16 key bytes from offset n and keeps a copy in iv, which TokenConfig clears after
     * use. Inverse keys and the inverse S-box are built only when b is false.
     */
    public final void init(final byte[] array, final int n, final boolean b) {
        this.initialized = b;
        System.arraycopy(array, n, this.iv, 0, 16);
        final KeySchedule keySchedule = this.keySchedule;
        final byte[] array2 = new byte[16];
        final byte[] array3 = new byte[176];
        System.arraycopy(array, n, array2, 0, 16);
        int n2 = 0;
        int n3 = 0;
        // AES-128 key expansion into 11 round keys
        for (int i = 1; i <= 11; ++i) {
            if (i != 1) {
                array2[0] ^= KeySchedule.sBox[array2[13] & 0xFF];
                array2[1] ^= KeySchedule.sBox[array2[14] & 0xFF];
                array2[2] ^= KeySchedule.sBox[array2[15] & 0xFF];
                array2[3] ^= KeySchedule.sBox[array2[12] & 0xFF];
                // rcon entries 0 to 9 serve round keys 2 to 11.
                array2[0] ^= keySchedule.rcon[n2++];
                for (int j = 4; j < 16; ++j) {
                    array2[j] ^= array2[j - 4];
                }
            }
            System.arraycopy(array2, 0, array3, n3, 16);
            n3 += 16;
        }
        // Round keys 0 and 10 stay as bytes. The 36 words from bytes 16-159 hold the nine middle
        // keys as big-endian ints.
        System.arraycopy(array3, 0, keySchedule.firstKeyBytes, 0, 16);
        System.arraycopy(array3, 160, keySchedule.lastKeyBytes, 0, 16);
        int n4 = 16;
        for (int k = 0; k < 36; ++k) {
            // Shifting a signed byte left by 24 leaves only its 8 bits in the top byte, so no mask
            // is needed.
            final int n5 = array3[n4++] << 24;
            final int n6 = array3[n4++] & 0xFF;
            final int n7 = array3[n4++] & 0xFF;
            keySchedule.intKeys[k] = (n6 << 16 | n5 | n7 << 8 | (array3[n4++] & 0xFF));
        }
        if (!b) {
            final KeySchedule keySchedule2 = this.keySchedule;
            for (int l = 0; l < 36; ++l) {
                keySchedule2.intKeys[l] = invMixColumn(keySchedule2.intKeys[l]);
            }
            if (this.keySchedule.invSBox == null) {
                this.keySchedule.invSBox = new byte[256];
                for (int n13 = 0; n13 < 256; ++n13) {
                    this.keySchedule.invSBox[KeySchedule.sBox[n13] & 0xFF] = (byte)n13;
                }
            }
        }
    }
    
    /**
     * This encrypts 16 bytes from array into array2 and returns the byte count. Input is copied
     * first, so both arguments may be the same array.
     */
    public final int processBlock(final byte[] array, final byte[] array2) {
        final KeySchedule keySchedule = this.keySchedule;
        final int[] array3 = new int[16];
        final int[] array4 = new int[4];
        for (int i = 0; i < 16; ++i) {
            array3[i] = ((array[i] ^ keySchedule.firstKeyBytes[i]) & 0xFF);
        }
        int n = 0;
        // Nine full rounds: SubBytes, ShiftRows, MixColumns and AddRoundKey
        for (int j = 1; j <= 9; ++j) {
            for (int k = 0; k < 4; ++k) {
                final int n2 = k * 4;
                final int n3 = KeySchedule.sBox[array3[n2] & 0xFF] & 0xFF;
                // ShiftRows is folded into the indexing. For column k = 1 it reads indices 4, 9,
                // 14 and 3.
                final int n4 = KeySchedule.sBox[array3[n2 + 5 & 0xF] & 0xFF] & 0xFF;
                final int n5 = KeySchedule.sBox[array3[n2 + 10 & 0xF] & 0xFF] & 0xFF;
                final int n6 = KeySchedule.sBox[array3[n2 + 15 & 0xF] & 0xFF] & 0xFF;
                final int n7 = n3 ^ n4 ^ n5 ^ n6;
                int n8;
                // 283 is 0x11B, the AES field polynomial. It reduces the doubled value back below
                // 256.
                if ((n8 = (n3 ^ n4) << 1) >= 256) {
                    n8 ^= 283;
                }
                // Each output byte is b ^ (sum of column) ^ 2*(b ^ next), which is the MixColumns
                // row.
                final int b2 = n3 ^ (n7 ^ n8);
                if ((n8 = (n4 ^ n5) << 1) >= 256) {
                    n8 ^= 283;
                }
                final int b3 = n4 ^ (n7 ^ n8);
                if ((n8 = (n5 ^ n6) << 1) >= 256) {
                    n8 ^= 283;
                }
                final int b5 = n5 ^ (n7 ^ n8);
                if ((n8 = (n6 ^ n3) << 1) >= 256) {
                    n8 ^= 283;
                }
                final int b4 = n6 ^ (n7 ^ n8);
                array4[k] = b2 << 24 | b3 << 16 | b5 << 8 | b4;
            }
            int n9 = 0;
            for (int k = 0; k < 4; ++k) {
                array4[k] ^= keySchedule.intKeys[n++];
                // Values stay within 0 to 255, so the final round indexes sBox without masking.
                array3[n9++] = array4[k] >>> 24;
                array3[n9++] = array4[k] >>> 16 & 0xFF;
                array3[n9++] = array4[k] >>> 8 & 0xFF;
                array3[n9++] = array4[k] & 0xFF;
            }
        }
        // Final round without MixColumns
        array2[0] = KeySchedule.sBox[array3[0]];
        array2[1] = KeySchedule.sBox[array3[5]];
        array2[2] = KeySchedule.sBox[array3[10]];
        array2[3] = KeySchedule.sBox[array3[15]];
        array2[4] = KeySchedule.sBox[array3[4]];
        array2[5] = KeySchedule.sBox[array3[9]];
        array2[6] = KeySchedule.sBox[array3[14]];
        array2[7] = KeySchedule.sBox[array3[3]];
        array2[8] = KeySchedule.sBox[array3[8]];
        array2[9] = KeySchedule.sBox[array3[13]];
        array2[10] = KeySchedule.sBox[array3[2]];
        array2[11] = KeySchedule.sBox[array3[7]];
        array2[12] = KeySchedule.sBox[array3[12]];
        array2[13] = KeySchedule.sBox[array3[1]];
        array2[14] = KeySchedule.sBox[array3[6]];
        array2[15] = KeySchedule.sBox[array3[11]];
        for (int n12 = 0; n12 < 16; ++n12) {
            array2[n12] ^= keySchedule.lastKeyBytes[n12];
        }
        return 16;
    }
    
    /**
     * This decrypts 16 bytes from in at inOff into out at outOff, with the inverse keys that
     * init builds when its last argument is false.
     */
    public final void processInverse(final byte[] in, final int inOff, final byte[] out, final int outOff) {
        final KeySchedule keySchedule = this.keySchedule;
        final byte[] inv = keySchedule.invSBox;
        final int[] state = new int[16];
        for (int i = 0; i < 16; ++i) {
            state[i] = (in[inOff + i] ^ keySchedule.lastKeyBytes[i]) & 0xFF;
        }
        // Nine rounds of InvShiftRows and InvSubBytes, InvMixColumns, then the round key
        for (int round = 8; round >= 0; --round) {
            final int[] next = new int[16];
            for (int k = 0; k < 4; ++k) {
                final int n2 = k * 4;
                final int word = (inv[state[n2]] & 0xFF) << 24 | (inv[state[n2 + 13 & 0xF]] & 0xFF) << 16
                        | (inv[state[n2 + 10 & 0xF]] & 0xFF) << 8 | (inv[state[n2 + 7 & 0xF]] & 0xFF);
                final int mixed = invMixColumn(word) ^ keySchedule.intKeys[round * 4 + k];
                next[n2] = mixed >>> 24;
                next[n2 + 1] = mixed >>> 16 & 0xFF;
                next[n2 + 2] = mixed >>> 8 & 0xFF;
                next[n2 + 3] = mixed & 0xFF;
            }
            System.arraycopy(next, 0, state, 0, 16);
        }
        for (int i = 0; i < 16; ++i) {
            out[outOff + i] = (byte) (inv[state[i * 13 & 0xF]] ^ keySchedule.firstKeyBytes[i]);
        }
    }

    private static int invMixColumn(final int n8) {
        final int transform = KeySchedule.transform(n8);
        final int transform2 = KeySchedule.transform(transform);
        final int transform3 = KeySchedule.transform(transform2);
        final int n9 = n8 ^ transform3;
        final int n10 = transform2 ^ transform ^ transform3;
        final int n11 = transform ^ n9;
        final int n12 = transform2 ^ n9;
        return n10 ^ (n11 << 8 | n11 >>> 24) ^ (n12 << 16 | n12 >>> 16) ^ (n9 << 24 | n9 >>> 8);
    }

    static {
        AesCipher.shiftTable = new byte[] { 0, 1, 2, 3, 5, 6, 7, 8, 10, 11, 12, 13, 15, 16, 17, 18 };
        AesCipher.constantA = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        AesCipher.constantB = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    }
}
