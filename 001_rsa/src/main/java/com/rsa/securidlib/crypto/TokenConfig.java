package com.rsa.securidlib.crypto;

import com.rsa.securidlib.crypto2.SecretSource;

/**
 * Holds one token's seed, serial hash and code settings, and caches the derived seeds between
 * generateCode calls so later calls in the same hour can reuse them.
 */
public class TokenConfig
{
    public String serialNumber = null;
    public byte[] serialHash = null;
    public int tcLength;
    public int tcInterval;
    public int mode;
    public boolean timeDerivedSeeds;
    public int lastIndex;
    public SecretSource pin;
    AesCipher cipher;
    private boolean addPin;
    private int pinEntryCount;
    private ISOTime isoTime;
    private byte[] timeBytes;
    private int seedLength;
    private byte[] seedBytes;
    private int algorithm;
    private boolean appDerivedSeeds;
    private byte[] appIdBytes;
    private String appId;
    private String appSeedId;
    private byte[] workBlock;
    private byte[] seedBlockA;
    private byte[] seedBlockB;
    private byte[] seedBlockC;
    private byte[] seedBlockD;
    private int counterA;
    private int counterB;
    private int counterC;
    
    protected TokenConfig() {
        this.timeDerivedSeeds = false;
        this.seedBlockA = null;
        this.seedBlockB = null;
        this.seedBlockC = null;
        this.seedBlockD = null;
        this.isoTime = null;
        this.seedLength = 0;
        this.seedBytes = null;
        this.algorithm = 0;
        this.tcLength = 8;
        this.tcInterval = 60;
        this.mode = 0;
        this.addPin = false;
        this.pin = null;
        this.appDerivedSeeds = false;
        this.timeBytes = null;
        this.appId = null;
        this.appSeedId = null;
        this.workBlock = null;
        this.appIdBytes = null;
        this.pinEntryCount = 0;
        this.counterA = 0;
        this.counterB = 0;
        this.counterC = 0;
        this.lastIndex = 0;
        this.cipher = new AesCipher();
    }
    
    public String toString() {
        return this.getClass().getName() + "[szSerialNumber=" + this.serialNumber + ",iSeedLen=" + this.seedLength + ",iAlgorithm=" + this.algorithm + ",iTCLength=" + this.tcLength + ",iTCInterval=" + this.tcInterval + ",iMode=" + this.mode + ",bAddPIN=" + this.addPin + ",szPIN=" + this.pin + ",iPINEntryCount=" + this.pinEntryCount + ",bTimeDerivedSeeds=" + this.timeDerivedSeeds + ",bAppDerivedSeeds=" + this.appDerivedSeeds + ",szAppID=" + this.appId + ",szAppSeedID=" + this.appSeedId + "]";
    }
    
    public final void setAlgorithm(final int algorithm) {
        if (algorithm == 0 || algorithm == 1) {
            this.algorithm = algorithm;
            return;
        }
        throw new IllegalArgumentException("unsupported algorithm");
    }
    
    public void setISOTime(final ISOTime isoTime) {
        if (isoTime == null) {
            throw new IllegalArgumentException("a valid ISOTime instance is required");
        }
        this.isoTime = isoTime.copy();
    }
    
    /**
     * The seed must be 8 to 16 bytes, which is 64 to 128 bits; a 16-byte seed gives seedLength
     * 128.
     */
    public void setSeed(final byte[] array) {
        if (array == null) {
            throw new IllegalArgumentException();
        }
        final int seedLength;
        if ((seedLength = array.length * 8) < 64 || 128 < seedLength) {
            throw new IllegalArgumentException();
        }
        this.seedLength = seedLength;
        this.seedBytes = new byte[array.length];
        System.arraycopy(array, 0, this.seedBytes, 0, array.length);
        // No year field is ever -1, so the next time-derived call always rebuilds the year seed
        // from the new bytes.
        this.lastIndex = -1;
    }
    
