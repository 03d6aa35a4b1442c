/*
 * Computes an AES-128 CMAC of the input followed by a 4-byte counter of 1. Key expansion, subkey
 * derivation and block chaining are done inline on AesCipher and Omac fields, and Omac.finish
 * completes the last block. The subkey step needs the finished schedule, because it encrypts a
 * zero block with it.
 */
package com.rsa.ctkip.protocol;

import com.rsa.ctkip.crypto.core.AesCipher;
import com.rsa.ctkip.crypto.core.Omac;

final class AesCmac
{
	/**
	 * Reads exactly the first 16 bytes of macKey, so a shorter key throws
	 * ArrayIndexOutOfBoundsException and any extra bytes are ignored.
	 */
	static byte[] computeCmac(byte macKey[], byte macInput[])
	{
		AesCipher aes = new AesCipher();

		int steps = 0;
		int rconIndex = 0;
		// AES-128 key expansion
		aes.keyLength = 4;
		aes.rounds = (aes.keyLength + 6);
		aes.scheduleLength = (4 * (aes.rounds + 1));
		aes.encryptionKey = new int[aes.scheduleLength];
		aes.decryptionKey = new int[aes.scheduleLength];
		// Packs the key bytes big-endian into four words; byte 0 needs no mask because the shift
		// by 24 pushes its sign bits out.
		for (int i = 0,j = 0; i < aes.keyLength; i++,j += 4)
			aes.encryptionKey[i] = (
				(macKey[(j + 0)] << 24) |
				((macKey[(j + 1)] & 0xFF) << 16) |
				((macKey[(j + 2)] & 0xFF) << 8) |
				(macKey[(j + 3)] & 0xFF)
				);
		// steps counts down from 4, so only words 4, 8, ..., 40 get rotate, S-box and a round
		// constant (constants 0 through 9); the keyLength 8 branch is never reached with a 4-word
		// key.
		for (int i = aes.keyLength; i < aes.scheduleLength; i++)
		{
			int t = aes.encryptionKey[(i - 1)];
			if (steps != 0)
		 	{
				if ((aes.keyLength == 8) && (steps == 4))
					t = ((aes.sBox[(t >>> 24)] & 0xFF) << 24 |
						(aes.sBox[(t >>> 16) & 0xFF] & 0xFF) << 16 |
						(aes.sBox[(t >>> 8) & 0xFF] & 0xFF) << 8 |
						aes.sBox[(t & 0xFF)] & 0xFF);
			}
			else
		 	{
				steps = aes.keyLength;
	      t = ((aes.sBox[(t >>> 16) & 0xFF] & 0xFF) << 24 |
	           (aes.sBox[(t >>> 8) & 0xFF] & 0xFF) << 16 |
	           (aes.sBox[(t & 0xFF)] & 0xFF) << 8 |
	           aes.sBox[(t >>> 24)] & 0xFF) ^ aes.roundConstants[rconIndex++];
		 	}
			aes.encryptionKey[i] = (aes.encryptionKey[(i - aes.keyLength)] ^ t);
			steps--;
		}

		Omac omac = new Omac(aes);
		// Subkey: the encrypted cleared block, shifted left by one bit
		Omac.clear(omac.subkey);
		omac.cipher.encryptBlock(omac.subkey,omac.subkey);
		// carry is the top bit of the encrypted block before the shift; when it is set, polynomial
		// is XORed into the last byte.
		int carry = (omac.subkey[0] & 0x80);
		for (int i = 0; i < omac.blockSize - 1; i++)
			omac.subkey[i] = (byte) ((omac.subkey[i] << 1) | (((omac.subkey[(i + 1)] & 0xFF)) >>> 7));
		omac.subkey[(omac.blockSize - 1)] = (byte) ((omac.subkey[(omac.blockSize - 1)] << 1) ^ ((carry != 0) ? omac.polynomial : 0));
		Omac.clear(omac.state);
		omac.remaining = omac.blockSize;
		omac.status = 0;

		// The input is followed by a big-endian counter of 1
		byte finalInput[] = new byte[macInput.length + 4];
		System.arraycopy(macInput,0,finalInput,0,macInput.length);
		finalInput[(finalInput.length - 1)] = 1;
		finalInput[(finalInput.length - 2)] = 0;
		finalInput[(finalInput.length - 3)] = 0;
		finalInput[(finalInput.length - 4)] = 0;
		macInput = finalInput;

		int cnt = macInput.length;

		if (omac.status != 0)
			throw new RuntimeException("OMAC computation not initialized");
		int stIndex = omac.blockSize - omac.remaining;
		int bufStart = 0;
		// The strict comparison keeps the final block, even a full one, unencrypted for finish;
		// for example 12 input bytes become 16, skip the loop and leave remaining at 0.
		while (cnt > omac.remaining)
		{
			for (int i = 0; i < omac.remaining; i++)
				omac.state[(stIndex + i)] ^= macInput[(bufStart + i)];
			omac.cipher.encryptBlock(omac.state, omac.state);
			cnt -= omac.remaining;
			bufStart += omac.remaining;
			omac.remaining = omac.blockSize;
			stIndex = 0;
		}
		for (int i = 0; i < cnt; i++)
			omac.state[(stIndex + i)] ^= macInput[(bufStart + i)];
		omac.remaining = (omac.remaining - cnt);

		if (omac.status == 0)
			omac.finish();
		else if (omac.status != 1)
			throw new RuntimeException("OMAC computation not initialized");
		return omac.state;
	}
}
