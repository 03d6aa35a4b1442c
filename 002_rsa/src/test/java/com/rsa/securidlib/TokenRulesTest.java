package com.rsa.securidlib;

import static org.junit.Assert.*;

import com.rsa.tcgen.ISOTime;
import org.junit.Test;

public class TokenRulesTest {

    static final String PLAIN = "100012345678964456300511600556362567312156510275052772144172143120332260000005270";
    static final String SECRET = "100012345678966123115547733621201736611702226242674005426152043120332260000043140";
    static final byte[] SEED = hex("00112233445566778899AABBCCDDEEFF");

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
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
    }

    @Test
    public void codesFollowDigitsAndInterval() {
        assertEquals("51001508", code(SEED, 8, 60));
        assertEquals("27645208", code(SEED, 8, 30));
        assertEquals("775100", code(SEED, 6, 60));
        assertEquals("276452", code(SEED, 6, 30));
        assertEquals("46981699", code(new byte[16], 8, 60));
    }

    static String code(byte[] seed, int digits, int interval) {
        SecurIdToken t = new SecurIdToken();
        t.setDigits(digits);
        t.setTimeStep(interval);
        t.setSeed(seed);
        ISOTime time = new ISOTime();
        time.setEpochSeconds(1700000000);
        time.addSeconds(0);
        time.truncateToInterval(interval);
        t.setClock(time);
        return t.getTokenCode(0);
    }
}
