package com.rsa.securidlib;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.rsa.securidlib.crypto2.BitVector;

/**
 * Object container for RSA SecurID Token information.
 */
public class TokenRecord {
	
	private int			tokenSerial;
	public boolean		enabled = false;
	private char[]      serialPrefix = new char[4];
	private int			lifetime;
	private BitVector	flags = new BitVector();
	public int          timeStep;			// Token intervals in seconds
	public int          digits;				// Token output in digits
	private int         counter;
	private byte[] rootSeed = new byte[16];	// Encrypted token seed
	private byte[] seedCheck = new byte[16];// Encrypted check block used to verify the PIN
	private StringBuffer name 	= new StringBuffer();	// Token name
	private StringBuffer 			deviceId = new StringBuffer();	// Internal DeviceId
	private int pinLength;				// Token PIN Length
	private StringBuffer serial	= new StringBuffer();	// Token serial number
	private StringBuffer alias		= new StringBuffer();	// Token alias
	
	public int deathDate;
	private SecureCipher encryptor = new SecureCipher();
	private SecureCipher decryptor = new SecureCipher();

	public TokenRecord() {
		name = new StringBuffer (15);
		deviceId = new StringBuffer(15);
		serial = new StringBuffer(12);
		alias = new StringBuffer(8);
		this.pinLength = 0;
		flags.set(5);
		deathDate = 0;
	}
	
	/**
	 * Read a token record from the stream, then close the stream.
	 */
	public TokenRecord(DataInputStream dis) {
		flags = new BitVector();

		try {
			this.tokenSerial = dis.readInt();
			this.enabled = dis.readBoolean();
			for (int i = 0; i < 4; i++) {
				this.serialPrefix[i] = dis.readChar();
			}
			this.lifetime = dis.readInt();
			flags.clearAll();
			for (int i = 0; i < 128; i++) {
				if (dis.readBoolean())
					this.flags.set(i);
			}
			this.timeStep = dis.readInt();
			this.digits 	 = dis.readInt();
			this.counter = dis.readInt();
			dis.readFully(this.rootSeed, 0, 16);
			dis.readFully(this.seedCheck, 0, 16);
			this.name = new StringBuffer(dis.readUTF());
			this.deviceId = new StringBuffer(dis.readUTF());
			this.pinLength = dis.readInt();
			this.serial = new StringBuffer(dis.readUTF());
			this.alias = new StringBuffer(dis.readUTF());
			this.deathDate = dis.readInt();
			dis.close();
		} catch (IOException e) {
			throw new RuntimeException("tokrec() ioe");
		}

	}

	/**
	 * Write this token record to the stream.
	 * 
	 * @param dbStream
	 */
	public final int writeTo(DataOutputStream dbStream) {
		try {
			dbStream.writeInt(this.tokenSerial);
			dbStream.writeBoolean(this.enabled);
			for (int i = 0; i < 4; i++) {
				dbStream.writeChar(this.serialPrefix[i]);
			}
			dbStream.writeInt(this.lifetime);
			for (int i = 0; i < 128; i++) {
				dbStream.writeBoolean(this.flags.get(i));
			}
			dbStream.writeInt(this.timeStep);
			dbStream.writeInt(this.digits);
			dbStream.writeInt(this.counter);
			dbStream.write(this.rootSeed, 0, this.rootSeed.length);
			dbStream.write(this.seedCheck, 0, this.seedCheck.length);
			dbStream.writeUTF(this.name.toString());
			
			dbStream.writeUTF(this.deviceId.toString());
			dbStream.writeInt(this.pinLength);
			dbStream.writeUTF(this.serial.toString());
			dbStream.writeUTF(this.alias.toString());
			dbStream.writeInt(this.deathDate);
		}
		
		catch (IOException e) {
			throw new RuntimeException("tr.ser ioe");
		}

		return 0;
	}


	private static void clearBuffer(StringBuffer b) {

		int i;
		if (b == null) {return;}
		
		int size = b.length()-1;
				
		for (i = size; i >= 0; i--) {b.setCharAt(i, (char)' ');	}
	}
	
	
	/**
	 * Reset token record & flags to original values
	 */
	public final void clear() {
		  
		 int i;
		 for (i = 0; i < 8; i++) { this.seedCheck[i] = 0;}
		 
		 for (i = 0; i < 16; i++) { this.rootSeed[i] = 0;}
		 this.pinLength = 0;
		 this.timeStep = 0;
		 this.digits = 0;
		 this.counter = 0;
		 this.flags.clearAll();
		 
		 clearBuffer(this.name);
		 clearBuffer(this.serial);
		 clearBuffer(this.deviceId);
		 clearBuffer(this.alias);
		 
		 this.enabled = false;
		 return;

	}
	
	// public methods
	public final int setName(String name) {
		this.name = new StringBuffer(name);
		return 0;
	}

	public final String getName() {
		return new String(this.name.toString());
	}


	/**
	 * @return 0 if the PIN is correct, 1 otherwise
	 */
	public final int verifyPin(String inputPin) {
		if ( this.checkPin(inputPin))
			return 0 ;
		return 1;
    }
	
	/**
	 * Verify the current PIN, then re-encrypt the token seed under a new PIN.
	 * @param pin   the current PIN
	 * @param newPin  the new PIN used to re-encrypt the seed
	 * @return 0 on success, 1 if the current PIN is wrong
	 */
	public final int setupKeys(String pin, String newPin) {

		byte[]  bytCipher;  
		if (this.verifyPin(pin) == 0) {
			bytCipher = this.decryptSeed(pin);
			this.setRootSeed(bytCipher);
			this.initializeSeed(newPin);
			return 0;
		}
		
		return 1;
	}

