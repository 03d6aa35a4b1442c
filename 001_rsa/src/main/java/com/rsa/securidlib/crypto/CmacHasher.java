/*
 * Computes a 16-byte MAC of a byte array. cmac zero-pads the input to an even number of 16-byte
 * blocks with the bit length in the last block, and cbcMac folds those blocks into a chain that
 * starts with every bit set. Each block goes to a fresh AesCipher's init and the chain goes to
 * processBlock, with the output XORed back into the chain. The first result is then appended and
 * folded again.
 */
package com.rsa.securidlib.crypto;

public final class CmacHasher {
    /**
     * This field is replaced on every cbcMac step, so one CmacHasher must not be used by two
     * threads at once.
     */
    private AesCipher state = new AesCipher();

    private byte[] cbcMac(byte[] input) {
        byte[] chain = new byte[16];
        byte[] block = new byte[16];
        for (int i = 0; i < 16; ++i) {
            chain[i] = -1;
        }
        int offset = 0;
        // Steps 16 bytes at a time; cmac always passes a multiple of 16, so every init starts on a
        // full block.
        while (offset < input.length) {
            this.state = new AesCipher();
            this.state.init(input, offset, true);
            this.state.processBlock(chain, block);
            for (int i = 0; i < 16; ++i) {
                // The chain becomes the old chain XOR the processBlock output for this block.
                chain[i] = (byte)(chain[i] ^ block[i]);
            }
            offset += 16;
        }
        return chain;
    }

    public final byte[] cmac(byte[] input) {
        int bitLength = input.length * 8;
        byte[] lengthBlock = new byte[16];
        for (int i = 0; i < 16; ++i) {
            lengthBlock[i] = 0;
        }
        int index = 15;
        // Writes the bit count big-endian into the tail; e.g. a 20-byte input gives 160 bits,
        // stored as a last byte of 0xA0 with the rest zero.
        while (bitLength > 0) {
            lengthBlock[index--] = (byte)(bitLength & 255);
            bitLength >>= 8;
        }
        int length = input.length;
        int remainder = length % 16;
        int fullBlocks = (length - remainder) / 16;
        // pad to an even number of blocks, the last one holding the bit length
        int paddedLength = remainder > 0 ? (fullBlocks % 2 == 1 ? fullBlocks * 16 + 16 + 16 + 16 : fullBlocks * 16 + 16 + 16) : (fullBlocks % 2 == 1 ? fullBlocks * 16 + 16 : fullBlocks * 16 + 16 + 16);
        // E.g. 20 bytes give 64 (full data block, partly zero block, zero block, length block) and
        // 16 bytes give 32. 32 bytes give 64, so an input that already fills an even block count
        // still gains a zero block before the length block.
        byte[] padded = new byte[paddedLength];
        System.arraycopy(input, 0, padded, 0, length);
        // paddedLength is always at least length + 16, so the length block never overwrites input
        // bytes.
        System.arraycopy(lengthBlock, 0, padded, paddedLength - 16, 16);
        byte[] firstPass = this.cbcMac(padded);
        // Appending the 16-byte first pass gives an odd block count that is still a multiple of 16
        // for cbcMac.
        byte[] extended = new byte[paddedLength + 16];
        System.arraycopy(padded, 0, extended, 0, paddedLength);
        System.arraycopy(firstPass, 0, extended, paddedLength, 16);
        return this.cbcMac(extended);
    }
}
