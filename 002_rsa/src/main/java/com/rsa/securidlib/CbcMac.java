package com.rsa.securidlib;

public final
class CbcMac
{
	
    private SecureCipher cipher;

	/**
	 * Create and initialize the CbcMac.
	 */
	public
	CbcMac()
	{   
		cipher = new SecureCipher();
	}

	/**
	 * Internal helper for computing the MAC.
	 * @param in    the data to process
	 * @return  the result of processing the data
	 */
	private
	byte[] cbcChain(byte[] in)
	{
	    byte[] computeMac = new byte[16];
	    byte[] outBlock = new byte[16];
	    byte blockVal = (byte)0xFF;   // Init all bytes to 0xFF
	    int i=0, j=0;
	    for (i = 0 ; i < 16; i++)  computeMac[i] = blockVal;
	    for (i = 0; i < in.length; i += 16) {
		    this.cipher = new SecureCipher();  // each 16-byte block of input is used as a key
	    	this.cipher.init(in, i, true);  // true => encrypt
	    	this.cipher.process(computeMac, 0, outBlock, 0);
		    for (j = 0; j < 16; j++) {
		    	computeMac[j] ^= outBlock[j];
		    }
	    }
	    
		return computeMac;
	}

	/**
	 * Compute the MAC of the data.
	 * @param in    the data to MAC
	 * @return the MAC
	 */
	public
	byte[] computeMac(byte[] in)
	{
		//   bit_count
		int b = in.length * 8;				//   bit length of data
		byte[] finalOne = new byte[16];		//   b encoded
		int i, j;
	    for (i = 15 ; i >= 0 ; i--) {
	    	finalOne[i] = (byte)0x00;
	    }
		i = 15;
		while (b > 0) {
			 finalOne[i--] = (byte)(b & 0xFF);
			 b = b >> 8;
		}

	    // pad so that the data plus the trailing bit-count block fill a multiple of 32 bytes
	    i = in.length % 16;                                    /* left over */
	    j = in.length / 16;
	    if (i > 0) {
	        if (j % 2 == 1) {
	    		j =   16 + j*16; } else {  j = j*16;  }
	    	j += 16;
	    		} else {
	        if (j % 2 == 1) {
	    		j =   j*16; } else {  j = 16 + j*16;  }
		};
		j += 16;
		i = j;                                    /* total output buffer size */
	    byte[] dataPlus = new byte[i];
		System.arraycopy(in, 0, dataPlus, 0, in.length);
	   
		// Add the finalOne ( Bit count ) as the last block
		System.arraycopy(finalOne, 0, dataPlus, dataPlus.length - 16, 16);
		
		
		byte[] bytCipher;
	    byte[] dataPlus2 = new byte[i+16];
		bytCipher = this.cbcChain( dataPlus);
        System.arraycopy(dataPlus, 0, dataPlus2, 0, dataPlus.length);
        System.arraycopy(bytCipher, 0, dataPlus2, dataPlus.length, bytCipher.length);
        finalOne = this.cbcChain(dataPlus2);
	    return finalOne;
	}
}
