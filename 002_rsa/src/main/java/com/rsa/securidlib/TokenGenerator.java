package com.rsa.securidlib;

import com.rsa.securidlib.crypto.HexUtil;
import com.rsa.tcgen.ISOTime;

//
//                               TokenGenerator
//
// The token handler produces SecurID tokencodes starting with a seed value
// and resources including a block cipher engine and a time source.


public class TokenGenerator {
    // securid algorithm parameters
    private int seedLength;                 // the bit length of the seed
    private byte[] seed;                    // the actual binary seed
    private String serialNumber;            // the token serial number
    private byte[] serialDigest;            // selected bytes for mixing the key
    private int algorithm;                  // securid algorithm in use
    private int tcLength;                   // number of displayed digits
    private int tcInterval;                 // generation interval in seconds
    private int mode;                       // token generator mode
    private boolean addPin;                 // add pin to generation input
    private String pin;                     // optional pin to add in generation
    // state values for interval tracking and token synchronization
    public boolean timeDerivedSeeds;        // time-derived key available
    private boolean appDerivedSeeds;        // app-derived key available
    private int pinEntryCount;              // number of times since last code
    private ISOTime clock;                  // the current time representation
    private byte[] timeBytes;               // the current raw time
    private String appId;                   // app-provided identification
    private String appSeedId;               // id of current app-derived seed
    private byte[] currentKey;              // the current cycle key in use
    private byte[] modeBytes;               // mode-specific value for mixing

    // computed key state for performance optimization
    private int lastDay;                    // the last day key
    private int lastHour;                   // the last hour key
    private int lastMonth;                  // the last month key
    private int lastYear;                   // the last year key
    private byte[] dayKey;                  // cached day key bytes
    private byte[] hourKey;                 // cached hour key bytes
    private byte[] monthKey;                // cached month key bytes
    private byte[] yearKey;                 // cached year key bytes

    // algorithm engine
    public SecureCipher engine;             // underlying security algorithm

    /**
     * Defaults are algorithm 0, mode 0, 8 digits and a 60-second interval. Seed, serial number and
     * clock stay null until set, and all three are needed to produce a code.
     */
    public TokenGenerator() {
        seedLength = 0;
        seed = null;
        serialNumber = null;
        serialDigest = null;
        algorithm = 0;
        tcLength = 8;
        tcInterval = 60;
        mode = 0;
        addPin = false;
        pin = null;
        timeDerivedSeeds = false;
        appDerivedSeeds = false;
        pinEntryCount = 0;
        clock = null;
        timeBytes = null;
        appId = null;
        appSeedId = null;
        currentKey = null;
        modeBytes = null;
        lastDay = 0;
        lastHour = 0;
        lastMonth = 0;
        lastYear = 0;
        dayKey = null;
        hourKey = null;
        monthKey = null;
        yearKey = null;
        engine = new SecureCipher();
    }

    public final String toString() {
        return new StringBuffer().append(getClass().getName()).append("[szSerialNumber=").append(serialNumber).append(",iSeedLen=").append(seedLength).append(",iAlgorithm=").append(algorithm).append(",iTCLength=").append(tcLength).append(",iTCInterval=").append(tcInterval).append(",iMode=").append(mode).append(",bAddPIN=").append(addPin).append(",szPIN=").append(pin).append(",iPINEntryCount=").append(pinEntryCount).append(",bTimeDerivedSeeds=").append(timeDerivedSeeds).append(",bAppDerivedSeeds=").append(appDerivedSeeds).append(",szAppID=").append(appId).append(",szAppSeedID=").append(appSeedId).append("]").toString();
    }

    // sets the serial number that is used internally for calculations.

    public final void setSerialNumber(String newSerialNumber) {
        if (newSerialNumber == null) {
            throw new IllegalArgumentException("a valid string is required");
        }
        serialNumber = newSerialNumber;
        serialDigest = HexUtil.fromHex(serialNumber, 4, 1);
        // Forces the cached time keys to be rebuilt, since serialDigest goes into every derived
        // block; it must give at least four bytes.
        lastYear = -1;
    }

