/*
 * Checks token rules against fixed data. It parses two fixed numeric strings back to their serial,
 * digits, interval and seed, and parses a device-bound string from NumericTokens only while the
 * phone.imei property matches. It also checks PIN addition in passcodes and GMT offset limits. The
 * code helper builds a SecurIdToken on a clock truncated to the interval, and both the fixed-code
 * and passcode tests compare against it.
 */
package com.rsa.securidlib;

import static org.junit.Assert.*;

import com.rsa.tcgen.ISOTime;
import org.junit.Test;

public class TokenRulesTest {

    /**
     * With no password, PLAIN gives serial 000123456789, 8 digits and 60 s, and decrypts to SEED;
     * SECRET needs the password "secret" and gives 6 digits and 30 s.
     */
    static final String PLAIN = "100012345678964456300511600556362567312156510275052772144172143120332260000005270";
    static final String SECRET = "100012345678966123115547733621201736611702226242674005426152043120332260000043140";
    static final byte[] SEED = hex("00112233445566778899AABBCCDDEEFF");

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        // Two hex characters make one byte: "FF" parses to 255, and the cast stores -1.
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    @Test
    public void numericStringDecryptsToItsSeed() throws Exception {
        TokenRecord plain = new TokenParser().parseToken(PLAIN, "");
        assertEquals("000123456789", plain.getSerial());
        assertEquals(8, plain.digits);
        assertEquals(60, plain.timeStep);
        plain.initializeSeed("");
        assertArrayEquals(SEED, plain.decryptSeed(""));

        TokenRecord secret = new TokenParser().parseToken(SECRET, "secret");
        assertEquals(6, secret.digits);
        assertEquals(30, secret.timeStep);
        // A password one character short must fail with ERR_DECRYPT rather than a format error.
        assertParseFails("ERR_DECRYPT", SECRET, "secre");
        // Only the last character is switched between '0' and '1', and that alone must give
        // ERR_FORMAT.
        assertParseFails("ERR_FORMAT", PLAIN.substring(0, 80) + (PLAIN.charAt(80) == '0' ? '1' : '0'), "");
    }

    @Test
    public void deviceBoundStringNeedsThisDevice() throws Exception {
        String bound = NumericTokens.build("000000000001", SEED, 8, 60, "pw", "356938035643809");
        // Parsing depends on this property: the matching value decrypts to SEED, one differing in
        // its last digit gives ERR_DEV_ID, and so does no property at all.
        System.setProperty("phone.imei", "356938035643809");
        try {
            TokenRecord r = new TokenParser().parseToken(bound, "pw");
            r.initializeSeed("");
            assertArrayEquals(SEED, r.decryptSeed(""));
            System.setProperty("phone.imei", "356938035643800");
            assertParseFails("ERR_DEV_ID", bound, "pw");
        } finally {
            // Cleared even when an assertion fails, so later tests don't see the imei.
            System.clearProperty("phone.imei");
        }
        assertParseFails("ERR_DEV_ID", bound, "pw");
    }

    static void assertParseFails(String error, String token, String password) {
        try {
            new TokenParser().parseToken(token, password);
            // fail throws an AssertionError, which catch (Exception) does not take, so a parse
            // that succeeds fails the test.
            fail("parsed");
        } catch (Exception e) {
            // The message must equal the error code exactly.
            assertEquals(error, e.getMessage());
        }
    }

    @Test
    public void passcodeAddsPinToTheLastDigits() {
        SecurIDLib lib = new SecurIDLib();
        for (int digits : new int[] {6, 8}) {
            String passcode = lib.globalGetPasscode(SEED, 0, digits, 60, "19", 0, "");
            // Taken at the current time, so it matches only when both calls fall in one 60-second
            // interval.
            String code = code(SEED, digits, 60, System.currentTimeMillis() / 1000);
            StringBuilder expected = new StringBuilder(code);
            // PIN "19" adds 1 to the second-to-last digit and 9 to the last, each mod 10 with no
            // carry: a code ending in 75 becomes 84.
            expected.setCharAt(digits - 2, (char) ('0' + (code.charAt(digits - 2) - '0' + 1) % 10));
            expected.setCharAt(digits - 1, (char) ('0' + (code.charAt(digits - 1) - '0' + 9) % 10));
            assertEquals(expected.toString(), passcode);
        }
        String code = code(SEED, 6, 60, System.currentTimeMillis() / 1000);
        String passcode = lib.globalGetPasscode(SEED, 0, 6, 60, "12345678", 0, "");
        // With a PIN longer than the code, digit i gets i + 3, the PIN's last six digits, so a
        // code digit of 9 at i = 0 becomes 2.
        for (int i = 0; i < 6; i++) assertEquals((code.charAt(i) - '0' + i + 3) % 10, passcode.charAt(i) - '0');
    }

    @Test
    public void gmtOffsetKeepsSignsAndAddsAnHourForDst() {
        SecurIDLib lib = new SecurIDLib();
        lib.globalSetGMTOffset(-5, -30, false);
        // -5 h and -30 min give -330; 5 h 45 min with DST gives 345 + 60 = 405.
        assertEquals(-330, lib.globalGetGMTOffset());
        lib.globalSetGMTOffset(5, 45, true);
        assertEquals(405, lib.globalGetGMTOffset());
        // Mixed signs, and 10 minutes, are rejected.
        assertEquals(SecurIDLib.SECIDLIB_ERR_INVALID_GMT_OFFSET, lib.globalSetGMTOffset(-5, 30, false));
        assertEquals(SecurIDLib.SECIDLIB_ERR_INVALID_GMT_OFFSET, lib.globalSetGMTOffset(5, 10, false));
        // The rejected calls leave the stored 405 unchanged.
        assertEquals(405, lib.globalGetGMTOffset());
    }

    @Test
    public void codesFollowDigitsAndInterval() {
        // Expected codes are for epoch second 1700000000, the time the three-argument helper
        // fixes.
        assertEquals("51001508", code(SEED, 8, 60));
        assertEquals("27645208", code(SEED, 8, 30));
        assertEquals("775100", code(SEED, 6, 60));
        assertEquals("276452", code(SEED, 6, 30));
        assertEquals("46981699", code(new byte[16], 8, 60));
        // Intervals of 20 and 45 must throw IllegalArgumentException somewhere inside code().
        for (int interval : new int[] {20, 45}) assertThrows(IllegalArgumentException.class, () -> code(SEED, 8, interval));
    }

    static String code(byte[] seed, int digits, int interval) {
        return code(seed, digits, interval, 1700000000);
    }

    static String code(byte[] seed, int digits, int interval, long epochSeconds) {
        SecurIdToken t = new SecurIdToken();
        t.setDigits(digits);
        t.setTimeStep(interval);
        t.setSeed(seed);
        ISOTime time = new ISOTime();
        // The int cast holds for epoch seconds up to 2147483647, which covers both 1700000000 and
        // the current time passed in by the passcode test.
        time.setEpochSeconds((int) epochSeconds);
        time.addSeconds(0);
        time.truncateToInterval(interval);
        t.setClock(time);
        return t.getTokenCode(0);
    }
}
