/*
 * Turns a stored seed and a set time into a decimal token code, by one of two schemes chosen by
 * algorithm. Scheme 0 runs a bit-rotation mix of a time counter against the seed and reduces its
 * nibbles to digits. Scheme 1 encrypts a block of BCD time, PIN entry count and serial hash with
 * AesCipher, under a key that may be chained through year, month, day and hour keys. Those keys
 * and lastYear to lastHour persist between calls, so a key is rebuilt only when its calendar field
 * changes. setISOTime and setSeed must run before generateCode, and scheme 1 also reads
 * serialHash.
 */
package com.rsa.securidlib.crypto;

import com.rsa.securidlib.crypto2.SecretSource;

import java.util.Calendar;

public class TokenConfig
{
    public String serialNumber = null;
    /**
     * Only the first four bytes are read; they go to offset 8 of every block that scheme 1
     * encrypts.
     */
    public byte[] serialHash = null;
    public int tcLength;
    public int tcInterval;
    public int mode;
    public boolean timeDerivedSeeds;
    /**
     * Cached calendar values for the derived keys; each level is set to -1 when the level above
     * changes, which forces its key to be rebuilt on the next call.
     */
    public int lastYear;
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
    /**
     * Base key for scheme 1: either the seed array itself, shared rather than copied, or a key
     * derived from the seed, the serial hash and the app id.
     */
    private byte[] currentKey;
    private byte[] yearKey;
    private byte[] monthKey;
    private byte[] dayKey;
    private byte[] hourKey;
    private int lastMonth;
    private int lastDay;
    private int lastHour;
    
    protected TokenConfig() {
        this.timeDerivedSeeds = false;
        this.yearKey = null;
        this.monthKey = null;
        this.dayKey = null;
        this.hourKey = null;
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
        this.currentKey = null;
        this.appIdBytes = null;
        this.pinEntryCount = 0;
        this.lastMonth = 0;
        this.lastDay = 0;
        this.lastHour = 0;
        this.lastYear = 0;
        // One cipher serves every derivation, and each init replaces its round keys.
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
        // Keeping a copy means later changes to the caller's instance don't move the stored time.
        this.isoTime = isoTime.copy();
    }
    
    public void setSeed(final byte[] seed) {
        if (seed == null) {
            throw new IllegalArgumentException();
        }
        final int seedLength;
        // Seeds of 8 to 16 bytes are accepted; the bit length is kept, and the copy below stops
        // later changes to the caller's array from having any effect.
        if ((seedLength = seed.length * 8) < 64 || 128 < seedLength) {
            throw new IllegalArgumentException();
        }
        this.seedLength = seedLength;
        this.seedBytes = new byte[seed.length];
        System.arraycopy(seed, 0, this.seedBytes, 0, seed.length);
        // With lastYear at -1, the next scheme 1 call rebuilds the whole year, month, day and hour
        // key chain from the new seed.
        this.lastYear = -1;
    }
    
