package com.rsa.cipher.core.modes;

import com.rsa.cipher.core.BlockCipher;
import com.rsa.cipher.core.CipherException;
import com.rsa.cipher.core.params.CipherSetup;

import java.security.MessageDigest;

/**
 * OAEP padding (SHA-1, MGF1 with SHA-1, empty label) in front of a raw RSA engine.
 */
public final class BlockModeCipher {
	private final BlockCipher engine;
	private CipherSetup setup;

	public BlockModeCipher(BlockCipher engine) {
		this.engine = engine;
	}

	public void init(boolean encrypt, CipherSetup setup) {
		this.setup = setup;
	}

	/** Pads len bytes from off and encrypts them; the result is as long as the modulus. */
	public byte[] processBlock(byte[] in, int off, int len) throws Exception {
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		int k = engine.getOutputSize();
		int h = 20;
		if (len > k - 2 * h - 2) {
			throw new CipherException();
		}
		// DB = lHash || zeros || 01 || M, masked with MGF1(seed); the seed masked with MGF1(DB)
		byte[] db = new byte[k - h - 1];
		System.arraycopy(sha1.digest(new byte[0]), 0, db, 0, h);
		db[db.length - len - 1] = 1;
		System.arraycopy(in, off, db, db.length - len, len);
		byte[] seed = new byte[h];
		setup.policy.fillRandom(seed);
		xorMask(db, seed, sha1);
		xorMask(seed, db, sha1);
		byte[] em = new byte[k];
		System.arraycopy(seed, 0, em, 1, h);
		System.arraycopy(db, 0, em, 1 + h, db.length);
		return engine.process(em, 0, k);
	}

	private static void xorMask(byte[] target, byte[] source, MessageDigest sha1) {
		for (int counter = 0, done = 0; done < target.length; counter++) {
			sha1.update(source);
			sha1.update(new byte[] { (byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter });
			byte[] mask = sha1.digest();
			for (int i = 0; i < mask.length && done < target.length; i++, done++) {
				target[done] ^= mask[i];
			}
		}
	}
}
