package com.rsa.securidlib.android;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Signing-token values computed apart from the library: the date keys of a 12-digit serial's
 * token, AES-CMAC over blocks, and transaction data packages.
 */
final class SigningKeys {
    final byte[] seed;
    final String serial;

    SigningKeys(byte[] seed, String serial) {
        this.seed = seed;
        this.serial = serial;
    }

    static byte[] cmac(byte[] key, byte[]... parts) {
        CMac cmac = new CMac(AESEngine.newInstance());
        cmac.init(new KeyParameter(key));
        for (byte[] p : parts) cmac.update(p, 0, p.length);
        byte[] out = new byte[16];
        cmac.doFinal(out, 0);
        return out;
    }

    static byte[] bcd(String digits) {
        byte[] b = new byte[digits.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static String utc(String pattern, Date date) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /** The key of a variant for the date's hour: CMAC of the tree block, then four AES steps down the date. */
    byte[] key(int variant, Date date) throws Exception {
        byte[] block = new byte[16];
        System.arraycopy(bcd(serial), 0, block, 8, 6);
        block[14] = (byte) (variant << 4 | 5);
        block[15] = 0x11;
        byte[] key = cmac(seed, block);
        byte[] time = bcd(utc("yyyyMMddHH", date));
        System.arraycopy(time, 0, block, 0, 5);
        Arrays.fill(block, 5, 8, (byte) 0xAA);
        Arrays.fill(block, 2, 5, (byte) 0xAA);
        for (int step = 0; step < 4; step++) {
            if (step > 0) block[1 + step] = time[1 + step];
            block[15] = (byte) (0x12 + step);
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            key = aes.doFinal(block);
        }
        return key;
    }

    /** The serial block with up to 10 bytes of extra data, then a date block with a counter. */
    static byte[][] blocks(String serial, byte[] extra, Date date, int counter) {
        byte[] first = Arrays.copyOf(bcd(serial), 16);
        System.arraycopy(extra, 0, first, 6, Math.min(10, extra.length));
        byte[] second = Arrays.copyOf(bcd(utc("yyyyMMddHH", date)), 16);
        second[5] = (byte) (counter >> 8);
        second[6] = (byte) counter;
        return new byte[][] {first, second};
    }

    /** A package as its parser reads it; macFlip flips a bit of its MAC. */
    byte[] tdp(Date keyTime, String packageSerial, String payloadName, byte[] data, boolean macFlip) throws Exception {
        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 7);
        Cipher cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(2, keyTime), "AES"), new IvParameterSpec(iv));
        String[][] fields = {{"KeyTime", utc("yyyy-MM-dd'T'HH:mm:ss'Z'", keyTime)}, {"SerialNumber", packageSerial},
                {"PayloadName", payloadName}, {"InitializationVector", Base64.getEncoder().encodeToString(iv)},
                {"EncryptedTransactionData", Base64.getEncoder().encodeToString(cbc.doFinal(data))}};
        StringBuilder xml = new StringBuilder("<p:TransactionDataPayload xmlns:p=\"urn:tdp\" version=\"2.0\"><p:TransactionPackage>");
        for (String[] f : fields) xml.append("<p:").append(f[0]).append('>').append(f[1]).append("</p:").append(f[0]).append('>');
        byte[] mac = cmac(key(3, keyTime), padded(macInput(fields)));
        if (macFlip) mac[0] ^= 1;
        xml.append("</p:TransactionPackage><p:MAC>").append(Base64.getEncoder().encodeToString(mac)).append("</p:MAC></p:TransactionDataPayload>");
        return xml.toString().getBytes("UTF-8");
    }

    static byte[] macInput(String[][] fields) throws Exception {
        StringBuilder s = new StringBuilder("p:TransactionPackage");
        for (String[] f : fields) s.append("p:").append(f[0]).append(f[1]).append("p:").append(f[0]);
        return s.append("p:TransactionPackage").toString().getBytes("UTF-8");
    }

    /** The last partial block is filled with its missing length; a full one is followed by a zero block. */
    static byte[] padded(byte[] in) {
        int r = in.length % 16;
        byte[] out = Arrays.copyOf(in, in.length + (16 - r));
        Arrays.fill(out, in.length, out.length, (byte) (r == 0 ? 0 : 16 - r));
        return out;
    }

    /** 8 digits from the first four bytes. */
    static String shortForm(byte[] signature) {
        return String.format("%08d", (ByteBuffer.wrap(signature).getInt() & 0xFFFFFFFFL) % 100000000L);
    }

    static byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p);
        return out.toByteArray();
    }
}
