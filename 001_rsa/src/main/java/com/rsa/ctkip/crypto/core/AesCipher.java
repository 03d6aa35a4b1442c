package com.rsa.ctkip.crypto.core;

import com.rsa.securidlib.crypto.KeySchedule;

/**
 * AES with its key schedule as big-endian words, as AesCmac expands it.
 */
public final class AesCipher {
	public int keyLength;
	public int rounds;
	public int scheduleLength;
	public int[] encryptionKey;
	public int[] decryptionKey;
	public final byte[] sBox = KeySchedule.sBox;
	/** Round constants in the top byte of a word. */
	public final int[] roundConstants = { 0x01000000, 0x02000000, 0x04000000, 0x08000000, 0x10000000,
			0x20000000, 0x40000000, 0x80000000, 0x1B000000, 0x36000000 };

	/** Encrypts one 16-byte block under the AES-128 key that starts the schedule. */
	public void encryptBlock(byte[] in, byte[] out) {
		byte[] key = new byte[16];
		for (int i = 0; i < 16; i++) {
			key[i] = (byte) (encryptionKey[i / 4] >>> (24 - 8 * (i % 4)));
		}
		com.rsa.securidlib.crypto.AesCipher aes = new com.rsa.securidlib.crypto.AesCipher();
		aes.init(key, 0, true);
		aes.processBlock(in, out);
	}
}