	public final int setDeviceId(String deviceId) {
		this.deviceId = new StringBuffer(deviceId);
		return 0;
	}
	
	public final int setAlias(String alias) {
		this.alias = new StringBuffer(alias);
		return 0;
	}
	
	public final int setSerial(String serial) {
		this.serial = new StringBuffer(serial);
		return 0;
	}

	public final String getSerial() {
		return new String(this.serial.toString());
	}
	
	public final int setPinLength(int length) {
		this.pinLength = length;
		return 0;
	}

	public final void setRootSeed(byte[] in) {
		int i;
		for ( i = 0; i < in.length; i++) {
			this.rootSeed[i] = in[i];
		}
	}

	/** Given the PIN value as the key, decrypt the token seed.
	 * @param pin
	 * @return
	 */
	public final byte[] deriveSeed(String pin)
	  {
	    return decryptSeed(pin);
	  }
	
	
	public final int setDigits(int digits) {
		this.digits = digits;
		return 0;
	}
	public final int setTimeStep(int secs) {
		this.timeStep = secs;
		return 0;
	}

	public final void setHidePinEntry() {
	    this.flags.set(2);
	}
	public final void clearHidePinEntry() {
		this.flags.clear(2);
	}
	public final void setFlag1() {this.flags.set(1);}
	public final void clearFlag1() {
		this.flags.clear(1);
	}
	public final boolean isFlag1Unset() {
		if (this.flags.get(1))
			return false;
		return true;
	}
	public final void setFlag0() {
		this.flags.set(0);
	}
	public final void clearFlag0() {this.flags.clear(0);}
	public final boolean isHidePinEntry() {
		if (this.flags.get(2))
			return true;
		return false;
	}
	
	private byte[] encryptBlock(byte[] seed) throws Exception
	{   
		byte[] outBlock = new byte[16];
	 	this.encryptor.process(seed, 0, outBlock, 0);
	    return outBlock;
	}
	private byte[] decryptBlock( byte[]seed) throws Exception
	{
		byte[] inBlock = new byte[16];
	    this.decryptor.processInverse(seed, 0, inBlock, 0);
	    return inBlock;
	}
	/** initializeSeed (String pin)
	 * First derive keys from the pin.
	 * Then encrypt a block filled with 0x06 to make a seedCheck.
	 * Then encrypt this.rootSeed and store it as rootSeed.
	 * Errors are ignored.
	 * 
	 * @param pin
	 */
	public final void initializeSeed(String pin) {

		try {

			// Compute encryption keys
			this.deriveKeys(pin);
			

			// Fill seedCheck with 0x06 and encrypt it with the derived key
			int i;
			for (i = 0; i < 16; i++) {
				this.seedCheck[i] = 6;
			}
			
	    	this.seedCheck = this.encryptBlock(this.seedCheck);
	    	this.rootSeed = this.encryptBlock( this.rootSeed);
			
		} catch (Exception ex) {

		}

	}


	
	/** checkPin (String pin)  
	 * Verify a user's pin by generating a cipher key from the User Pin and the device id.
	 * Then decrypt the seedCheck using that cipher key. 
	 * 
	 * If the pin is correct every byte of the decrypted seedCheck is 0x06.
	 * 
	 * @param pin
	 * @return
	 */
	public final boolean checkPin(String pin) {
		
		byte[] bytCipher;
			
			try {
				// Compute encryption keys determined by the pin entered.
				this.deriveKeys(pin);
				
				bytCipher = this.decryptBlock( this.seedCheck);

				// Check that every byte is 0x06
				int i;
				for (i = 0; i < 16; i++) {
					if (bytCipher[i] != 6)
						return false;
				}

				return true;

			} catch (Exception e) {
				return false;
			}
	}

	public final byte[] decryptSeed(String inPin) {
		// Generate a cipher key from user PIN and the device id,
		// then decrypt this.rootSeed and return it to the caller
		byte[] bytCipher;
		try	{
			this.deriveKeys(inPin);
			 bytCipher = this.decryptBlock( this.rootSeed);
		} catch (Exception ex){
			throw new RuntimeException("dec rootseed");
		}
			return bytCipher;
	}

	/** deriveKeys (String pin)
	 * Build a cipher key from the user pin and the device id and load it
	 * into the encryptor and decryptor.
	 * @param inPin
	 * @throws Exception
	 */
	private void deriveKeys(String inPin) throws Exception {
		
		if (inPin.length() == 0){
			inPin = new String(" ");
		}
		String rcString = new String("");

		rcString = rcString + inPin;
		
		String devId = DeviceFingerprint.get();
		
		rcString = rcString + devId;
		
		CbcMac mac = new CbcMac();
		byte[] Ktable = mac.computeMac(rcString.getBytes());
		   
		this.encryptor.init(Ktable, 0, true);
		this.decryptor.init(Ktable, 0, false);
	}

	
	public final void setFlag3() {
		this.flags.set(3);
	}

	public final void clearFlag3() {
		this.flags.clear(3);
	}

	public final void setFlag4() {
		this.flags.set(4);
	}

	public final void clearFlag4() {
		this.flags.clear(4);
	}


	public final void setFlag5() {
		this.flags.set(5);
	}

	public final void clearFlag5() {
		this.flags.clear(5);
	}

	public final void setFlag6() {
		this.flags.set(6);
	}

	public final void clearFlag6() {
		this.flags.clear(6);
	}


	public final void setFlag7() {
		this.flags.set(7);
	}

	public final void clearFlag7() {
		this.flags.clear(7);
	}

	public final void setFlag8() {
		this.flags.set(8);
	}

	public final void clearFlag8() {
		this.flags.clear(8);
	}

}