    /**
     * Requires setISOTime and setSeed first. The code is for the set time shifted by offset
     * intervals plus one second.
     */
    public String generateCode(final int offset) {
        // The shift below changes only the copy and never the stored time.
        final ISOTime isoTime = this.isoTime.copy();
        // Shift in seconds; for offset = 1 and a 60-second interval this is 61.
        final int shiftSeconds = offset * this.tcInterval + 1;
        // Rebuild the epoch milliseconds from the calendar fields, then shift by the offset
        int leapDay = 0;
        if (isoTime.year % 4 == 0) {
            leapDay = 1;
        }
        // millis holds a day count until it is scaled below. (year - 1968) / 4 counts years
        // divisible by 4 up to and including year, and leapDay removes year itself; for 1973 this
        // is 3 * 365 + 1 = 1096 days.
        isoTime.millis = (isoTime.year - 1970) * 365 + ((isoTime.year - 1968) / 4 - leapDay);
        // Each case falls through and adds the length of the month before it, so month m adds
        // months 0 to m-1. For month 2 this is 31 + 28 + leapDay.
        switch (isoTime.month) {
            case 11:
                isoTime.millis += 30L;
            case 10:
                isoTime.millis += 31L;
            case 9:
                isoTime.millis += 30L;
            case 8:
                isoTime.millis += 31L;
            case 7:
                isoTime.millis += 31L;
            case 6:
                isoTime.millis += 30L;
            case 5:
                isoTime.millis += 31L;
            case 4:
                isoTime.millis += 30L;
            case 3:
                isoTime.millis += 31L;
            case 2:
                isoTime.millis += 28L;
                isoTime.millis += leapDay;
            case 1:
                isoTime.millis += 31L;
                break;
        }
        // Day is one-based, so 1 is subtracted; each multiply then moves to the next smaller unit
        // before that unit's field is added.
        isoTime.millis += isoTime.day - 1;
        isoTime.millis *= 24L;
        isoTime.millis += isoTime.hour;
        isoTime.millis *= 60L;
        isoTime.millis += isoTime.minute;
        isoTime.millis *= 60L;
        isoTime.millis += isoTime.second;
        isoTime.millis *= 1000L;
        isoTime.millis += isoTime.millisecond;
        isoTime.millis += shiftSeconds * 1000;
        // Refreshing the fields makes the shifted instant's calendar values, which scheme 1 reads,
        // agree with millis.
        isoTime.computeFields();
        switch (this.algorithm) {
            case 0: {
                // Counts 30-second steps from a fixed offset and keeps the low 24 bits, the three
                // bytes written into code below.
                final int timeStep = isoTime.toSeconds() / 30 - 16830720 & 0xFFFFFF;
                // An 8-byte block gives 16 digits, so it serves 16 / tcLength codes of tcInterval
                // / 30 steps each: 2 * 2 = 4 for 8 digits and 60 s. tcLength above 16 or
                // tcInterval below 30 makes a divisor zero and throws ArithmeticException.
                final int stepsPerBlock = 16 / this.tcLength * this.tcInterval / 30;
                final int alignedTimeStep = timeStep / stepsPerBlock * stepsPerBlock;
                // This chooses which tcLength-digit slice to return. With timeStep = 10 and
                // stepsPerBlock = 4, alignedTimeStep is 8 and codeIndex is (10 - 8) / 2 = 1, so
                // digits 8 to 15 are returned.
                final int codeIndex = (timeStep - alignedTimeStep) / (this.tcInterval / 30);
                final byte[] code = new byte[8];
                // Scheme 0 works on a copy so the stored seed stays unchanged; only its first 8
                // bytes are read, and setSeed never accepts fewer.
                final byte[] seedCopy = new byte[this.seedBytes.length];
                System.arraycopy(this.seedBytes, 0, seedCopy, 0, this.seedBytes.length);
                // Bytes 0-2 and 4-6 both get alignedTimeStep big-endian, and bytes 3 and 7 repeat
                // the low byte.
                int counter = alignedTimeStep;
                for (int j = 2; j >= 0; --j) {
                    final byte counterByte = (byte) (counter & 0xFF);
                    code[j] = counterByte;
                    code[j + 4] = counterByte;
                    counter >>>= 8;
                }
                code[3] = code[2];
                code[7] = code[6];
                // The seed nibbles serve as rotation counts both before and after the main rounds.
                mixBlocks(code, seedCopy);
                // Each round makes 64 one-bit rotations of both 8-byte arrays, a full 64-bit turn,
                // so both are back in their starting alignment when the round XORs code into
                // seedCopy.
                for (int round = 1; round <= 4; ++round) {
                    for (int m = 1; m <= 64; ++m) {
                        // When the top bit of seedCopy[0] XOR code[0] is set, code[4] moves to
                        // byte 0 and byte 4 takes 100 - code[0] mod 256.
                        if (((seedCopy[0] ^ code[0]) & 0x80) != 0) {
                            final byte first = code[4];
                            code[4] = (byte) (100 - (code[0] & 0xFF) & 0xFF);
                            code[0] = first;
                        }
                        else {
                            final int value = code[0] & 0xFF;
                            // Rotates the byte right by one bit and subtracts 1, twice; any bits
                            // above the low 8 left by a decrement below zero are dropped by the
                            // byte cast.
                            int rotated = value >>> 1 | (value & 0x1) << 7;
                            --rotated;
                            int rotatedTwice = rotated >>> 1 | (rotated & 0x1) << 7;
                            --rotatedTwice;
                            code[0] = (byte) (rotatedTwice ^ code[4]);
                        }
                        rotateLeft(code);
                        rotateLeft(seedCopy);
                    }
                    for (int m = 0; m < 8; ++m) {
                        seedCopy[m] ^= code[m];
                    }
                }
                mixBlocks(code, seedCopy);
                // Reduce nibbles above 9 to decimal digits
                int shift = HexUtil.getNibble(seedCopy, 15) % 5;
                for (int m = 0; m < 16; ++m) {
                    shift = (shift + HexUtil.getNibble(seedCopy, m)) % 5;
                    final int nibble;
                    if ((nibble = HexUtil.getNibble(code, m)) > 9) {
                        HexUtil.setNibble(code, m, (nibble - (2 * shift + 2)) % 10);
                    }
                }
                return HexUtil.toHex(code, codeIndex * this.tcLength, this.tcLength);
            }
            case 1: {
                // copy is the shifted time truncated to a four-interval boundary; it, not isoTime,
                // supplies the time bytes and the cached field values below.
                final ISOTime copy = isoTime.copy();
                // Rounding down to four intervals lets intervalIndex (0 to 3) choose a 4-byte slice
                // of the 16-byte result. With a 60-second interval, 130 s past a 240 s boundary
                // gives intervalIndex = 2, which is bytes 8 to 11.
                copy.roundDown(this.tcInterval * 4);
                final int intervalIndex = (isoTime.toSeconds() - copy.toSeconds()) / this.tcInterval;
                if (this.appDerivedSeeds) {
                    // The app key is derived only when appId equals appSeedId, by encrypting 8
                    // fill bytes, the serial hash and four bytes from appId under the seed.
                    if (this.appId.equals(this.appSeedId)) {
                        this.cipher.init(this.seedBytes, 0, true);
                        this.currentKey = new byte[16];
                        System.arraycopy(this.serialHash, 0, this.currentKey, 8, 4);
                        System.arraycopy(HexUtil.fromHex(this.appId, 1, 4), 0, this.currentKey, 12, 4);
                        HexUtil.fillBytes(this.currentKey, 0, 187, 8);
                        this.cipher.processBlock(this.currentKey, this.currentKey);
                        this.appSeedId = this.appId;
                    }
                }
                else {
                    // The timed key chain below also reads 16 bytes of this array in cipher.init.
                    this.currentKey = this.seedBytes;
                }
                // Derive the per-year, per-month, per-day and per-hour seeds, each only when its field changed
                if (this.timeDerivedSeeds && this.algorithm != 0) {
                    // Eight BCD bytes of the rounded time; the key chain uses only the first five.
                    this.timeBytes = copy.getDigits(8);
                    // Each key is the previous level's key encrypting its leading time bytes (2
                    // for year, then 3, 4 and 5), fill, the serial hash and more fill. Because
                    // each level sets the next one's last value to -1, a new year cascades into
                    // new month, day and hour keys.
                    if (copy.getField(Calendar.YEAR) != this.lastYear) {
                        this.cipher.init(this.currentKey, 0, true);
                        this.yearKey = new byte[16];
                        System.arraycopy(this.timeBytes, 0, this.yearKey, 0, 2);
                        HexUtil.fillBytes(this.yearKey, 2, 170, 6);
                        System.arraycopy(this.serialHash, 0, this.yearKey, 8, 4);
                        HexUtil.fillBytes(this.yearKey, 12, 187, 4);
                        this.cipher.processBlock(this.yearKey, this.yearKey);
                        this.lastYear = copy.getField(Calendar.YEAR);
                        this.lastMonth = -1;
                    }
                    if (copy.getField(Calendar.MONTH) + 1 != this.lastMonth) {
                        this.cipher.init(this.yearKey, 0, true);
                        this.monthKey = new byte[16];
                        System.arraycopy(this.timeBytes, 0, this.monthKey, 0, 3);
                        HexUtil.fillBytes(this.monthKey, 3, 170, 5);
                        System.arraycopy(this.serialHash, 0, this.monthKey, 8, 4);
                        HexUtil.fillBytes(this.monthKey, 12, 187, 4);
                        this.cipher.processBlock(this.monthKey, this.monthKey);
                        this.lastMonth = copy.getField(Calendar.MONTH) + 1;
                        this.lastDay = -1;
                    }
                    if (copy.getField(Calendar.DAY_OF_MONTH) != this.lastDay) {
                        this.cipher.init(this.monthKey, 0, true);
                        this.dayKey = new byte[16];
                        System.arraycopy(this.timeBytes, 0, this.dayKey, 0, 4);
                        HexUtil.fillBytes(this.dayKey, 4, 170, 4);
                        System.arraycopy(this.serialHash, 0, this.dayKey, 8, 4);
                        HexUtil.fillBytes(this.dayKey, 12, 187, 4);
                        this.cipher.processBlock(this.dayKey, this.dayKey);
                        this.lastDay = copy.getField(Calendar.DAY_OF_MONTH);
                        this.lastHour = -1;
                    }
                    if (copy.getField(Calendar.HOUR_OF_DAY) != this.lastHour) {
                        this.cipher.init(this.dayKey, 0, true);
                        this.hourKey = new byte[16];
                        System.arraycopy(this.timeBytes, 0, this.hourKey, 0, 5);
                        HexUtil.fillBytes(this.hourKey, 5, 170, 3);
                        System.arraycopy(this.serialHash, 0, this.hourKey, 8, 4);
                        HexUtil.fillBytes(this.hourKey, 12, 187, 4);
                        this.cipher.processBlock(this.hourKey, this.hourKey);
                        this.lastHour = copy.getField(Calendar.HOUR_OF_DAY);
                    }
                }
                else {
                    // currentKey must hold at least 16 bytes here; a shorter seed makes this copy
                    // throw.
                    if (this.hourKey == null) {
                        this.hourKey = new byte[16];
                    }
                    System.arraycopy(this.currentKey, 0, this.hourKey, 0, 16);
                }
                this.cipher.init(this.hourKey, 0, true);
                final byte[] block = new byte[16];
                // Mode 1 replaces the seven time bytes with fill; any other mode copies century
                // through seconds of the rounded time.
                if (this.mode != 1) {
                    System.arraycopy(copy.getDigits(7), 0, block, 0, 7);
                }
                else {
                    HexUtil.fillBytes(block, 0, 170, 7);
                }
                // Only the low byte of pinEntryCount fits in byte 7.
                block[7] = (byte)(this.pinEntryCount & 0xFF);
                System.arraycopy(this.serialHash, 0, block, 8, 4);
                // Mode 0 fills bytes 12 to 15, and any other mode copies four bytes of appIdBytes
                // there.
                if (this.mode != 0) {
                    System.arraycopy(this.appIdBytes, 0, block, 12, 4);
                }
                else {
                    HexUtil.fillBytes(block, 12, 187, 4);
                }
                this.cipher.processBlock(block, block);
                // Wipe the stored key copy
                AesCipher.clearBytes(this.cipher.iv);
                // Each interval of the four-interval window reads its own 4-byte slice of the
                // encrypted block.
                final int byteOffset = 4 * intervalIndex;
                final byte[] result = new byte[4];
                final byte[] digits = new byte[8];
                long value = 0L;
                for (int j = 0; j < 4; ++j) {
                    // Reads the slice big-endian mod 100000000; taking the remainder at each step
                    // gives the same result as at the end. Bytes 00 00 01 00 give 256.
                    value = ((value << 8) + (block[j + byteOffset] & 0xFFL)) % 100000000L;
                }
                // Splits the value into eight decimal digits, most significant first, then packs
                // them in pairs as BCD, so 256 becomes 00 00 02 56.
                for (int i = 7; i >= 0; --i) {
                    digits[i] = (byte)(value % 10L & 0xFL);
                    value /= 10L;
                }
                for (int j = 0; j < 4; ++j) {
                    result[j] = (byte)(digits[j * 2] << 4 | digits[j * 2 + 1]);
                }
                // The start offset 8 - tcLength keeps the last tcLength of the eight digits, for
                // example the last 6 when tcLength is 6.
                return HexUtil.toHex(result, 8 - this.tcLength, this.tcLength);
            }
            default: {
                // algorithm only takes values through the constructor and setAlgorithm, which
                // allow 0 and 1 alone, so this case is not reached.
                return "";
            }
        }
    }
    
