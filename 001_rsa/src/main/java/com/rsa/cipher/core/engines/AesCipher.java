package com.rsa.cipher.core.engines;

import com.rsa.cipher.core.BlockCipher;
import com.rsa.cipher.core.CipherException;
import com.rsa.cipher.core.CipherParameters;
import com.rsa.cipher.core.params.CipherKeys;

import java.math.BigInteger;

/**
 * Raw RSA with a public key: a block is taken as a big-endian number m and becomes m^e mod n.
 */
public final class AesCipher implements BlockCipher {
	private CipherKeys keys;

	@Override
	public void init(boolean encrypt, CipherParameters params) {
		keys = (CipherKeys) params;
	}

	/** The largest input, one byte shorter than the modulus. */
	@Override
	public int getBlockSize() {
		return getOutputSize() - 1;
	}

	@Override
	public int getOutputSize() {
		return (keys.modulus.bitLength() + 7) / 8;
	}

	@Override
	public byte[] process(byte[] in, int in_start, int in_count) throws CipherException {
		BigInteger m = new BigInteger(1, java.util.Arrays.copyOfRange(in, in_start, in_start + in_count));
		if (m.compareTo(keys.modulus) >= 0) {
			throw new CipherException();
		}
		byte[] c = m.modPow(keys.exponent, keys.modulus).toByteArray();
		byte[] out = new byte[getOutputSize()];
		int n = Math.min(c.length, out.length);
		System.arraycopy(c, c.length - n, out, out.length - n, n);
		return out;
	}
}
