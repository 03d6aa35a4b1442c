/*
 * Provides helpers for 16-byte blocks: element-wise XOR of equal-length arrays, a checked
 * single-block AES encryption through AesBlockCipher, and a one-bit left shift of a whole byte
 * array that XORs in rbConstant when a bit falls off the top.
 */
package com.rsa.securidlib.crypto;

import com.rsa.securidlib.keygen.exceptions.DataException;
import com.rsa.securidlib.keygen.exceptions.InvalidInputException;
import com.rsa.securidlib.keygen.exceptions.KeyDerivationException;
import com.rsa.securidlib.keygen.exceptions.TreeException;

final class ByteMath {
    /**
     * Only the last byte is non-zero, so the reduction in modShift changes only the final byte.
     * Its length of 16 means modShift can only reduce 16-byte inputs.
     */
    private static final byte[] rbConstant = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -121};

    public static byte[] xor(byte[] left, byte[] right) throws InvalidInputException {
        // Rejects null, mismatched or empty arrays instead of returning a partial result.
        if (left != null && right != null && left.length == right.length && left.length != 0) {
            byte[] result = new byte[left.length];
            for (int i = 0; i < left.length; ++i) {
                result[i] = left[i];
                result[i] = (byte)(result[i] ^ right[i]);
            }
            return result;
        }
        throw new InvalidInputException("invalid parameters for Xor");
    }

    public static byte[] encryptBlock(byte[] block, byte[] key) throws InvalidInputException, TreeException, KeyDerivationException, DataException {
        // Repeats the length checks of AesBlockCipher but reports bad input as
        // InvalidInputException rather than TreeException.
        if (block == null || block.length != 16 || key == null || key.length != 16) {
            throw new InvalidInputException("invalid data for encryption");
        }
        return AesBlockCipher.aesEncryptBlock(block, key);
    }

    public static byte[] modShift(byte[] input) throws InvalidInputException {
        if (input == null || input.length <= 0) {
            throw new InvalidInputException("invalid input param to modShift");
        }
        byte[] shifted = new byte[input.length];
        int carry = 0;
        // shift the whole array left by one bit, carrying the top bit of each byte into the previous one
        for (int i = input.length - 1; i >= 0; --i) {
            shifted[i] = (byte)(input[i] << 1);
            if (1 == carry) {
                shifted[i] = (byte)(shifted[i] + 1);
            }
            // A negative byte has its top bit set, and that bit becomes the low bit of the byte at
            // the next lower index; e.g. {0x00, 0x80} shifts to {0x01, 0x00}.
            carry = input[i] < 0 ? 1 : 0;
        }
        // Here carry is the top bit of input[0], which the shift dropped. E.g. a 16-byte input
        // with input[0] = 0x80 and the rest zero shifts to all zeros and is then XORed with
        // rbConstant. For an input that is not 16 bytes long, this XOR throws
        // InvalidInputException.
        if (1 == carry) {
            shifted = ByteMath.xor(shifted, rbConstant);
        }
        return shifted;
    }
}
