package com.rsa.cipher.core.params;

import com.rsa.cipher.core.CipherParameters;
import com.rsa.cipher.random.CipherPolicy;

/**
 * Key parameters with the random source that padding draws on.
 */
public final class CipherSetup implements CipherParameters {
	public final CipherParameters keys;
	public final CipherPolicy policy;

	public CipherSetup(CipherParameters keys, CipherPolicy policy) {
		this.keys = keys;
		this.policy = policy;
	}
}