    // sets the algorithm to use for generating the output
    public final void setAlgorithm(int newAlg) {
        // 0 selects the counter-based mixing path, and 1 selects the cipher path.
        if (newAlg != 0 && newAlg != 1) {
            throw new IllegalArgumentException("unsupported algorithm");
        }
        algorithm = newAlg;
    }

    // sets the mode for generating the tokencode
    public final void setMode(int newMode) {
        if (newMode == 0 || newMode == 1 || newMode == 2 || newMode == 3) {
            mode = newMode;
        } else {
            throw new IllegalArgumentException("invalid token generator mode set");
        }
    }

    // sets the pin for use in computing the tokencode
    public final void setPin(String newPin) {
        if (newPin == null) {
            throw new IllegalArgumentException("a valid string is required");
        }
        pin = newPin;
    }

    // the clock instance provides the time input source for the token
    // generation logic. a copy of the given instance is kept.
    // the clock must be initialized prior to generating a tokencode.

    public void setClock(ISOTime theClock) {
        if (theClock == null) {
            throw new IllegalArgumentException("a valid ISOTime instance is required");
        }
        clock = theClock.copy();
    }

    // the seed value to use for initializing cipher operations. this will be
    // the secret value associated with the token.

    public void setSeed(byte[] newSeed) {
        if (newSeed == null) {
            throw new IllegalArgumentException("seed value is required");
        }
        // Accepts 8 to 16 bytes.
        int seedbits = newSeed.length * 8;
        if (seedbits < 64 || 128 < seedbits) {
            throw new IllegalArgumentException("seed value length must be between 64 bits and 128 bits");
        }
        seedLength = seedbits;
        // Kept as a copy, so later changes to the caller's array do not reach the generator.
        seed = new byte[newSeed.length];
        System.arraycopy(newSeed, 0, seed, 0, newSeed.length);
        // Forces the cached keys to be rebuilt from the new seed.
        lastYear = -1;
    }

    // the tokencode interval in seconds to use in generating the output.

    public final void setInterval(int interval) {
        // Ranges from 10 seconds up to one day (86400). The counter path (algorithm 0) counts
        // 30-second steps, so it takes only whole multiples of 30 seconds.
        if (interval < 10 || 86400 < interval || (algorithm == 0 && interval % 30 != 0)) {
            throw new IllegalArgumentException("interval out of range");
        }
        tcInterval = interval;
    }

    // sets the number of displayed tokencode digits

    public final void setDisplayDigits(int code_len) {
        // On the counter path, a block holds 16 / tcLength codes: two for 8 digits, four for 4.
        if (code_len < 4 || 8 < code_len) {
            throw new IllegalArgumentException("display digits out of range");
        }
        tcLength = code_len;
    }

    // returns a copy of the assigned source time

    public final ISOTime getClock() {
        return clock.copy();
    }

    // computes the tokencode for the interval at the given offset from the
    // assigned clock, using the configured algorithm

    public String getTokenCode(final int offset) {
        String tc;
        ISOTime time_sec = getClock();
        // Shifts by whole intervals, and addSeconds adds one second more. Offset 1 with a
        // 60-second interval moves 61 seconds, and offset 0 still moves 1.
        time_sec.addSeconds(offset*tcInterval);
        switch (algorithm) {
            case 0:
                tc = computeCounterCode(time_sec);
                break;
            case 1:
                tc = computeTimeCode(time_sec);
                break;
            // Unreachable, since algorithm only ever holds 0 or 1.
            default:
                tc = "";
        }
        return tc;
    }

    private String computeTimeCode(final ISOTime time) {
        ISOTime aligned = time.copy();
        // Aligning to four intervals lets one encrypted 16-byte block serve four consecutive
        // codes. With a 60-second interval, a time 150 s past the 240-second boundary gives index
        // 2, which reads bytes 8-11.
        aligned.truncateToInterval(4 * tcInterval);
        int interv_since_align = time.secondsSince(aligned) / tcInterval;
        // Must run before engine.init below, since it sets hourKey.
        updateKeyState(aligned);
        engine.init(hourKey, 0, true);
        byte[] data = buildInputBlock(aligned);
        engine.reset();
        // Start 8 - tcLength plus length tcLength always totals 8, the number of packed digits; 6
        // digits start at 2.
        return HexUtil.toHex(toPackedDecimal(data, 4 * interv_since_align), 8 - tcLength, tcLength);
    }