    // Rotates the 8-byte block left by one bit
    private static void rotateLeft(final byte[] block) {
        // The top bit of byte 0 becomes the low bit of byte 7, so the 8 bytes rotate as one 64-bit
        // big-endian value.
        int topBit = (block[0] & 0x80) >> 7;
        for (int i = 7; i >= 0; --i) {
            final int nextTopBit = (block[i] & 0x80) >> 7;
            block[i] = (byte)(block[i] << 1 | topBit);
            topBit = nextTopBit;
        }
    }
    
    // For each nibble of seed, rotates the leading (16 - i) nibbles of block left by one bit that many times
    private static void mixBlocks(final byte[] block, final byte[] seed) {
        // Each nibble of seed (0 to 15) is a rotation count. The window shrinks from 16 nibbles
        // to 1, and the top bit of nibble 0 wraps into the last nibble of the window.
        for (int i = 0; i < 16; ++i) {
            final int window = 16 - i;
            final int count = HexUtil.getNibble(seed, i);
            for (int m = 0; m < count; ++m) {
                // carry starts at 0 because the wrapped bit is known only after nibble 0 is read;
                // the line after the loop ORs it into the window's last nibble.
                int carry = 0;
                for (int j = window - 1; j >= 0; --j) {
                    final int nibble = HexUtil.getNibble(block, j);
                    final int topBit = (nibble & 0x8) >>> 3;
                    HexUtil.setNibble(block, j, nibble << 1 & 0xF | carry);
                    carry = topBit;
                }
                HexUtil.setNibble(block, window - 1, HexUtil.getNibble(block, window - 1) & 0xE | carry);
            }
        }
    }
}
