/*
 * Implements single-block AES-128 encryption and decryption around a shared KeySchedule. init
 * expands a 16-byte key into eleven round keys. It keeps the first and last as raw bytes and the
 * nine middle ones as 32-bit words, and transforms those words when decryption is requested.
 * processBlock and processInverse each handle one 16-byte block on an int-per-byte state array,
 * with ShiftRows folded into their index arithmetic. init must run before either, and
 * processInverse also needs the inverse S-box that only the decryption form of init builds.
 */
package com.rsa.securidlib.crypto;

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
    
    /**
     * Sets each element to zero in place; an empty array is left as is and a null array throws
     * NullPointerException.
     */
    static void clearBytes(final byte[] array) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = 0;
        }
    }
    
    /**
     * This reads 16 key bytes from offset off and keeps a copy in iv, which TokenConfig clears after
     * use. Inverse keys and the inverse S-box are built only when forEncryption is false.
     */
    public final void init(final byte[] key, final int off, final boolean forEncryption) {
        this.initialized = forEncryption;
        System.arraycopy(key, off, this.iv, 0, 16);
        final KeySchedule keySchedule = this.keySchedule;
        final byte[] roundKey = new byte[16];
        final byte[] expandedKey = new byte[176];
        System.arraycopy(key, off, roundKey, 0, 16);
        // rconIndex advances once per derived round, so rounds 2 to 11 use rcon entries 0 to 9.
        int rconIndex = 0;
        int expandedOffset = 0;
        // AES-128 key expansion into 11 round keys
        for (int i = 1; i <= 11; ++i) {
            // Pass 1 stores the cipher key unchanged as round key 0; each later pass derives the
            // next round key from the previous one still held in roundKey.
            if (i != 1) {
                // The last word, rotated by one byte (bytes 13, 14, 15, 12) and passed through the
                // S-box, is XORed into the first word.
                roundKey[0] ^= KeySchedule.sBox[roundKey[13] & 0xFF];
                roundKey[1] ^= KeySchedule.sBox[roundKey[14] & 0xFF];
                roundKey[2] ^= KeySchedule.sBox[roundKey[15] & 0xFF];
                roundKey[3] ^= KeySchedule.sBox[roundKey[12] & 0xFF];
                roundKey[0] ^= keySchedule.rcon[rconIndex++];
                // Running upward means byte j sees byte j - 4 after it was updated, so word 1
                // chains from the new word 0, word 2 from the new word 1, and so on.
                for (int j = 4; j < 16; ++j) {
                    roundKey[j] ^= roundKey[j - 4];
                }
            }
            System.arraycopy(roundKey, 0, expandedKey, expandedOffset, 16);
            expandedOffset += 16;
        }
        // Round keys 0 and 10 stay as bytes for the first and last AddRoundKey; only rounds 1 to
        // 9, bytes 16 to 159, become the 36 words below.
        System.arraycopy(expandedKey, 0, keySchedule.firstKeyBytes, 0, 16);
        System.arraycopy(expandedKey, 160, keySchedule.lastKeyBytes, 0, 16);
        int offset = 16;
        for (int k = 0; k < 36; ++k) {
            // The top byte needs no mask because shifting by 24 discards its sign-extended bits;
            // the other three bytes are masked before being combined in big-endian order.
            final int byte0 = expandedKey[offset++] << 24;
            final int byte1 = expandedKey[offset++] & 0xFF;
            final int byte2 = expandedKey[offset++] & 0xFF;
            keySchedule.intKeys[k] = (byte1 << 16 | byte0 | byte2 << 8 | (expandedKey[offset++] & 0xFF));
        }
        if (!forEncryption) {
            // Passing round keys 1 to 9 through invMixColumn lets processInverse add them after
            // its own InvMixColumns step, because that transform is linear over XOR.
            for (int l = 0; l < 36; ++l) {
                keySchedule.intKeys[l] = invMixColumn(keySchedule.intKeys[l]);
            }
            // The inverse S-box is built on the first decryption init and reused afterwards, by
            // storing each value at the index of its S-box image.
            if (this.keySchedule.invSBox == null) {
                this.keySchedule.invSBox = new byte[256];
                for (int value = 0; value < 256; ++value) {
                    this.keySchedule.invSBox[KeySchedule.sBox[value] & 0xFF] = (byte)value;
                }
            }
        }
    }
    
    /**
     * This encrypts 16 bytes from in into out and returns the byte count. Input is copied
     * first, so both arguments may be the same array.
     */
    public final int processBlock(final byte[] in, final byte[] out) {
        final KeySchedule keySchedule = this.keySchedule;
        final int[] state = new int[16];
        final int[] columns = new int[4];
        for (int i = 0; i < 16; ++i) {
            state[i] = ((in[i] ^ keySchedule.firstKeyBytes[i]) & 0xFF);
        }
        int keyIndex = 0;
        // Nine full rounds: SubBytes, ShiftRows, MixColumns and AddRoundKey
        for (int j = 1; j <= 9; ++j) {
            for (int k = 0; k < 4; ++k) {
                final int col = k * 4;
                final int s0 = KeySchedule.sBox[state[col] & 0xFF] & 0xFF;
                // ShiftRows is folded into the indices: column k takes row r from column k + r, so
                // for k = 1 the bytes come from positions 4, 9, 14 and 3.
                final int s1 = KeySchedule.sBox[state[col + 5 & 0xF] & 0xFF] & 0xFF;
                final int s2 = KeySchedule.sBox[state[col + 10 & 0xF] & 0xFF] & 0xFF;
                final int s3 = KeySchedule.sBox[state[col + 15 & 0xF] & 0xFF] & 0xFF;
                final int sum = s0 ^ s1 ^ s2 ^ s3;
                int doubled;
                // Each output byte is the input byte XOR the column total XOR twice (this byte XOR
                // the next); a doubled value of 256 or more is brought back into a byte by XOR
                // with 283, the AES field polynomial.
                if ((doubled = (s0 ^ s1) << 1) >= 256) {
                    doubled ^= 283;
                }
                final int m0 = s0 ^ (sum ^ doubled);
                if ((doubled = (s1 ^ s2) << 1) >= 256) {
                    doubled ^= 283;
                }
                final int m1 = s1 ^ (sum ^ doubled);
                if ((doubled = (s2 ^ s3) << 1) >= 256) {
                    doubled ^= 283;
                }
                final int m2 = s2 ^ (sum ^ doubled);
                if ((doubled = (s3 ^ s0) << 1) >= 256) {
                    doubled ^= 283;
                }
                final int m3 = s3 ^ (sum ^ doubled);
                columns[k] = m0 << 24 | m1 << 16 | m2 << 8 | m3;
            }
            int pos = 0;
            for (int k = 0; k < 4; ++k) {
                // Four key words per round means keyIndex runs from 0 to 35 over the nine rounds;
                // state values stay within 0 to 255 because of the unsigned shift and masks.
                columns[k] ^= keySchedule.intKeys[keyIndex++];
                state[pos++] = columns[k] >>> 24;
                state[pos++] = columns[k] >>> 16 & 0xFF;
                state[pos++] = columns[k] >>> 8 & 0xFF;
                state[pos++] = columns[k] & 0xFF;
            }
        }
        // Final round without MixColumns
        out[0] = KeySchedule.sBox[state[0]];
        out[1] = KeySchedule.sBox[state[5]];
        out[2] = KeySchedule.sBox[state[10]];
        out[3] = KeySchedule.sBox[state[15]];
        out[4] = KeySchedule.sBox[state[4]];
        out[5] = KeySchedule.sBox[state[9]];
        out[6] = KeySchedule.sBox[state[14]];
        out[7] = KeySchedule.sBox[state[3]];
        out[8] = KeySchedule.sBox[state[8]];
        out[9] = KeySchedule.sBox[state[13]];
        out[10] = KeySchedule.sBox[state[2]];
        out[11] = KeySchedule.sBox[state[7]];
        out[12] = KeySchedule.sBox[state[12]];
        out[13] = KeySchedule.sBox[state[1]];
        out[14] = KeySchedule.sBox[state[6]];
        out[15] = KeySchedule.sBox[state[11]];
        for (int i = 0; i < 16; ++i) {
            out[i] ^= keySchedule.lastKeyBytes[i];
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
            // inv is null until init has run once with forEncryption false, and in that case the
            // first S-box lookup below throws NullPointerException.
            state[i] = (in[inOff + i] ^ keySchedule.lastKeyBytes[i]) & 0xFF;
        }
        // Nine rounds of InvShiftRows and InvSubBytes, InvMixColumns, then the round key
        for (int round = 8; round >= 0; --round) {
            // A fresh array keeps this round's reads from seeing bytes already written in the same
            // round.
            final int[] next = new int[16];
            for (int k = 0; k < 4; ++k) {
                final int col = k * 4;
                // Inverse ShiftRows takes row r from column k - r, so for k = 0 the bytes come
                // from positions 0, 13, 10 and 7.
                final int word = (inv[state[col]] & 0xFF) << 24 | (inv[state[col + 13 & 0xF]] & 0xFF) << 16
                        | (inv[state[col + 10 & 0xF]] & 0xFF) << 8 | (inv[state[col + 7 & 0xF]] & 0xFF);
                final int mixed = invMixColumn(word) ^ keySchedule.intKeys[round * 4 + k];
                next[col] = mixed >>> 24;
                next[col + 1] = mixed >>> 16 & 0xFF;
                next[col + 2] = mixed >>> 8 & 0xFF;
                next[col + 3] = mixed & 0xFF;
            }
            System.arraycopy(next, 0, state, 0, 16);
        }
        for (int i = 0; i < 16; ++i) {
            // i * 13 & 0xF maps each output byte to its inverse-shifted source: i = 1 reads 13, i
            // = 2 reads 10 and i = 5 reads 1.
            out[outOff + i] = (byte) (inv[state[i * 13 & 0xF]] ^ keySchedule.firstKeyBytes[i]);
        }
    }

    /**
     * Combines three successive KeySchedule.transform results with the input and with byte
     * rotations of partial sums into one column word; init applies it to round keys and
     * processInverse to state columns.
     */
    private static int invMixColumn(final int word) {
        final int transform = KeySchedule.transform(word);
        final int transform2 = KeySchedule.transform(transform);
        final int transform3 = KeySchedule.transform(transform2);
        final int a = word ^ transform3;
        final int b = transform2 ^ transform ^ transform3;
        final int c = transform ^ a;
        final int d = transform2 ^ a;
        return b ^ (c << 8 | c >>> 24) ^ (d << 16 | d >>> 16) ^ (a << 24 | a >>> 8);
    }

    static {
        AesCipher.shiftTable = new byte[] { 0, 1, 2, 3, 5, 6, 7, 8, 10, 11, 12, 13, 15, 16, 17, 18 };
        AesCipher.constantA = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        AesCipher.constantB = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    }
}
