/*
 * Encrypts the seed under a key made from the password and the upper-cased imei, then packs it
 * with flag bits, settings and MAC fragments into 189 bits. It writes "1", the serial, 63 octal
 * digits and 5 check digits, so a 12-character serial gives 81 characters.
 */
package com.rsa.securidlib;

/** Writes the 81-digit numeric token string that TokenParser reads (version '1', octal). */
public final class NumericTokens {

    /** @param interval 30 or 60; @param password and imei (the device it is bound to) empty for none */
    public static String build(String serial, byte[] seed, int digits, int interval, String password, String imei) {
        boolean[] b = new boolean[189];
        // Six zero bytes follow the password and imei text that the MAC key is computed from.
        byte[] v = new byte[password.length() + imei.length() + 6];
        System.arraycopy((password + imei.toUpperCase()).getBytes(), 0, v, 0, v.length - 6);
        SecureCipher aes = new SecureCipher();
        aes.init(new CbcMac().computeMac(v), 0, true);
        byte[] e = new byte[16];
        aes.process(seed, 0, e, 0);
        put(b, 0, 128, e);
        b[129] = b[134] = b[139] = true;
        b[130] = password.length() > 0;
        b[131] = imei.length() > 0;
        // Three bits hold digits minus one: 8 gives 7 (111) and 6 gives 5 (101).
        bits(b, 135, 3, digits - 1);
        b[143] = interval == 60;
        bits(b, 144, 14, 9000);
        put(b, 159, 15, new CbcMac().computeMac(seed));
        byte[] device = new byte[32];
        // The imei bytes are zero-padded to 32 before their MAC is taken.
        System.arraycopy(imei.getBytes(), 0, device, 0, imei.length());
        if (b[131]) put(b, 174, 15, new CbcMac().computeMac(device));
        StringBuilder s = new StringBuilder("1").append(serial);
        // Each group of three bits, first bit highest, becomes one octal digit, so true, false,
        // true gives 5; 189 bits give 63 digits.
        for (int i = 0; i < 189; i += 3) s.append((b[i] ? 4 : 0) + (b[i + 1] ? 2 : 0) + (b[i + 2] ? 1 : 0));
        boolean[] c = new boolean[15];
        put(c, 0, 15, new CbcMac().computeMac(s.toString().getBytes()));
        // The check digits are the first 15 bits of a MAC over all the text written so far.
        for (int i = 0; i < 15; i += 3) s.append((c[i] ? 4 : 0) + (c[i + 1] ? 2 : 0) + (c[i + 2] ? 1 : 0));
        return s.toString();
    }

    private static void put(boolean[] b, int at, int n, byte[] src) {
        // Bits are read from the highest bit of each byte first: i = 9 tests src[1] & 0x40.
        for (int i = 0; i < n; i++) b[at + i] = (src[i / 8] & (128 >> (i % 8))) != 0;
    }

    private static void bits(boolean[] b, int at, int n, int value) {
        for (int i = 0; i < n; i++) b[at + i] = (value >> (n - 1 - i) & 1) != 0;
    }
}
