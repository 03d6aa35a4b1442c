package com.rsa.ctkip.protocol;

import com.rsa.ctkip.crypto.core.AesCipher;
import com.rsa.ctkip.crypto.core.Omac;

final class AesCmac
{
	/**
	 * CMAC of macInput plus a 4-byte counter, using AES with a 128-bit key, so macKey must hold at
	 * least 16 bytes. Returns omac's state array itself.
	 */
	static byte[] computeCmac(byte macKey[], byte macInput[])
	{
		AesCipher aes = new AesCipher();

		int steps = 0;
		int rconIndex = 0;
		byte k[] = macKey;
    AesCipher thaes = aes; AesCipher that = thaes;
		// AES-128 key expansion
		that.keyLength = 4;
		// Four key words give 10 rounds and a 44-word schedule.
		that.rounds = (that.keyLength + 6);
		that.scheduleLength = (4 * (that.rounds + 1));
		that.encryptionKey = new int[that.scheduleLength];
		that.decryptionKey = new int[that.scheduleLength];
		byte  key[]  = k;
		that = thaes;
		for (int i = 0,j = 0; i < that.keyLength; i++,j += 4)
			that.encryptionKey[i] = (
				(key[(j + 0)] << 24) |
				((key[(j + 1)] & 0xFF) << 16) |
				((key[(j + 2)] & 0xFF) << 8) |
				(key[(j + 3)] & 0xFF)
				);
		for (int i = that.keyLength; i < that.scheduleLength; i++)
		{
			int t = that.encryptionKey[(i - 1)];
			// steps counts down to the next RotWord/SubWord/Rcon word, which comes every keyLength
			// words. The SubWord-only branch needs keyLength 8 and never runs here.
			if (steps != 0)
		 	{
				if ((that.keyLength == 8) && (steps == 4))
					t = ((aes.sBox[(t >>> 24)] & 0xFF) << 24 |
						(aes.sBox[(t >>> 16) & 0xFF] & 0xFF) << 16 |
						(aes.sBox[(t >>> 8) & 0xFF] & 0xFF) << 8 |
						aes.sBox[(t & 0xFF)] & 0xFF);
			}
			else
		 	{
				steps = that.keyLength;
	      t = ((aes.sBox[(t >>> 16) & 0xFF] & 0xFF) << 24 |
	           (aes.sBox[(t >>> 8) & 0xFF] & 0xFF) << 16 |
	           (aes.sBox[(t & 0xFF)] & 0xFF) << 8 |
	           aes.sBox[(t >>> 24)] & 0xFF) ^ aes.roundConstants[rconIndex++];
		 	}
			that.encryptionKey[i] = (that.encryptionKey[(i - that.keyLength)] ^ t);
			steps--;
		}

		Omac omac = new Omac(aes);
		Omac that0 = omac; Omac that1 = omac;
		// Subkey: the encrypted cleared block, shifted left by one bit
		Omac.clear(that1.subkey);
		that1.cipher.encryptBlock(that1.subkey,that1.subkey);
		// carry is the top bit before the shift; when it is set the polynomial is XORed into the
		// last byte.
		int carry = (that1.subkey[0] & 0x80);
		for (int i = 0; i < that1.blockSize - 1; i++)
			that1.subkey[i] = (byte) ((that1.subkey[i] << 1) | (((that1.subkey[(i + 1)] & 0xFF)) >>> 7));
		that1.subkey[(that1.blockSize - 1)] = (byte) ((that1.subkey[(that1.blockSize - 1)] << 1) ^ ((carry != 0) ? that1.polynomial : 0));
		Omac.clear(that1.state);
		that1.remaining = that1.blockSize;
		that1.status = 0;

		// The input is followed by a big-endian counter of 1
		byte finalInput[] = new byte[macInput.length + 4];
		System.arraycopy(macInput,0,finalInput,0,macInput.length);
		finalInput[(finalInput.length - 1)] = 1;
		finalInput[(finalInput.length - 2)] = 0;
		finalInput[(finalInput.length - 3)] = 0;
		finalInput[(finalInput.length - 4)] = 0;
		macInput = finalInput;

		int cnt = macInput.length;
	 	byte buf[] = macInput;

		that0 = omac;

		// Status 0 means the reset above left the OMAC accepting input.
		if (that0.status != 0)
			throw new RuntimeException("OMAC computation not initialized");
		int stIndex = that0.blockSize - that0.remaining;
		int bufStart = 0;
		// The strict > keeps the final full or partial block unencrypted for finish(). For
		// example, with 24 bytes and 16 remaining, one block is encrypted, 8 bytes stay, and
		// remaining ends at 8.
		while (cnt > that0.remaining)
		{
			for (int i = 0; i < that0.remaining; i++)
				that0.state[(stIndex + i)] ^= buf[(bufStart + i)];
			that0.cipher.encryptBlock(that0.state, that0.state);
			cnt -= that0.remaining;
			bufStart += that0.remaining;
			that0.remaining = that0.blockSize;
			stIndex = 0;
		}
		for (int i = 0; i < cnt; i++)
			that0.state[(stIndex + i)] ^= buf[(bufStart + i)];
		that0.remaining = (that0.remaining - cnt);

		that0 = omac;
		if (that0.status == 0)
			that0.finish();
		else if (that0.status != 1)
			throw new RuntimeException("OMAC computation not initialized");
		return that0.state;
	}
}
