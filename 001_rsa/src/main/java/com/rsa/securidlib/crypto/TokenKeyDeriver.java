/*
 * Derives a per-date token key from a 16-byte seed and a serial number, using a 16-byte working
 * block. Bytes 0 to 7 hold zeros or the time, 8 to 13 the serial, and 14 plus the high nibble of
 * 15 the tree header; the low nibble of 15 is a step counter. deriveKey first combines the seed
 * with the time-free block through SerialEncryptor. It then writes the time and runs one AES step
 * for a single tree or four for a chain tree. The block is instance state, and each call rewrites
 * every part of it except the serial bytes.
 */
package com.rsa.securidlib.crypto;

import com.rsa.securidlib.keygen.exceptions.DataException;
import com.rsa.securidlib.keygen.exceptions.InvalidInputException;
import com.rsa.securidlib.keygen.exceptions.KeyDerivationException;
import com.rsa.securidlib.keygen.exceptions.TreeException;

import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

final class TokenKeyDeriver {
   private byte[] seed;
   private String serialNumber;
   private byte[] block;
   private TreeType treeType;
   private static final byte[] zeros = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};

   private TokenKeyDeriver() {
      this.block = new byte[16];
      this.seed = new byte[16];
      System.arraycopy(zeros, 0, this.block, 0, 16);
      System.arraycopy(zeros, 0, this.seed, 0, 16);
   }

   /**
    * The seed must be exactly 16 bytes and the serial non-null, or InvalidInputException is
    * thrown; the temporary serial bytes are zeroed after they are copied.
    */
   public TokenKeyDeriver(byte[] seed, String serialnumber, TreeType treeType) throws InvalidInputException {
      this();
      if(seed != null && seed.length == 16) {
         System.arraycopy(seed, 0, this.seed, 0, 16);
         if(serialnumber == null) {
            throw new InvalidInputException("Null Serial Number");
         } else {
            this.serialNumber = serialnumber;
            byte[] serialNumber = HexUtil.fromHexPadded(serialnumber, 6, 1, 15);
            System.arraycopy(serialNumber, 0, this.block, 8, 6);
            Arrays.fill(serialNumber, (byte)0);
            this.treeType = treeType;
         }
      } else {
         throw new InvalidInputException("Null or invalid length seed");
      }
   }

   /**
    * Keeps the header nibble and stores only the low four bits of b, so a counter of 16 wraps to
    * 0.
    */
   private void setCounterNibble(byte b) {
      this.block[15] = (byte)(this.block[15] & 240);
      this.block[15] = (byte)(this.block[15] | b & 15);
   }

   private byte getCounterNibble() {
      return (byte)(this.block[15] & 15);
   }

   /**
    * Bytes 2 to 4 are set to the filler -86 for the first encryption. The counter rises before
    * each of the four steps, so starting from counter 1 they use 2, 3, 4 and 5. Cipher failures
    * are rethrown as KeyDerivationException with the same message.
    */
   private byte[] deriveKeyChain(byte[] in) throws KeyDerivationException {
      byte counterNibble = this.getCounterNibble();
      ++counterNibble;
      this.setCounterNibble(counterNibble);

      try {
         byte[] saved = new byte[]{this.block[2], this.block[3], this.block[4]};
         this.block[4] = this.block[3] = this.block[2] = -86;
         byte[] out = AesBlockCipher.aesEncryptBlock(this.block, in);

         // restore one saved byte per round and encrypt again with the next counter value
         for(int i = 0; i < 3; ++i) {
            this.block[2 + i] = saved[i];
            counterNibble = this.getCounterNibble();
            ++counterNibble;
            this.setCounterNibble(counterNibble);
            out = AesBlockCipher.aesEncryptBlock(this.block, out);
         }

         return out;
      } catch (InvalidInputException e) {
         throw new KeyDerivationException(e.getMessage());
      } catch (TreeException e) {
         throw new KeyDerivationException(e.getMessage());
      } catch (DataException e) {
         throw new KeyDerivationException(e.getMessage());
      }
   }

   public final byte[] deriveKey(Date debitDate, KeyVariant keyVariant) throws InvalidInputException, KeyDerivationException, DataException, TreeException {
      TreeHeader treeHeader = new TreeHeader(keyVariant, this.treeType);
      // TreeHeader must yield exactly two bytes; otherwise the call fails with "input invalid"
      // before the block is touched.
      if(treeHeader.header != null && treeHeader.header.length == 2) {
         this.block[14] = treeHeader.header[0];
         this.block[15] = (byte)(this.block[15] & 15);
         this.block[15] = (byte)(this.block[15] | treeHeader.header[1] & 240);
         this.setCounterNibble((byte)1);
         System.arraycopy(zeros, 0, this.block, 0, 8);
         Vector secrets = new Vector();
         secrets.add(this.block);
         SerialEncryptor mixer = new SerialEncryptor(this.serialNumber, (byte[])null);
         byte[] derivedKey = mixer.combine(secrets, this.seed);
         if(debitDate == null) {
            throw new InvalidInputException("Null time input");
         } else {
            byte[] time = TimeEncoder.toBcd(debitDate, ISOTime.UTC);
            // Only the first five of the seven BCD bytes (year, month, day and hour) are used, so
            // any two times within the same hour produce the same block.
            System.arraycopy(time, 0, this.block, 0, 5);
            this.block[5] = this.block[6] = this.block[7] = -86;
            Arrays.fill(time, (byte)0);
            byte[] out;
            if(this.treeType == TreeType.SINGLE) {
               this.setCounterNibble((byte)(this.getCounterNibble() + 1));
               out = AesBlockCipher.aesEncryptBlock(this.block, derivedKey);
            } else {
               if(this.treeType != TreeType.CHAIN) {
                  throw new InvalidInputException("Unrecognized Kdf TreeType: " + this.treeType);
               }

               out = this.deriveKeyChain(derivedKey);
            }

            return out;
         }
      } else {
         throw new InvalidInputException("input invalid");
      }
   }
}
