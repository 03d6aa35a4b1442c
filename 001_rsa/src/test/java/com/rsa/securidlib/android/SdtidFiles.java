/*
 * Builds .sdtid XML as KeyDeriver's class comment lays out: header and token fields in insertion
 * order, a file key from the password, a seed encrypted with AES-CTR, HeaderMAC and TokenMAC, and
 * an optional batch signature. Tests fill or change the maps and the encoding, may call signed(),
 * then call write. write works on copies, so the maps never gain Seed or MAC entries.
 */
package com.rsa.securidlib.android;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Writes .sdtid token files as sdtid.KeyDeriver's class comment describes them. */
final class SdtidFiles {
    /**
     * LinkedHashMap keeps insertion order, which is the document order that the MACs and the
     * signature are computed over.
     */
    final Map<String, String> header = new LinkedHashMap<>();
    final Map<String, String> token = new LinkedHashMap<>();
    /**
     * Named in the XML declaration and used to encode the whole file.
     */
    String encoding = "UTF-8";
    /**
     * Stays empty until signed(), which leaves the BatchCertificate element empty. While signer is
     * null, no BatchSignature is written.
     */
    String certificate = "";
    PrivateKey signer;

    /**
     * alg becomes DefAlg; the other header fields are fixed defaults.
     */
    SdtidFiles(String serial, int alg) {
        header.put("Version", "0");
        header.put("DefDigits", "8");
        header.put("DefInterval", "60");
        header.put("DefAlg", Integer.toString(alg));
        header.put("DefMode", "0");
        header.put("DefAddPIN", "0");
        header.put("DefPinType", "1");
        header.put("DefFormFactor", "20000001");
        header.put("DefBirth", "2020/01/01");
        header.put("DefDeath", "2099/12/31");
        token.put("SN", serial);
        token.put("Nickname", "Batch token");
    }

    /** Signs with the test batch key of signer.p12. */
    SdtidFiles signed() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(SdtidFiles.class.getResourceAsStream("/signer.p12"), "changeit".toCharArray());
        signer = (PrivateKey) ks.getKey("signer", "changeit".toCharArray());
        certificate = Base64.getEncoder().encodeToString(ks.getCertificate("signer").getEncoded());
        return this;
    }

    byte[] write(byte[] seed, String password) throws Exception {
        byte[] fileKey = cbcMac(new byte[16], new byte[16], password.getBytes("UTF-8"));
        String serial = token.get("SN");
        Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
        // The sub-key block is the 12 ASCII bytes of "TokenEncrypt" followed by the serial, cut at
        // 16 bytes, so for "000123456789" only "0001" is used. The IV is that 12-byte serial
        // followed by four zero bytes.
        ctr.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(subKey("TokenEncrypt" + serial, fileKey, "TKN seed key mix"), "AES"),
                new IvParameterSpec(Arrays.copyOf(serial.getBytes("US-ASCII"), 16)));
        Map<String, String> tkn = new LinkedHashMap<>(token);
        tkn.put("Seed", Base64.getEncoder().encodeToString(ctr.doFinal(seed)));
        Map<String, String> hdr = new LinkedHashMap<>(header);
        // HeaderMAC is added only after it is computed, and TokenMAC only after Seed, so the seed
        // is covered. mac drops MAC keys in any case.
        hdr.put("HeaderMAC", mac("HeaderMAC", fileKey, "TKNHeader MAC iv", hdr));
        tkn.put("TokenMAC", mac("TokenMAC", fileKey, "TKN token MAC iv", tkn));
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n<TKNBatch>\n");
        element(xml, "TKNHeader", hdr);
        element(xml, "TKN", tkn);
        xml.append("<BatchCertificate>").append(certificate).append("</BatchCertificate>\n");
        if (signer != null) {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(signer);
            // Signing happens after the MACs are added, so the signature covers them too, with the
            // header entries first.
            s.update(entries(hdr));
            s.update(entries(tkn));
            xml.append("<BatchSignature>").append(Base64.getEncoder().encodeToString(s.sign())).append("</BatchSignature>\n");
        }
        return xml.append("</TKNBatch>\n").toString().getBytes(encoding);
    }

    private static void element(StringBuilder xml, String name, Map<String, String> children) {
        xml.append('<').append(name).append(">\n");
        children.forEach((k, v) -> xml.append('<').append(k).append('>').append(v).append("</").append(k).append(">\n"));
        xml.append("</").append(name).append(">\n");
    }

    /** The MAC element's text: Base64 of CBC-MAC(sub-key, iv, entries without MAC elements). */
    private static String mac(String label, byte[] fileKey, String iv, Map<String, String> section) throws Exception {
        Map<String, String> covered = new LinkedHashMap<>(section);
        // Any key ending in MAC is left out of its own section's MAC.
        covered.keySet().removeIf(k -> k.endsWith("MAC"));
        // The same 16-character iv string serves both as the sub-key constant and as the CBC IV.
        return Base64.getEncoder().encodeToString(cbcMac(subKey(label, fileKey, iv), iv.getBytes("US-ASCII"), entries(covered)));
    }

    private static byte[] entries(Map<String, String> section) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> e : section.entrySet()) out.write((e.getKey() + "=" + e.getValue() + "\n").getBytes("UTF-8"));
        return out.toByteArray();
    }

    private static byte[] subKey(String text, byte[] key, String constant) throws Exception {
        byte[] block = Arrays.copyOf(text.getBytes("US-ASCII"), 16);
        // Text shorter than 16 bytes is zero-padded and longer text is cut. The constant must have
        // at least 16 ASCII bytes.
        for (int i = 0; i < 16; i++) block[i] ^= constant.getBytes("US-ASCII")[i];
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return ecb.doFinal(block);
    }

    private static byte[] cbcMac(byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // Zero-pads to whole blocks, with at least one block: 0 bytes become 16, 17 become 32, and
        // 32 stay 32. The MAC is the last ciphertext block.
        byte[] out = cbc.doFinal(Arrays.copyOf(data, Math.max(16, (data.length + 15) / 16 * 16)));
        return Arrays.copyOfRange(out, out.length - 16, out.length);
    }
}
