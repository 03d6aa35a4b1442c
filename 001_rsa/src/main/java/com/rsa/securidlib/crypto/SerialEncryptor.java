package com.rsa.securidlib.crypto;

import com.rsa.securidlib.keygen.exceptions.DataException;
import com.rsa.securidlib.keygen.exceptions.InvalidInputException;
import com.rsa.securidlib.keygen.exceptions.KeyDerivationException;
import com.rsa.securidlib.keygen.exceptions.TreeException;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Date;
import java.util.Vector;

/**
 * Mixes a token's data blocks under a key: combine is AES-CMAC (RFC 4493) of the blocks joined in
 * order, built from ByteMath's primitives.
 * <ul>
 * <li>getBlocks: one block, the serial number as 6 BCD bytes (left-padded with F) followed by the
 * first 10 bytes of the extra value (UTF-8 for a string), zero-filled;</li>
 * <li>deriveBlock: the date as BCD yyyyMMddHH (UTC), then the counter as 2 big-endian bytes,
 * zero-filled;</li>
 * <li>encryptWithSeed: combine of getBlocks, deriveBlock(date, counter) and the payload, the
 * payload from firstOffset up to secondOffset bytes before its end.</li>
 * </ul>
 */
public final class SerialEncryptor {
   private final String serialNumber;
   private final String extraText;
   private final byte[] extra;

   public SerialEncryptor(String serialNumber, String extra) {
      this.serialNumber = serialNumber;
      this.extraText = extra;
      this.extra = null;
   }

   public SerialEncryptor(String serialNumber, byte[] extra) {
      this.serialNumber = serialNumber;
      this.extraText = null;
      this.extra = extra;
   }

   public final Collection<byte[]> getBlocks() throws UnsupportedEncodingException {
      byte[] block = new byte[16];
      System.arraycopy(HexUtil.fromHexPadded(this.serialNumber, 6, 1, 15), 0, block, 0, 6);
      byte[] bytes = this.extraText != null ? this.extraText.getBytes("UTF-8") : this.extra;
      if (bytes != null) {
         System.arraycopy(bytes, 0, block, 6, Math.min(10, bytes.length));
      }
      Vector<byte[]> blocks = new Vector<byte[]>();
      blocks.add(block);
      return blocks;
   }

   public final byte[] deriveBlock(Date date, int counter) {
      byte[] block = new byte[16];
      System.arraycopy(TimeEncoder.toBcd(date, ISOTime.UTC), 0, block, 0, 5);
      block[5] = (byte) (counter >>> 8);
      block[6] = (byte) counter;
      return block;
   }

   public final byte[] combine(Vector<byte[]> blocks, byte[] key) throws InvalidInputException, KeyDerivationException, DataException, TreeException {
      int length = 0;
      for (byte[] b : blocks) {
         length += b.length;
      }
      byte[] message = new byte[length];
      int at = 0;
      for (byte[] b : blocks) {
         System.arraycopy(b, 0, message, at, b.length);
         at += b.length;
      }
      byte[] k1 = ByteMath.modShift(ByteMath.encryptBlock(new byte[16], key));
      byte[] last = new byte[16];
      int full = message.length == 0 ? 0 : (message.length - 1) / 16;
      int rest = message.length - 16 * full;
      System.arraycopy(message, 16 * full, last, 0, rest);
      if (rest < 16) {
         last[rest] = (byte) 0x80;
         k1 = ByteMath.modShift(k1);
      }
      byte[] mac = new byte[16];
      for (int i = 0; i < full; i++) {
         byte[] block = new byte[16];
         System.arraycopy(message, 16 * i, block, 0, 16);
         mac = ByteMath.encryptBlock(ByteMath.xor(mac, block), key);
      }
      return ByteMath.encryptBlock(ByteMath.xor(ByteMath.xor(mac, last), k1), key);
   }

   public final byte[] encryptWithSeed(byte[] key, Date date, int counter, int firstOffset, int secondOffset, byte[] payload) throws InvalidInputException, KeyDerivationException, DataException, TreeException {
      if (payload == null || firstOffset + secondOffset > payload.length) {
         throw new InvalidInputException("invalid payload");
      }
      Vector<byte[]> blocks;
      try {
         blocks = new Vector<byte[]>(getBlocks());
      } catch (UnsupportedEncodingException e) {
         throw new DataException(e.getMessage());
      }
      blocks.add(deriveBlock(date, counter));
      byte[] data = new byte[payload.length - firstOffset - secondOffset];
      System.arraycopy(payload, firstOffset, data, 0, data.length);
      blocks.add(data);
      return combine(blocks, key);
   }
}
