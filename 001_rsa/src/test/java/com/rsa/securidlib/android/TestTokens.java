/*
 * Supplies fixed test material: the shared seed, a reset of the library's process-wide statics,
 * builders for two import string formats, and an expected-code calculator. None of these use the
 * library's token code, except that ctf2 borrows its CmacHasher. The builders and code are static
 * and independent, sharing only private helpers for bit packing, hashing, key derivation and
 * single AES blocks.
 */
package com.rsa.securidlib.android;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import com.rsa.securidlib.crypto.CmacHasher;
import java.util.Calendar;
import java.util.TimeZone;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Builds import strings as the parsers read them, computes codes independently, and resets the library's statics. */
final class TestTokens {
    /**
     * Used as the seed of every token the tests build, and as the seed SigningKeys derives from.
     */
    static final byte[] SEED = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77,
            (byte) 0x88, (byte) 0x99, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF};
    /**
     * Milliseconds in 365 days, with no leap day.
     */
    static final long YEAR = 365L * 24 * 3600 * 1000;

    /** Forgets what a process keeps: the registered store, crypto delegate, database helper and cached ids. */
    static void restart() throws Exception {
        // Each pair names a class and one of its static fields.
        String[][] statics = {{"com.rsa.securidlib.TokenSession", "instance"},
                {"com.rsa.securidlib.crypto.provider.CryptoProvider", "instance"},
                {"com.rsa.securidlib.crypto2.ProtectedBytes", "provider"},
                {"com.rsa.securidlib.android.database.TokenDatabaseHelper", "instance"},
                {"com.rsa.securidlib.android.database.SettingsStore", "instance"},
                {"com.rsa.securidlib.android.device.DeviceIdProvider", "cachedDeviceId"},
                {"com.rsa.securidlib.android.device.DeviceIdProvider", "cachedPhoneId"},
                {"com.rsa.securidlib.android.device.DeviceIdProvider", "cachedMacAddress"},
                {"com.rsa.securidlib.android.device.DeviceIdProvider", "cachedSerial"}};
        for (String[] s : statics) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            // The object argument is ignored for static fields. After this, a new
            // AndroidSecurIDLib sees these fields empty, while anything already stored in files or
            // databases remains.
            f.set(null, null);
        }
    }

    /** A CTF version 3 string (URL-encoded Base64 of the 291 raw bytes). */
    static String ctf3(String serial, byte[] seed, int digits, int interval, int pinStyle, String password,
            String binding, long expiry, long death) throws Exception {
        // S is 16 bytes of one fixed value. It serves as the PBKDF2 salt and as the CBC IV, and it
        // is also written in the clear.
        byte[] s = new byte[16];
        Arrays.fill(s, (byte) 0x5A);
        // P48 holds the binding id, upper-cased and stripped to letters and digits, with zeros
        // after it. An id longer than 48 characters would make arraycopy throw.
        byte[] p48 = new byte[48];
        if (binding != null) {
            byte[] id = binding.toUpperCase().replaceAll("[^A-Z0-9]", "").getBytes("US-ASCII");
            System.arraycopy(id, 0, p48, 0, id.length);
        }
        // A null password derives the same key as an empty one; only the flag byte written below
        // tells them apart.
        byte[] pw = password == null ? new byte[0] : password.getBytes("UTF-8");
        // With a 16-byte seed the fields take 62 bytes: 16 for the serial (zero-padded or cut), 16
        // for the seed, 6 single bytes and three longs. The rest of the 160 bytes stays zero.
        ByteBuffer payload = ByteBuffer.allocate(160);
        payload.put(Arrays.copyOf(serial.getBytes("US-ASCII"), 16)).put(seed).put((byte) 1).put((byte) 0).put((byte) 0)
                .put((byte) digits).put((byte) pinStyle).put((byte) interval).putLong(0L).putLong(expiry).putLong(death);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.write(3);
        raw.write(password == null ? 0 : 1);
        raw.write(binding == null ? 0 : 1);
        // The raw header is 83 bytes: a version byte, two flag bytes, two 32-byte digests and S.
        // The 160-byte payload encrypts to 176 bytes, because PKCS5 adds a full block. The HMAC
        // adds 32 more, giving the 291 bytes in the doc comment.
        raw.write(sha256(s, p48));
        raw.write(sha256(s, p48, pw));
        raw.write(s);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The 32-byte PBKDF2 result gives AES-256 here. The same derived bytes key the HMAC below.
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(pbkdf2(pw, p48, s), "AES"), new IvParameterSpec(s));
        raw.write(aes.doFinal(payload.array()));
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(pbkdf2(pw, p48, s), "HmacSHA256"));
        // The HMAC covers everything written so far, meaning the header fields, S and the
        // ciphertext.
        raw.write(hmac.doFinal(raw.toByteArray()));
        // URL encoding protects the '+', '/' and '=' that Base64 can produce.
        return URLEncoder.encode(Base64.getEncoder().encodeToString(raw.toByteArray()), "UTF-8");
    }

    /** A CTF version 2 string: '2', the 12-digit serial, 63 octal digits of fields, 5 of checksum. */
    static String ctf2(String serial, byte[] seed, int digits, int interval, boolean pin, String password,
            String binding, int expiryDays) throws Exception {
        // 189 bits make exactly 63 octal digits.
        boolean[] b = new boolean[189];
        String id = binding == null ? "" : binding.toUpperCase().replaceAll("[^A-Z0-9]", "");
        byte[] v = (password == null ? "" : password).concat(id).getBytes("US-ASCII");
        v = Arrays.copyOf(v, v.length + 6);
        System.arraycopy(new byte[] {(byte) 0xd8, (byte) 0xf5, 0x32, 0x53, (byte) 0x82, (byte) 0x89}, 0, v, v.length - 6, 6);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        // The seed is encrypted under a key that is the CMAC of password, binding id and six fixed
        // bytes. NoPadding requires the seed to be exactly 16 bytes.
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new CmacHasher().cmac(v), "AES"));
        put(b, 0, 128, aes.doFinal(seed));
        b[129] = pin;
        b[130] = password != null;
        b[131] = binding != null;
        // The three bits hold digits minus one. For example, 8 digits gives 7 << 5 = 0xE0, which
        // sets bits 135 to 137.
        put(b, 135, 3, new byte[] {(byte) ((digits - 1) << 5)});
        b[143] = interval == 60;
        // Fourteen bits are taken from these two bytes. For example, 100 days gives 0x01 and
        // (byte) 400 = 0x90. The first 14 bits, 00000001 then 100100, read back as 100.
        put(b, 144, 14, new byte[] {(byte) (expiryDays >> 6), (byte) (expiryDays << 2)});
        put(b, 159, 15, new CmacHasher().cmac(seed));
        if (binding != null) put(b, 174, 15, new CmacHasher().cmac(Arrays.copyOf(id.getBytes("US-ASCII"), 40)));
        StringBuilder s = new StringBuilder("2").append(serial);
        // Every three bits become one octal digit, most significant bit first.
        for (int i = 0; i < 189; i += 3) s.append((b[i] ? 4 : 0) + (b[i + 1] ? 2 : 0) + (b[i + 2] ? 1 : 0));
        boolean[] c = new boolean[15];
        // The checksum is the CMAC of everything built so far ('2', the serial and 63 digits), cut
        // to 15 bits, which gives 5 more digits. A 12-digit serial therefore yields 81 characters.
        put(c, 0, 15, new CmacHasher().cmac(s.toString().getBytes("US-ASCII")));
        for (int i = 0; i < 15; i += 3) s.append((c[i] ? 4 : 0) + (c[i + 1] ? 2 : 0) + (c[i + 2] ? 1 : 0));
        return s.toString();
    }

    /**
     * Copies the first n bits of src into b at the given index, most significant bit first. src
     * needs at least ceil(n / 8) bytes.
     */
    private static void put(boolean[] b, int at, int n, byte[] src) {
        for (int i = 0; i < n; i++) b[at + i] = (src[i / 8] & (128 >> (i % 8))) != 0;
    }

    private static byte[] sha256(byte[]... parts) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (byte[] p : parts) md.update(p);
        return md.digest();
    }

    /** PBKDF2-HMAC-SHA256 over pw || P48 || 16 zero bytes (the key material) || S, salt S, 1000 rounds, even length. */
    private static byte[] pbkdf2(byte[] pw, byte[] p48, byte[] s) throws Exception {
        // The input is pw.length + 80 bytes. A 5-byte password gives 85, which the even-length
        // rule cuts to 84, dropping the last byte of S.
        ByteBuffer in = ByteBuffer.allocate(pw.length + 48 + 16 + 16).put(pw).put(p48).put(new byte[16]).put(s);
        byte[] password = Arrays.copyOf(in.array(), in.capacity() & ~1);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(password, "HmacSHA256"));
        mac.update(s);
        // This is the first PBKDF2 block only, index 1. One 32-byte HMAC-SHA256 block is all the
        // output this returns.
        byte[] u = mac.doFinal(new byte[] {0, 0, 0, 1});
        byte[] t = u.clone();
        // The first round is done above, so this loop adds 999 more, each XORed into t.
        for (int i = 1; i < 1000; i++) {
            u = mac.doFinal(u);
            for (int j = 0; j < 32; j++) t[j] ^= u[j];
        }
        return t;
    }

    /**
     * The code of an algorithm-1 token at timeMs, n intervals on: AES key chain over the year, month,
     * day and hour of the 4-interval window, then the window's block, 4 bytes per interval.
     */
    static String code(byte[] seed, String serial, int digits, int interval, long timeMs, int n) throws Exception {
        // The one second added and the n intervals shift the moment before its window is chosen.
        long t = timeMs / 1000 + (long) n * interval + 1;
        // The window starts at a multiple of four intervals. For example, with interval 60 and t =
        // 1100, the window is 960, and (1100 − 960) / 60 = 2 selects bytes 8 to 11 below.
        long window = t - t % (4L * interval);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(window * 1000);
        int[] f = {c.get(Calendar.YEAR) / 100, c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1,
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
        byte[] bcd = new byte[7];
        for (int i = 0; i < 7; i++) bcd[i] = (byte) (f[i] / 10 * 16 + f[i] % 10);
        byte[] hash = new byte[4];
        // The last 8 serial digits are read as four BCD bytes and go into every block through aes.
        String last8 = serial.substring(serial.length() - 8);
        for (int i = 0; i < 4; i++) hash[i] = (byte) Integer.parseInt(last8.substring(2 * i, 2 * i + 2), 16);
        byte[] key = seed;
        // The levels copy 2, 3, 4 and 5 BCD bytes, that is, up to the year, month, day and hour,
        // with 0xAA after them. Each result keys the next encryption.
        for (int level = 2; level <= 5; level++) {
            byte[] block = new byte[16];
            Arrays.fill(block, (byte) 0xAA);
            System.arraycopy(bcd, 0, block, 0, level);
            key = aes(key, block, hash);
        }
        // The final block carries all seven date bytes, including minute and second, with zeros
        // after them.
        byte[] block = new byte[16];
        System.arraycopy(bcd, 0, block, 0, 7);
        byte[] out = aes(key, block, hash);
        int at = (int) ((t - window) / interval) * 4;
        long value = ByteBuffer.wrap(out, at, 4).getInt() & 0xFFFFFFFFL;
        // The value is reduced mod 10^8 and zero-padded to 8 digits. The last `digits` characters
        // are kept.
        String code = String.format("%08d", value % 100000000L);
        return code.substring(8 - digits);
    }

    /**
     * Overwrites bytes 8 to 15 of the caller's block in place with the serial bytes and 0xBB, then
     * encrypts it.
     */
    private static byte[] aes(byte[] key, byte[] block, byte[] hash) throws Exception {
        System.arraycopy(hash, 0, block, 8, 4);
        Arrays.fill(block, 12, 16, (byte) 0xBB);
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return c.doFinal(block);
    }
}
