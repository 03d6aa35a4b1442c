package com.rsa.securidlib;

import com.rsa.securidlib.crypto2.BitVector;

/**
 * Converts an encrypted token string into a TokenRecord.
 */
public final
class TokenParser
{
	private int errorFlag = 0;
	private int formatType = 0;
	// 5-bit values of '0'-'9' followed by 'A'-'Z'
	private static final int[] charMap =
	  { 0,  1, 2, 3, 4, 5, 6, 7, 8, 9, 10,11,12,13,14,15,     
	  16, 17, 1,18,19, 1,20,21, 0,22, 23,24,25,26,27,28,    
	  29, 30,31, 2 };

	/**
	 * Get the IMEI from the device to use when authenticating the seed. 
	 */
	private static
	String getDeviceImei()
	{
		return System.getProperty("phone.imei");
		}
	

	private
	int decodeChar(byte ch)
	{
		// verify character is valid for number
		if (this.formatType == 1)
		{
			if (ch >= '0' && ch <= '7')
				// convert octal character to its 3-bit value
				return ch - '0';
		}
		else
		{
			if (ch >= '0' && ch <= '9')
				// convert base-32 character to its 5-bit value
				return charMap[ch - '0'];
			if (ch >= 'A' && ch <= 'Z')
				// convert base-32 character to its 5-bit value
				return charMap[ch - 'A' + 0xA];
		}
		this.errorFlag = -1;
		return -1;
	}

	/**
	 * Check that the MAC of the given bytes matches the check bytes: the first
	 * byte exactly, the second byte ignoring its lowest bit.
	 * Clears the lowest bit of the second check byte.
	 * @param bytesIn - the bytes to MAC
	 * @param bytesToCheckIn - the bytes to check against
	 * @return true if they match
	 */
	private static
	boolean macMatches(byte[] bytesIn, byte[] bytesToCheckIn)
	{
		CbcMac cbcMac = new CbcMac();
		byte[] outputBlock = cbcMac.computeMac(bytesIn);
				
		if (outputBlock[0] != bytesToCheckIn[0]) return false;
		outputBlock[1] &= ~1;
		bytesToCheckIn[1] &= ~1;
		if (outputBlock[1] != bytesToCheckIn[1]) return false;
		return true;
	}

	private
	BitVector packBits(byte[] chars)
	{
		// Create a BitVector that contains the numerical values of the 
		//  input characters.  Each character is an octal digit (3 bits) in 
		//  v1 tokens or a base-32 digit (5 bits) in v2 tokens.
		int i, j;
		int sum;
		String s = new String(chars);
		int p = 0;		
		this.errorFlag = 0;
		
		BitVector result;
		if (this.formatType == 1 ) 
			result = new BitVector(3 * (chars.length));
		else
			result = new BitVector(5 * (chars.length));
			
		for (i = 0; i < chars.length; i++) {
			sum = this.decodeChar(chars[i]);  							// Numerical value of this character
			if (this.errorFlag != 0) return result;				// Stop at the first invalid character
			// Append the bits of sum, most significant first
			j = 16; if (this.formatType == 1) j = 4;
			while (j > 0) {
				if (sum >= j) {
					sum -= j;
					result.set(p);
				}
				p++;
				j /= 2;
			} 
		} 
		return result;
	}

