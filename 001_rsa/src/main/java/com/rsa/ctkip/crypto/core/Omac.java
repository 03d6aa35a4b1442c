package com.rsa.ctkip.crypto.core;

/**
 * The state of one OMAC (AES-CMAC) computation, which AesCmac drives.
 */
public final class Omac {
	public final AesCipher cipher;
	public final int blockSize = 16;
	/** The constant XORed in when a subkey is doubled. */
	public final int polynomial = 0x87;
	public final byte[] subkey = new byte[16];
	public final byte[] state = new byte[16];
	/** Room left in the current block. */
	public int remaining;
	/** -1 = not started, 0 = updating, 1 = finished */
	public int status = -1;

	public Omac(AesCipher cipher) {
		this.cipher = cipher;
	}

	public static void clear(byte[] b) {
		for (int i = 0; i < b.length; i++) {
			b[i] = 0;
		}
	}

	/** Pads a short last block and doubles the subkey for it, XORs the subkey in and encrypts. */
	public void finish() {
		if (remaining > 0) {
			int carry = subkey[0] & 0x80;
			for (int i = 0; i < blockSize - 1; i++) {
				subkey[i] = (byte) ((subkey[i] << 1) | ((subkey[i + 1] & 0xFF) >>> 7));
			}
			subkey[blockSize - 1] = (byte) ((subkey[blockSize - 1] << 1) ^ (carry != 0 ? polynomial : 0));
			state[blockSize - remaining] ^= (byte) 0x80;
			remaining = 0;
		}
		for (int i = 0; i < blockSize; i++) {
			state[i] ^= subkey[i];
		}
		cipher.encryptBlock(state, state);
		status = 1;
	}
}