    private byte[] buildInputBlock(final ISOTime aligned) {
        byte[] data = new byte[16];
        // Block layout: bytes 0-6 hold BCD time down to seconds, or a fixed fill in mode 1; byte 7
        // holds the low 8 bits of pinEntryCount; bytes 8-11 hold serialDigest; bytes 12-15 hold
        // modeBytes, or a fixed fill in mode 0.
        if (mode != 1) {
            System.arraycopy(aligned.toBcdBytes(7), 0, data, 0, 7);
        } else {
            HexUtil.fillBytes(data, 0, 170, 7);
        }
        data[7] = (byte) (pinEntryCount & 255);
        System.arraycopy(serialDigest, 0, data, 8, 4);
        // Modes 1-3 read four bytes from modeBytes, so it must hold at least four then.
        if (mode != 0) {
            System.arraycopy(modeBytes, 0, data, 12, 4);
        } else {
            HexUtil.fillBytes(data, 12, 187, 4);
        }
        engine.processBlock(data);
        return data;
    }

    // computes a tokencode for algorithm 0 from the mixed seed

    private String computeCounterCode(final ISOTime time) {
        int reference_time = time.getTimeStep();
        // Integer division runs left to right. With 8 digits and a 60-second interval, 16 / 8 * 60
        // / 30 = 4 time steps share one mixed block, whose 16 nibbles hold two codes of 60 / 30 =
        // 2 steps each.
        int tci = 16 / tcLength * tcInterval / 30;
        // Floors the step to a multiple of tci, so every step in the group mixes the same block.
        int aligned_time_step = reference_time / tci * tci;
        // Picks the code within the block; in the example above, step 4k + 3 gives 3 / 2 = 1, read
        // from nibble 1 * tcLength.
        int tcie = (reference_time - aligned_time_step) / (tcInterval / 30);
        byte[] k = mixSeed(aligned_time_step, 4, 0);
        return HexUtil.toHex(k, tcie * tcLength, tcLength);
    }

    private byte[] mixSeed(int time, int mixRounds, int isV2) {
        byte[] k = new byte[8];
        // Works on a copy, since the mixing steps rewrite s and seed must stay unchanged for the
        // next call.
        byte[] s = new byte[seed.length];
        System.arraycopy(seed, 0, s, 0, seed.length);
        loadCounter(k, time);
        shuffleNibbles(k, s);
        mixRounds(k, s, mixRounds);
        shuffleNibbles(k, s);
        // A nonzero isV2 leaves hex digits above 9 in place.
        if (isV2 == 0) {
            reduceDigits(k, s);
        }
        return k;
    }

    private static void loadCounter(byte[] k, int time) {
        int t = time;
        // Only the low 24 bits of time are used, high byte first and repeated in both halves; time
        // 0x123456 gives 12 34 56 56 12 34 56 56.
        for (int i = 2; i >= 0; i--) {
            k[i] = (byte) (t & 255);
            k[i + 4] = k[i];
            t >>>= 8;
        }
        k[3] = k[2];
        k[7] = k[6];
    }

    private void mixRounds(byte[] k, byte[] s, int n) {
        for (int x = 1; x <= n; x++) {
            // Sixty-four single-bit rotations turn s through a full cycle, so each round ends with
            // s back in place before the XOR below, while k keeps the changes made by the branch.
            for (int iter = 1; iter <= 64; iter++) {
                if (((s[0] ^ k[0]) & 128) != 0) {
                    swapFirstBytes(k);
                } else {
                    shiftBlock(k);
                }
                rotateBits(k);
                rotateBits(s);
            }
            for (int m = 0; m < 8; m++) {
                s[m] = (byte) (s[m] ^ k[m]);
            }
        }
    }