	/**
	 * Parse a token string and decrypt its seed.
	 * @param inputString   the token string
	 * @param pswd  the extra password; used only when the token requires one
	 * @return  the token record holding the decrypted seed
	 * @throws Exception if the string is malformed or the seed cannot be decrypted
	 */
	public final
	TokenRecord parseToken(String inputString, String pswd)
	throws Exception
	{
		TokenRecord tokenRecord = new TokenRecord();
		byte[] bytSeed = null;
		int p, i;

		if (inputString.length() == 0) {
			throw new Exception("EMPTY_SEED");
		} 
		if (inputString.length() < 5) {
			throw new Exception("ERR_FORMAT");
		} 
		
		inputString.trim();
		String upperInput = inputString.toUpperCase();

		// Keep only upper-case letters and digits
		StringBuffer input = new StringBuffer(upperInput);
		
		p = 0;
		while (p < input.length()) {
			if (Character.isUpperCase(input.charAt(p))) {
				p++;
				continue;
			}
			else if (Character.isDigit(input.charAt(p))) {
				p++;
				continue;
			}
			else {
				input.deleteCharAt(p);
			}
		}
		byte[] inBytes = new byte[input.length()];
		for (i = 0; i < input.length(); i++) {
			inBytes[i]=(byte)input.charAt(i);
		}
		if (inBytes.length == 0) {
			throw new Exception("ERR_FORMAT");
		}
		
		// Number of trailing checksum characters
		int authenStart = 0;
		int deviceIdEnd = 0;
		
		// Verify token type from the first character of the input string.
		if (inBytes[0] == 'A')  // token is type v2
		{
		  this.formatType = 2;
		  authenStart = 3;
		  deviceIdEnd = authenStart;
		}
		if (inBytes[0] == '1') // token is type v1
		{
		  this.formatType = 1;
		  authenStart = 5;
		  deviceIdEnd = authenStart;
		}
		if (this.formatType == 0) 
		{
			throw new Exception("ERR_FORMAT");
		}
		if (inBytes.length < 1 + authenStart + (this.formatType == 1 ? 12 : 0))
		{
			throw new Exception("ERR_FORMAT");
		}
		
		// The final 3 or 5 characters hold a 15-bit checksum of the rest of the string.
	    byte[] bytCheck = new byte[deviceIdEnd];
	    System.arraycopy(inBytes, inBytes.length - deviceIdEnd, bytCheck, 0, deviceIdEnd);
	    BitVector check_char = this.packBits(bytCheck);

		CbcMac cbcMac = new CbcMac();
		byte[] temp_bytes = new byte[inBytes.length-authenStart];
		System.arraycopy(inBytes, 0, temp_bytes, 0, inBytes.length - authenStart);
		byte[] outputBlock = cbcMac.computeMac(temp_bytes);
		BitVector check_sum = BitVector.fromBytes( outputBlock, 15);
		
		boolean check = true;
		for (i = 0; i < 15; i++) 
		{
			if (check_sum.get(i) != check_char.get(i)) check = false;
		}
	    if (!check)
		{
			throw new Exception("ERR_FORMAT");
		}
  				
		String serialNumber = new String("");
		BitVector chars;
		int bitCount;

		// For type v1 tokens, the serial is the first 12 characters after the char prefix
		// For type v2 tokens, the serial is the first 12 4-bit digits of the bits.
		if (this.formatType == 1)
		{
			for (i = 0; i < 12; i++) {
				serialNumber=serialNumber + (char)(inBytes[1 + i]);
			}
			temp_bytes=new byte[inBytes.length-deviceIdEnd-12-1];
			System.arraycopy(inBytes, 1+12, temp_bytes, 0, inBytes.length-deviceIdEnd-12-1);
			chars = this.packBits(temp_bytes);
			bitCount = 3 * temp_bytes.length;
			p = 0;
		}
		else // token is type v2
		{
			temp_bytes=new byte[inBytes.length-authenStart-1];
			System.arraycopy(inBytes, 1, temp_bytes, 0, inBytes.length-authenStart-1);
			chars = this.packBits(temp_bytes);
			bitCount = 5 * temp_bytes.length;
			p = 0;
			if (bitCount < 48)
			{
				throw new Exception("ERR_FORMAT");
			}

			for (i = 0; i < 12; i++) {
				int b = 0;
				// check value of each of the 4 bits that represent the 1 digit
				for (int j = 0; j < 4; j++) {
					b *= 2;
					if (chars.get(p++)) b++;				// Add bit from vector
				}
				serialNumber=serialNumber+(char)(0x30 + b);
			}
		}

		// Finished with the serial number, store the value into the token buffer
		tokenRecord.setSerial(serialNumber);

		// Seed, settings, death date and seed check value must all be present
		if (bitCount < p + 173 + (this.formatType == 1 ? 1 : 4))
		{
			throw new Exception("ERR_FORMAT");
		}

		// Get the encrypted seed
		temp_bytes = chars.toBytes( p, 128);
		p += 128;

		// Extract specific bits from the bit vector and set the appropriate information into 
		// the TokenRecord
		p++;		// Skip spare bit
		if (chars.get(p++)) { tokenRecord.clearFlag1(); } else tokenRecord.setFlag1();  	// a set bit clears flag 1
		boolean passwordRequired = chars.get(p++);					// the password is part of the seed key
		boolean readDeviceId = chars.get(p++);							// the token is bound to the device IMEI
		if (chars.get(p++)) { tokenRecord.setFlag3(); } else tokenRecord.clearFlag3();
		
		if (chars.get(p++)) { tokenRecord.setFlag4(); } else tokenRecord.clearFlag4();
		if (chars.get(p++)) { tokenRecord.setFlag5(); } else tokenRecord.clearFlag5();
		
		// extract the digit # and convert to base 10
		int bValue = 1;
		if (chars.get(p++)) bValue += 4;
		if (chars.get(p++)) bValue += 2;
		if (chars.get(p++)) bValue += 1;
		tokenRecord.setDigits(bValue);
		
		if (chars.get(p++)) { tokenRecord.setFlag6(); } else tokenRecord.clearFlag6();
		if (chars.get(p++)) { tokenRecord.setFlag0(); } else tokenRecord.clearFlag0();
		
		if (chars.get(p++)) { tokenRecord.setFlag7(); } else tokenRecord.clearFlag7();
		if (chars.get(p++)) { tokenRecord.setFlag8(); } else tokenRecord.clearFlag8();
		
		bValue = 0;
		if (chars.get(p++)) bValue += 2;  // Add
		if (chars.get(p++)) bValue += 1;  // Add
		if ( bValue == 0)
			tokenRecord.setTimeStep(30);	// timestep = 30
		if ( bValue == 1)
			tokenRecord.setTimeStep(60);	// timestep = 60
			
		// 14-bit death date
		bValue = 0; int base = 8192;
		for (i = 13; i >= 0; i--){
			if (chars.get(p)) bValue += base; 
			p++;
			base = base/2;
		}
		
		if (this.formatType == 1) { p++; } else { p += 4; };
		tokenRecord.deathDate = bValue;
	
		// 15-bit check value of the decrypted seed
		byte[] checkSum = chars.toBytes(p, 15);
		p += 15;
		
		String deviceIdString = new String("");

		// Authenticate with the device IMEI when the token is bound to the device
		if (readDeviceId) {
			if (p + 15 > bitCount)
				{
				throw new Exception("ERR_FORMAT");
				}
			byte[] deviceIdCheck = chars.toBytes(p, 15);
			byte[] deviceBytes = new byte[32];
			deviceIdString = TokenParser.getDeviceImei(); 
			if (deviceIdString == null)
				{
				throw new Exception("ERR_DEV_ID");
				}	
			// zero-padded to 32 bytes
			for (i=0; i<32; i++) deviceBytes[i]=(byte)0;
			for (i=0; i<deviceIdString.length(); i++) deviceBytes[i] = (byte)deviceIdString.charAt(i);
			if (!TokenParser.macMatches(deviceBytes,deviceIdCheck))
				{
				throw new Exception("ERR_DEV_ID");
				}
		}

		// Build the seed decryption key from the password, the device IMEI and a fixed salt
	    int vLen = 0;
	    if (passwordRequired)
	        vLen = pswd.length();
	    if (readDeviceId)
	        vLen += deviceIdString.length();
	    vLen += 6;
	    byte[] vBytes = new byte[vLen];
	    int vOff = 0;

	    if (passwordRequired)
	    {
	        vOff = pswd.length();
	        System.arraycopy(pswd.getBytes(), 0, vBytes, 0, vOff);
	    }

	    if (readDeviceId)
	    {
	    	deviceIdString = deviceIdString.toUpperCase();
	        System.arraycopy(deviceIdString.getBytes(), 0, vBytes, vOff, deviceIdString.length());
	        vOff += deviceIdString.length();
	    }
	    // fixed salt bytes (placeholders)
	    vBytes[vOff++] = (byte) 0x00;
	    vBytes[vOff++] = (byte) 0x00;
	    vBytes[vOff++] = (byte) 0x00;
	    vBytes[vOff++] = (byte) 0x00;
	    vBytes[vOff++] = (byte) 0x00;
	    vBytes[vOff++] = (byte) 0x00;
	    CbcMac keyMac = new CbcMac();
	    byte[] seedKey = keyMac.computeMac(vBytes);
	    SecureCipher decryptor = new SecureCipher();
	    decryptor.init(seedKey,  0, false);
	    byte[] decryptedSeed = new byte[16];
	    decryptor.processInverse( temp_bytes, 0, decryptedSeed, 0);
	    
	    if (TokenParser.macMatches(decryptedSeed, checkSum))
	        {
	        	bytSeed = new byte[decryptedSeed.length];
	        	System.arraycopy(decryptedSeed, 0, bytSeed, 0, decryptedSeed.length);

	        }
	        else
	        {
	        	throw new Exception("ERR_DECRYPT");
	        }
		
		
		tokenRecord.setRootSeed(bytSeed);

		return tokenRecord;
    }
}