    /**
     * Requires setISOTime and setSeed first. The code is for the set time shifted by n intervals
     * plus one second.
     */
    public String generateCode(final int n) {
        final ISOTime isoTime = this.isoTime.copy();
        final ISOTime isoTime2;
        // All three names share one copy, so the shift below changes only the copy and never the
        // stored time.
        final ISOTime isoTime3 = isoTime2 = isoTime;
        // Shift in seconds; for n = 1 and a 60-second interval this is 61.
        final int n2 = n * this.tcInterval + 1;
        // Rebuild the epoch milliseconds from the calendar fields, then shift by the offset
        int n3 = 0;
        // Every year divisible by 4 counts as leap, the same rule computeFields uses. The current
        // year's own leap day is subtracted here and added back in the February case.
        if (isoTime2.year % 4 == 0) {
            n3 = 1;
        }
        isoTime2.millis = (isoTime2.year - 1970) * 365 + ((isoTime2.year - 1968) / 4 - n3);
        // Each case falls through and adds the length of the month before it, so month m adds
        // months 0 to m-1. For month 2 this is 31 + 28 + n3.
        switch (isoTime2.month) {
            case 11:
                isoTime2.millis += 30L;
            case 10:
                isoTime2.millis += 31L;
            case 9:
                isoTime2.millis += 30L;
            case 8:
                isoTime2.millis += 31L;
            case 7:
                isoTime2.millis += 31L;
            case 6:
                isoTime2.millis += 30L;
            case 5:
                isoTime2.millis += 31L;
            case 4:
                isoTime2.millis += 30L;
            case 3:
                isoTime2.millis += 31L;
            case 2:
                isoTime2.millis += 28L;
                isoTime2.millis += n3;
            case 1:
                isoTime2.millis += 31L;
                break;
        }
        isoTime2.millis += isoTime2.day - 1;
        isoTime2.millis *= 24L;
        isoTime2.millis += isoTime2.hour;
        isoTime2.millis *= 60L;
        isoTime2.millis += isoTime2.minute;
        isoTime2.millis *= 60L;
        isoTime2.millis += isoTime2.second;
        isoTime2.millis *= 1000L;
        isoTime2.millis += isoTime2.millisecond;
        final ISOTime isoTime4 = isoTime3;
        isoTime4.millis += (long) (n2 * 1000);
        // Recomputing the fields makes year, month and day describe the shifted instant.
        isoTime3.computeFields();
        switch (this.algorithm) {
            case 0: {
                // This is a 24-bit count of 30-second steps. It is masked because only three bytes
                // of it go into the block.
                final int n4 = isoTime.toSeconds() / 30 - 16830720 & 0xFFFFFF;
                // This is the number of 30-second steps covered by one 16-digit output. With
                // tcLength 8 and an interval of 60 it is 2 * 60 / 30 = 4. tcInterval must be at
                // least 30 or a divisor here becomes zero.
                final int n6 = 16 / this.tcLength * this.tcInterval / 30;
                final int n5 = n4 / n6 * n6;
                // This chooses which tcLength-digit slice to return. With n4 = 10 and n6 = 4, n5
                // is 8 and n8 is (10 - 8) / 2 = 1, so digits 8 to 15 are returned.
                final int n8 = (n4 - n5) / (this.tcInterval / 30);
                final byte[] array = new byte[8];
                // Working on a copy keeps seedBytes unchanged across calls. Only its first 8 bytes
                // take part.
                final byte[] array2 = new byte[this.seedBytes.length];
                System.arraycopy(this.seedBytes, 0, array2, 0, this.seedBytes.length);
                // Bytes 0-2 and 4-6 both get n5 big-endian, and bytes 3 and 7 repeat the low byte.
                int i = n5;
                for (int n9 = 2; n9 >= 0; --n9) {
                    final byte b = (byte) (i & 0xFF);
                    array[n9] = b;
                    array[n9 + 4] = b;
                    i >>>= 8;
                }
                array[3] = array[2];
                array[7] = array[6];
                mixBlocks(array, array2);
                // The loop runs four rounds of 64 one-bit rotations. Sixty-four rotations of an
                // 8-byte block bring it back to its starting alignment before the XOR.
                for (int n11 = 1; n11 <= 4; ++n11) {
                    for (int n12 = 1; n12 <= 64; ++n12) {
                        if (((array2[0] ^ array[0]) & 0x80) != 0) {
                            final byte b2 = array[4];
                            array[4] = (byte) (100 - (array[0] & 0xFF) & 0xFF);
                            array[0] = b2;
                        }
                        else {
                            final int n13 = array[0] & 0xFF;
                            int n14 = n13 >>> 1 | (n13 & 0x1) << 7;
                            --n14;
                            int n15 = n14 >>> 1 | (n14 & 0x1) << 7;
                            --n15;
                            array[0] = (byte) (n15 ^ array[4]);
                        }
                        rotateLeft(array);
                        rotateLeft(array2);
                    }
                    for (int n12 = 0; n12 < 8; ++n12) {
                        array2[n12] ^= array[n12];
                    }
                }
                mixBlocks(array, array2);
                // Reduce nibbles above 9 to decimal digits
                int n16 = HexUtil.getNibble(array2, 15) % 5;
                for (int n12 = 0; n12 < 16; ++n12) {
                    n16 = (n16 + HexUtil.getNibble(array2, n12)) % 5;
                    final int nibble;
                    if ((nibble = HexUtil.getNibble(array, n12)) > 9) {
                        HexUtil.setNibble(array, n12, (nibble - (2 * n16 + 2)) % 10);
                    }
                }
                return HexUtil.toHex(array, n8 * this.tcLength, this.tcLength);
            }
            case 1: {
                final ISOTime copy = isoTime.copy();
                // Rounding down to four intervals lets n15 (0 to 3) choose a 4-byte slice of the
                // 16-byte result. With a 60-second interval, 130 s past a 240 s boundary gives n15
                // = 2, which is bytes 8 to 11.
                copy.roundDown(this.tcInterval * 4);
                final int n15 = (isoTime.toSeconds() - copy.toSeconds()) / this.tcInterval;
                if (this.appDerivedSeeds) {
                    if (this.appId.equals(this.appSeedId)) {
                        this.cipher.init(this.seedBytes, 0, true);
                        this.workBlock = new byte[16];
                        System.arraycopy(this.serialHash, 0, this.workBlock, 8, 4);
                        System.arraycopy(HexUtil.fromHex(this.appId, 1, 4), 0, this.workBlock, 12, 4);
                        HexUtil.fillBytes(this.workBlock, 0, 187, 8);
                        this.cipher.processBlock(this.workBlock, this.workBlock);
                        this.appSeedId = this.appId;
                    }
                }
                else {
                    this.workBlock = this.seedBytes;
                }
                // Derive the per-year, per-month, per-day and per-hour seeds, each only when its field changed
                if (this.timeDerivedSeeds && this.algorithm != 0) {
                    // The BCD time bytes are century, year, month and day, then hour. The four
                    // levels use the first 2, 3, 4 and 5 of these bytes.
                    this.timeBytes = copy.getDigits(8);
                    // The caches hold year, month+1, day and hour. Setting the next cache to -1
                    // forces the lower levels to rebuild, since no field is -1.
                    if (copy.getField(1) != this.lastIndex) {
                        this.cipher.init(this.workBlock, 0, true);
                        this.seedBlockA = new byte[16];
                        System.arraycopy(this.timeBytes, 0, this.seedBlockA, 0, 2);
                        HexUtil.fillBytes(this.seedBlockA, 2, 170, 6);
                        System.arraycopy(this.serialHash, 0, this.seedBlockA, 8, 4);
                        HexUtil.fillBytes(this.seedBlockA, 12, 187, 4);
                        this.cipher.processBlock(this.seedBlockA, this.seedBlockA);
                        this.lastIndex = copy.getField(1);
                        this.counterA = -1;
                    }
                    if (copy.getField(2) + 1 != this.counterA) {
                        this.cipher.init(this.seedBlockA, 0, true);
                        this.seedBlockB = new byte[16];
                        System.arraycopy(this.timeBytes, 0, this.seedBlockB, 0, 3);
                        HexUtil.fillBytes(this.seedBlockB, 3, 170, 5);
                        System.arraycopy(this.serialHash, 0, this.seedBlockB, 8, 4);
                        HexUtil.fillBytes(this.seedBlockB, 12, 187, 4);
                        this.cipher.processBlock(this.seedBlockB, this.seedBlockB);
                        this.counterA = copy.getField(2) + 1;
                        this.counterB = -1;
                    }
                    if (copy.getField(5) != this.counterB) {
                        this.cipher.init(this.seedBlockB, 0, true);
                        this.seedBlockC = new byte[16];
                        System.arraycopy(this.timeBytes, 0, this.seedBlockC, 0, 4);
                        HexUtil.fillBytes(this.seedBlockC, 4, 170, 4);
                        System.arraycopy(this.serialHash, 0, this.seedBlockC, 8, 4);
                        HexUtil.fillBytes(this.seedBlockC, 12, 187, 4);
                        this.cipher.processBlock(this.seedBlockC, this.seedBlockC);
                        this.counterB = copy.getField(5);
                        this.counterC = -1;
                    }
                    if (copy.getField(11) != this.counterC) {
                        this.cipher.init(this.seedBlockC, 0, true);
                        this.seedBlockD = new byte[16];
                        System.arraycopy(this.timeBytes, 0, this.seedBlockD, 0, 5);
                        HexUtil.fillBytes(this.seedBlockD, 5, 170, 3);
                        System.arraycopy(this.serialHash, 0, this.seedBlockD, 8, 4);
                        HexUtil.fillBytes(this.seedBlockD, 12, 187, 4);
                        this.cipher.processBlock(this.seedBlockD, this.seedBlockD);
                        this.counterC = copy.getField(11);
                    }
                }
                else {
                    // workBlock must hold at least 16 bytes here; a shorter seed makes this copy
                    // throw.
                    if (this.seedBlockD == null) {
                        this.seedBlockD = new byte[16];
                    }
                    System.arraycopy(this.workBlock, 0, this.seedBlockD, 0, 16);
                }
                this.cipher.init(this.seedBlockD, 0, true);
                final byte[] array5 = new byte[16];
                // Mode 1 replaces the time digits with a fill byte. Mode 0 replaces the app ID
                // with a fill byte.
                if (this.mode != 1) {
                    System.arraycopy(copy.getDigits(7), 0, array5, 0, 7);
                }
                else {
                    HexUtil.fillBytes(array5, 0, 170, 7);
                }
                // Only the low byte of the count is used.
                array5[7] = (byte)(this.pinEntryCount & 0xFF);
                System.arraycopy(this.serialHash, 0, array5, 8, 4);
                if (this.mode != 0) {
                    System.arraycopy(this.appIdBytes, 0, array5, 12, 4);
                }
                else {
                    HexUtil.fillBytes(array5, 12, 187, 4);
                }
                this.cipher.processBlock(array5, array5);
                // Wipe the stored key copy
                AesCipher.clearBytes(this.cipher.iv);
                final int n16 = 4 * n15;
                final byte[] array6 = new byte[4];
                final byte[] array7 = new byte[8];
                long n18 = 0L;
                // This reads the chosen 4 bytes big-endian, modulo 10^8. The bytes 00 00 01 00
                // give 256, which becomes the digits 00000256.
                for (int n17 = 0; n17 < 4; ++n17) {
                    n18 = ((n18 << 8) + (array5[n17 + n16] & 0xFFL)) % 100000000L;
                }
                // The eight decimal digits, most significant first, are packed two per byte so
                // that toHex prints them as digits.
                for (int i = 7; i >= 0; --i) {
                    array7[i] = (byte)(n18 % 10L & 0xFL);
                    n18 /= 10L;
                }
                for (int n20 = 0; n20 < 4; ++n20) {
                    array6[n20] = (byte)(array7[n20 * 2] << 4 | array7[n20 * 2 + 1]);
                }
                // This returns the last tcLength of the 8 digits, so tcLength must be at most 8.
                // With tcLength 6, digits 2 to 7 are returned.
                return HexUtil.toHex(array6, 8 - this.tcLength, this.tcLength);
            }
            default: {
                return "";
            }
        }
    }
    
