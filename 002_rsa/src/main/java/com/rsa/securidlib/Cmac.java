package com.rsa.securidlib;

public final class Cmac {
    private BlockCipher cipher;
    private int blockSize;

    /**
     * subkey which gets XORed with the MAC-ed data before the last block is
     * encrypted.
     */
    private byte[] subkey;

    /**
     * mac holds the intermediate (and, at the end, final MAC) data. It is just
     * as large as the block-size.
     */
    private byte[] mac;

    /** amount of space remaining in the current block */
    private int remaining;

    /** the number with which to XOR the subkey */
    private int rbConstant;

    /** -1 = not started, 0 = updating, 1 = finished */
    private int state;

    public Cmac(BlockCipher cipher) {
	this.cipher = cipher;
	remaining = blockSize = cipher.blockSize();

	if (blockSize == 16) {
	    rbConstant = 135;
	} else if (blockSize == 8) {
	    rbConstant = 27;
	} else {
	    throw new RuntimeException("Block size not supported");
	}

	subkey = new byte[blockSize];
	fill(subkey, (byte) 0);

	mac = new byte[blockSize];
	fill(mac, (byte) 0);

	state = -1;
    }

    /**
     * Begins computation of an OMAC (using the cipher initialized when this
     * OMAC object was created)
     */
    public final void start() {
	int msb;

	// encrypt the empty block to get subK
	fill(subkey, (byte) 0);
	cipher.encrypt(subkey, subkey);

	// double subK
	msb = subkey[0] & 0x80;
	for (int i = 0; i < blockSize - 1; ++i) {
	    subkey[i] = (byte) ((subkey[i] << 1) | (((subkey[i + 1]) & 0xff) >>> 7));
	}
	subkey[blockSize - 1] = (byte) ((subkey[blockSize - 1] << 1) ^ (msb != 0 ? rbConstant
		: 0));

	// clear the intermediate data
	fill(mac, (byte) 0);
	remaining = blockSize;
	state = 0;
    }

    /**
     * This method performs a Cipher-based Message Authentication Code on the
     * provided message data. This method can be called several times, which
     * is useful when MAC-ing discontiguous data.
     * 
     * @param input
     *                point to the data to be MACed
     * @param len
     *                the number of bytes to MAC-ify
     */
    public final void update(byte[] input, int len) {
	if (state != 0)
	    throw new RuntimeException("OMAC computation not initialized");
	int max = remaining;
	int p = 0;
	int x = blockSize - max;

	while (len > max) {
	    for (int i = 0; i < max; ++i) {
		mac[x + i] ^= input[p + i];
	    }
	    cipher.encrypt(mac, mac);
	    len -= max;
	    p += max;
	    max = remaining = blockSize;
	    x = 0;
	}
	for (int i = 0; i < len; ++i) {
	    mac[x + i] ^= input[p + i];
	}
	remaining -= len;
    }

    private void finish() {
	int msb;

	if (state != 0)
	    throw new RuntimeException("OMAC computation not initialized");

	// double subK if they didn't fill the last block of data
	if (remaining > 0) {
	    msb = subkey[0] & 0x80;
	    for (int i = 0; i < blockSize - 1; ++i) {
		subkey[i] = (byte) ((subkey[i] << 1) | (((subkey[i + 1]) & 0xff) >>> 7));
	    }
	    subkey[blockSize - 1] = (byte) ((subkey[blockSize - 1] << 1) ^ (msb != 0 ? rbConstant
		    : 0));

	    // append the padding bit
	    mac[blockSize - remaining] ^= (byte) 0x80;
	    remaining = 0;
	}

	// XOR the last data with subK
	for (int i = 0; i < blockSize; ++i)
	    mac[i] ^= subkey[i];

	// Use the cipher one last time
	cipher.encrypt(mac, mac);
	state = 1;
    }

    /**
     * This function returns the OMAC data
     * 
     * @exception RuntimeException
     *                    when the OMAC computation was not initialized
     */
    public final byte[] getMac() {
	if (state == 0)
	    finish();
	else if (state != 1)
	    throw new RuntimeException("OMAC computation not initialized");
	return mac;
    }

    private static void fill(byte b[], byte val) {
	int blen = b.length;
	for (int i = 0; i < blen; ++i)
	    b[i] = val;
    }
}