    // rotates the first byte right twice, decrementing after each rotation,
    // then mixes in byte 4
    private static void shiftBlock(byte[] k) {
        // Example k[0] = 0x01: rotate to 0x80, minus 1 is 0x7F, rotate to 0xBF, minus 1 is 0xBE,
        // then XOR k[4]. A zero byte reaches -1 after the first decrement; its low 8 bits still
        // match 8-bit arithmetic, and the byte cast drops the rest.
        int xv = k[0] & 255;
        int x0 = (xv & 1) << 7;
        int x1 = xv >>> 1 | x0;
        x1--;
        int x2 = x1 >>> 1 | (x1 & 1) << 7;
        x2--;
        k[0] = (byte) (x2 ^ k[4]);
    }

    private static void swapFirstBytes(byte[] k) {
        int temp_high = k[4];
        // Stores (100 - k[0]) mod 256; k[0] = 128 gives 228.
        k[4] = (byte) (100 - (k[0] & 255) & 255);
        k[0] = (byte) temp_high;
    }

    /**
     * Rotates the first 8 bytes left by one bit, with k[0] holding the top bits; the top bit of
     * k[0] wraps into the low bit of k[7]. Bytes past the eighth are left untouched.
     */
    private static void rotateBits(byte[] k) {
        int top_bit = (k[0] & 128) >> 7;
        for (int i = 7; i >= 0; i--) {
            int next_top_bit = (k[i] & 128) >> 7;
            k[i] = (byte) (k[i] << 1 | top_bit);
            top_bit = next_top_bit;
        }
    }

    /**
     * For each nibble x of s, rotates the bits of k's nibbles 0 .. 15 - x by one position toward
     * nibble 0, repeated y = 0..15 times. The bit leaving nibble 0 re-enters at the low bit of
     * nibble 15 - x, so at x = 15 only nibble 0 rotates within itself. All 16 nibbles of s are
     * read, so s needs at least 8 bytes.
     */
    private static void shuffleNibbles(byte[] k, byte[] s) {
        for (int x = 0; x < 16; x++) {
            int ii = 16 - x;
            int y = HexUtil.getNibble(s, x);
            for (int m = 0; m < y; m++) {
                int carry = 0;
                for (int z = ii - 1; z >= 0; z--) {
                    int value = HexUtil.getNibble(k, z);
                    int top_bit = (value & 8) >>> 3;
                    HexUtil.setNibble(k, z, value << 1 & 15 | carry);
                    carry = top_bit;
                }
                int temp = HexUtil.getNibble(k, ii - 1);
                HexUtil.setNibble(k, ii - 1, temp & 14 | carry);
            }
        }
    }

    /**
     * Turns every nibble of k into a decimal digit. n stays in 0..4, so a nibble of 10..15 loses 2
     * to 10, leaving 0..13 before % 10. For example, 15 with n = 4 gives 5, and 10 with n = 4
     * gives 0.
     */
    private static void reduceDigits(byte[] k, byte[] s) {
        int n = HexUtil.getNibble(s, 15) % 5;
        for (int l = 0; l < 16; l++) {
            n = (n + HexUtil.getNibble(s, l)) % 5;
            int read_value = HexUtil.getNibble(k, l);
            if (read_value > 9) {
                HexUtil.setNibble(k, l, (read_value - (2 * n + 2)) % 10);
            }
        }
    }

    private static byte[] toPackedDecimal(final byte[] data, final int offset) {
        byte[] result = new byte[4];
        byte[] pad = new byte[8];
        long value = 0;
        // Reading the four bytes at offset big-endian and reducing by 10^8 at each step gives the
        // same result as reducing the whole unsigned 32-bit value once. offset is 0, 4, 8 or 12,
        // so data needs 16 bytes.
        for (int j = 0; j < 4; j++) {
            value = (value << 8) + (((long) data[j + offset]) & 255);
            value %= 100000000;
        }
        // Splits the value into 8 decimal digits, most significant first, packed two per byte; 256
        // becomes 00 00 02 56.
        for (int i = 7; i >= 0; i--) {
            pad[i] = (byte) (value % 10 & 15);
            value /= 10;
        }
        for (int j = 0; j < 4; j++) {
            result[j] = (byte) (pad[j * 2] << 4 | pad[j * 2 + 1]);
        }
        return result;
    }