    // Rotates the 8-byte block left by one bit
    private static void rotateLeft(final byte[] array) {
        // Bit 7 of byte 0 wraps into bit 0 of byte 7. Only the first 8 bytes are touched.
        int n = (array[0] & 0x80) >> 7;
        for (int i = 7; i >= 0; --i) {
            final int n2 = (array[i] & 0x80) >> 7;
            array[i] = (byte)(array[i] << 1 | n);
            n = n2;
        }
    }
    
    // For each nibble of array2, rotates the leading (16 - i) nibbles of array left by one bit that many times
    private static void mixBlocks(final byte[] array, final byte[] array2) {
        // Each nibble of array2 (0 to 15) is a rotation count. The window shrinks from 16 nibbles
        // to 1, and the top bit of nibble 0 wraps into the last nibble of the window.
        for (int i = 0; i < 16; ++i) {
            final int n = 16 - i;
            final int n2 = HexUtil.getNibble(array2, i);
            for (int n3 = 0; n3 < n2; ++n3) {
                int n6 = 0;
                for (int j = n - 1; j >= 0; --j) {
                    final int nibble = HexUtil.getNibble(array, j);
                    final int n7 = (nibble & 0x8) >>> 3;
                    HexUtil.setNibble(array, j, nibble << 1 & 0xF | n6);
                    n6 = n7;
                }
                HexUtil.setNibble(array, n - 1, HexUtil.getNibble(array, n - 1) & 0xE | n6);
            }
        }
    }
}
