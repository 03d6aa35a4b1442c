package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.crypto2.ProtectedBytes;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.io.UnsupportedEncodingException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Vector;

/**
 * The cryptography of a .sdtid token file. Every key is AES-128, and CBC-MAC(k, iv, d) below is
 * the last block of AES-CBC under k and iv over d, zero-padded to whole blocks (at least one).
 * <ul>
 * <li>File key (getDerivedKey): CBC-MAC(0^16, 0^16, the password's bytes).</li>
 * <li>deriveSubKey(out, label, serial, key, c): out = AES-ECB_key(B xor c), B being the ASCII of
 * label followed by serial, zero-padded or cut to 16 bytes.</li>
 * <li>Entries of a section: the elements that findEntries gives for it (first section only, MAC
 * elements left out), each as the UTF-8 of name "=" value "\n", in document order.</li>
 * <li>HeaderMAC, inside TKNHeader: Base64 of CBC-MAC(deriveSubKey("HeaderMAC", "", file key,
 * headerMacKey), headerMacKey, entries of TKNHeader); TokenMAC, inside TKN, likewise with
 * "TokenMAC" and tokenMacKey over the entries of TKN.</li>
 * <li>Seed: Base64 of AES-CTR(deriveSubKey("TokenEncrypt", the first SN, file key,
 * tokenEncryptKey), iv = the token's serial number in ASCII, zero-padded to 16 bytes, seed).</li>
 * <li>BatchSignature: Base64 of SHA1withRSA, under BatchCertificate's key, over the entries of
 * every TKNHeader and TKN, MAC elements included. A file whose BatchCertificate is
 * knownCertificate is not checked.</li>
 * </ul>
 */
public final class KeyDeriver {
   public static byte[] headerMacKey = "TKNHeader MAC iv".getBytes();
   public static byte[] tokenMacKey = "TKN token MAC iv".getBytes();
   public static byte[] tokenEncryptKey = "TKN seed key mix".getBytes();

   public final SdtidFileReader fileReader;
   /** The certificate of the batches whose signature needs no check. */
   public final String knownCertificate =
         "MIIBzDCCATWgAwIBAgIIPgtpbvz69PMwDQYJKoZIhvcNAQELBQAwFjEUMBIGA1UEAxMLVG9rZW4gQmF0Y2gwIBcN" +
         "MjYxMjE3MjM1NjQ1WhgPMjEyNjExMjMyMzU2NDVaMBYxFDASBgNVBAMTC1Rva2VuIEJhdGNoMIGfMA0GCSqGSIb3" +
         "DQEBAQUAA4GNADCBiQKBgQCjGZtRP4v43TCns1Ga6CFmoGQus9i5ZAXMjRuA1wekg2GafRB2Mlq390gH6cNwDLPk" +
         "9ugtYjnBPgJc17YuulAHNOXonf6ICd6fc1yxa6OoApDxUy2WNeSw+M62iXMUD8oXlNTGfjKlYRmpoo4KZ9XOwxmR" +
         "fQFwmCIzgv/yBvXrqwIDAQABoyEwHzAdBgNVHQ4EFgQUXVt5+pSp8jCzzzIVdgFJR+Bk8rUwDQYJKoZIhvcNAQEL" +
         "BQADgYEAijO1Wuczpp9qfdZ7yuPl4gvkNuLUXKEgp663xALMkj6bGKiESmjwNwGTD4zAWmy4qUp9nz29fn2OaxLl" +
         "LARUmvQr4W52l9gf+Jbw/HD/Eql1BtZopEf4Z85rnK5yrGsUtdQr5rHl9TKxhWOJ/jFcxyOAoWTDxHUrodTmKlsD" +
         "lFk=";
   private final CipherFactory cipherFactory;

   public KeyDeriver(SdtidFileReader fileReader, CipherFactory cipherFactory) {
      this.fileReader = fileReader;
      this.cipherFactory = cipherFactory;
   }

   public final byte[] getDerivedKey(ProtectedBytes password) throws InvalidParameterException, EncryptFailException, DecryptFailException {
      byte[] bytes = password.getBytes();
      try {
         return cbcMac(new byte[16], new byte[16], bytes);
      } finally {
         ProtectedBytes.zeroize(bytes);
      }
   }

   public final byte[] computeBatchMac(byte[] fileKey) throws InvalidParameterException, EncryptFailException {
      byte[] key = new byte[16];
      deriveSubKey(key, "HeaderMAC", "", fileKey, headerMacKey);
      return key;
   }

   public final byte[] computeTokenMac(byte[] fileKey) throws InvalidParameterException, EncryptFailException {
      byte[] key = new byte[16];
      deriveSubKey(key, "TokenMAC", "", fileKey, tokenMacKey);
      return key;
   }

   public final void deriveSubKey(byte[] out, String label, String serial, byte[] key, byte[] constant) throws InvalidParameterException, EncryptFailException {
      byte[] block = Arrays.copyOf((label + serial).getBytes(), 16);
      for (int i = 0; i < 16; i++) {
         block[i] ^= constant[i];
      }
      System.arraycopy(cipherFactory.newKeyedCipher(key).encrypt(block), 0, out, 0, 16);
   }

   /** Compares the MAC over the section's entries with the Base64 text of the MAC element. */
   public final void verifyMac(byte[] key, byte[] iv, String section, String macElement) throws InvalidParameterException, EncryptFailException, DecryptFailException {
      String text = fileReader.reader.getElementText(macElement);
      if (text == null || !Arrays.equals(cbcMac(key, iv, entries(fileReader.selectNodes("", new String[] {section}, false))), java.util.Base64.getMimeDecoder().decode(text))) {
         throw new DecryptFailException();
      }
   }

   public final void updateSignature(String prefix, String name, String value, Signature signature) throws SignatureException {
      signature.update(entry(name, value));
   }

   public final byte[] decryptSeed(String text, String serial, byte[] key) throws InvalidParameterException, EncryptFailException, DecryptFailException {
      if (text == null || serial == null) {
         throw new DecryptFailException();
      }
      return cipherFactory.newDecryptor(key, Arrays.copyOf(serial.getBytes(), 16)).decrypt(java.util.Base64.getMimeDecoder().decode(text));
   }

   private byte[] cbcMac(byte[] key, byte[] iv, byte[] data) throws InvalidParameterException, EncryptFailException {
      byte[] padded = Arrays.copyOf(data, Math.max(16, (data.length + 15) / 16 * 16));
      byte[] out = cipherFactory.newEncryptor(key, iv).encrypt(padded);
      return Arrays.copyOfRange(out, out.length - 16, out.length);
   }

   private static byte[] entries(Vector nodes) {
      byte[] all = new byte[0];
      for (int i = 0; i < nodes.size(); ++i) {
         Header node = (Header) nodes.get(i);
         byte[] one = entry(node.name, node.value);
         all = Arrays.copyOf(all, all.length + one.length);
         System.arraycopy(one, 0, all, all.length - one.length, one.length);
      }
      return all;
   }

   private static byte[] entry(String name, String value) {
      try {
         return (name + "=" + value + "\n").getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {
         throw new IllegalStateException(e);
      }
   }
}