    // derives the keys needed for the given aligned time, reusing the cached
    // year, month, day and hour keys where the time field is unchanged.

    private void updateKeyState(final ISOTime aligned) {
        if (appDerivedSeeds) {
            if (appId.equals(appSeedId)) {
                deriveAppKey();
            }
        } else {
            currentKey = seed;
        }
        // Time-derived keys apply only to algorithm 1. Otherwise the current key is copied into
        // hourKey, which is made on first use; the current key must hold 16 bytes.
        if (timeDerivedSeeds && algorithm != 0) {
            timeBytes = aligned.toBcdBytes(8);
            // Checked from year down to hour, so each key is built from a fresh parent.
            if (aligned.getYear() != lastYear) {
                deriveYearKey(aligned);
            }
            if (aligned.getMonth() != lastMonth) {
                deriveMonthKey(aligned);
            }
            if (aligned.getDay() != lastDay) {
                deriveDayKey(aligned);
            }
            if (aligned.getHour() != lastHour) {
                deriveHourKey(aligned);
            }
        } else {
            if (hourKey == null) {
                hourKey = new byte[16];
            }
            System.arraycopy(currentKey, 0, hourKey, 0, 16);
        }
    }

    private void deriveAppKey() {
        engine.init(seed, 0, true);
        currentKey = new byte[16];
        System.arraycopy(serialDigest, 0, currentKey, 8, 4);
        System.arraycopy(HexUtil.fromHex(appId, 1, 4), 0, currentKey, 12, 4);
        HexUtil.fillBytes(currentKey, 0, 187, 8);
        engine.processBlock(currentKey);
        appSeedId = appId;
    }

    /**
     * Each derive step encrypts, under the parent key, a block of the leading BCD time bytes (2
     * for year, 3 for month, 4 for day, 5 for hour), fill bytes, serialDigest in bytes 8-11 and
     * fill in bytes 12-15. Setting the next level's last value to -1 forces that level to be
     * rebuilt.
     */
    private void deriveYearKey(final ISOTime aligned) {
        engine.init(currentKey, 0, true);
        yearKey = new byte[16];
        System.arraycopy(timeBytes, 0, yearKey, 0, 2);
        HexUtil.fillBytes(yearKey, 2, 170, 6);
        System.arraycopy(serialDigest, 0, yearKey, 8, 4);
        HexUtil.fillBytes(yearKey, 12, 187, 4);
        engine.processBlock(yearKey);
        lastYear = aligned.getYear();
        lastMonth = -1;
    }

    private void deriveMonthKey(final ISOTime aligned) {
        engine.init(yearKey, 0, true);
        monthKey = new byte[16];
        System.arraycopy(timeBytes, 0, monthKey, 0, 3);
        HexUtil.fillBytes(monthKey, 3, 170, 5);
        System.arraycopy(serialDigest, 0, monthKey, 8, 4);
        HexUtil.fillBytes(monthKey, 12, 187, 4);
        engine.processBlock(monthKey);
        lastMonth = aligned.getMonth();
        lastDay = -1;
    }

    private void deriveDayKey(final ISOTime aligned) {
        engine.init(monthKey, 0, true);
        dayKey = new byte[16];
        System.arraycopy(timeBytes, 0, dayKey, 0, 4);
        HexUtil.fillBytes(dayKey, 4, 170, 4);
        System.arraycopy(serialDigest, 0, dayKey, 8, 4);
        HexUtil.fillBytes(dayKey, 12, 187, 4);
        engine.processBlock(dayKey);
        lastDay = aligned.getDay();
        lastHour = -1;
    }

    private void deriveHourKey(final ISOTime aligned) {
        engine.init(dayKey, 0, true);
        hourKey = new byte[16];
        System.arraycopy(timeBytes, 0, hourKey, 0, 5);
        HexUtil.fillBytes(hourKey, 5, 170, 3);
        System.arraycopy(serialDigest, 0, hourKey, 8, 4);
        HexUtil.fillBytes(hourKey, 12, 187, 4);
        engine.processBlock(hourKey);
        lastHour = aligned.getHour();
    }
}
