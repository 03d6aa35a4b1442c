/*
 * Holds one token's properties and converts them to and from a DataOutputStream byte layout for
 * storage. There are three layouts. The legacy layout starts with the nickname and ends after the
 * device binding data. The "__2.00_201302__" layout adds birth date, algorithm and transaction
 * fields, and the "__3.00_201302__" layout also adds device compliance and the disabled flag.
 * serialize writes the newest layout, serializeV3 and serializeV2 write the two older ones, and
 * the byte-array constructor reads any of them by checking the first UTF string; fields a layout
 * lacks stay 0.
 */
package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.DeserializationException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SerializationException;
import com.rsa.securidlib.models.ITokenMetadata;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A token's record facing the outside world - contains all meaningful data,
 * serializable to bytes and restorable from them
 */
public class TokenMetadata implements ITokenMetadata, ITokenMetadataConstants
{
	// serialized fields

    private String nickname;
    private String serialNumber;
    private int length;
    private int interval;
    private int mode;
    private int type;
    private long expirationDate;
    private String deviceBindingData;
    private long birthDate;
    private int algorithm;
    private int maxTxCount;
    /**
     * Package-private, unlike the other fields, so TokenEntry's setters can update the transaction
     * count and the last transaction time in place.
     */
    int txCount;
    long lastTxTime;
    private int deviceCompliance;
    private int disabled;


    
	/**
	 * Construct a token record from individual properties
	 * 
	 * @param nickname
	 * @param serialNumber
	 * @param birthDate
	 * @param expirationDate
	 * @param length
	 * @param interval
	 * @param mode
	 * @param type
	 * @param deviceBindingData
	 * @param algorithm
	 * @param maxTxCount
	 * @param txCount
	 * @param lastTxTime
	 * @param deviceCompliance
	 * @param disabled
	 */
	TokenMetadata(
			String nickname, 
			String serialNumber, 
			long birthDate,
			long expirationDate, 
			int length,
			int interval, 
			int mode, 
			int type,
			String deviceBindingData,
			int algorithm, 
			int maxTxCount, 
			int txCount, 
			long lastTxTime,
			int deviceCompliance,
			int disabled
			)
	{
		
		this.nickname = nickname;
		this.serialNumber = serialNumber;
		this.length = length;
		this.interval = interval;
		this.mode = mode;
		this.expirationDate = expirationDate;
		this.type = type;
		this.deviceBindingData = deviceBindingData;
		this.birthDate = birthDate;
		this.algorithm = algorithm;
		this.txCount = txCount;
		this.maxTxCount = maxTxCount;
		this.lastTxTime = lastTxTime;
        this.deviceCompliance = deviceCompliance;
        this.disabled = disabled;
	}
	

	/**
	 * Construct a token record from serialized binary data that was 
	 * encoded in previous calls to serialize()
	 * 
	 * After construction, all deserialized fields are accessible through getters 
	 * 
	 * @param serializedInput
	 * @throws DeserializationException 
	 * @throws InvalidParameterException 
	 */
	public TokenMetadata(byte[] serializedInput) throws DeserializationException, InvalidParameterException
	{
		// A null or zero-length array is rejected as a bad parameter rather than as a decode
		// failure. Input that is non-empty but truncated fails later as an IOException.
		if (serializedInput == null || serializedInput.length <= 0)
		{
			throw new InvalidParameterException();
		}
		
		// The stream reads from memory, so any IOException comes from the data itself and is
		// reported as DeserializationException. Examples are an EOFException when the array ends
		// early, or malformed modified UTF-8.
		DataInputStream dos = new DataInputStream(new ByteArrayInputStream(serializedInput));
		
		try
		{
		    // The first string decides the layout: a version marker for a versioned record,
		    // otherwise the nickname of a legacy record.
		    String firstString = dos.readUTF();

		    // versioned records start with a "__" marker, older ones start with the nickname
		    if (firstString.startsWith("__"))
            {
		        if (firstString.equals("__3.00_201302__"))
		        {
		            // Version 3 is the version 2 layout followed by two ints, matching the order
		            // serialize() writes them.
		            readRecordV2(dos);
	                deviceCompliance = dos.readInt();
	                disabled = dos.readInt();
		        }
		        else if (firstString.equals("__2.00_201302__"))
                {
                    // A version 2 record leaves deviceCompliance and disabled at 0.
                    readRecordV2(dos);
                }
		        else
		        {
	                // Any other marker beginning with "__" is rejected rather than read as a
	                // nickname.
	                throw new DeserializationException();
		        }
            }
            else
            {
                // Legacy records carry only the core fields, so birthDate, algorithm, maxTxCount,
                // txCount and lastTxTime remain 0.
                nickname = firstString;
                readCoreFields(dos);
            }
		}
		catch (IOException e)
		{
			throw new DeserializationException();
		}
		
	}


	/**
	 * @return the nickname
	 */
	@Override
	public String getNickname() 
	{
		return nickname;
	}

	/**
	 * @return the serialNumber
	 */
	@Override
	public String getSerialNumber() 
	{
		return serialNumber;
	}

	/**
	 * @return the length
	 */
	@Override
	public int getLength() 
	{
		return length;
	}

	/**
	 * @return the interval
	 */
	@Override
	public int getInterval() 
	{
		return interval;
	}

	/**
	 * @return the mode
	 */
	@Override
	public int getMode() 
	{
		return mode;
	}

	/**
	 * @return the expirationDate
	 */
	@Override
	public long getExpirationDate() 
	{
		return expirationDate;
	}

	/**
	 * @return the birthDate
	 */
	@Override
	public long getBirthDate() 
	{
		return birthDate;
	}

	/**
	 * @return the type
	 */
	@Override
	public int getType() 
	{
		return type;
	}

	/**
	 * @return the deviceBindingData
	 */
	@Override
	public String getDeviceBindingData() 
	{
		return deviceBindingData;
	}

	public void setNickname(String nickname) 
	{
		this.nickname = nickname;
	}
	
	// convenience functions
	
	@Override
	public boolean isTokenAlive(long currentLocalTime)
	{
		// A token is alive when it is not expired and the time is at or after the birth date. With
		// birthDate 100 and expirationDate 200: 99 gives false, 100 and 200 give true, and 201
		// gives false. A legacy record has birthDate 0, so for non-negative times only the expiry
		// check matters.
		return (false == isTokenExpired(currentLocalTime)) && ((currentLocalTime) >= (getBirthDate()));
	}

	@Override
	public boolean isTokenExpired(long currentLocalTime)
	{
		boolean bResult = false;
		// The comparison is strict, so a token is still unexpired at exactly its expiration time.
		// With expirationDate 1000, time 1000 gives false and 1001 gives true.
		if (currentLocalTime > getExpirationDate())
		{
			bResult = true;
		}
		return bResult;
	}

	/**
	 * @return the algorithm
	 */
	@Override
	public int getAlgorithm()
	{
		return algorithm;
	}

	/**
	 * @return the maxTxCount
	 */
	@Override
	public int getMaxTxCount()
	{
		return maxTxCount;
	}


	/**
	 * @return the txCount
	 */
	@Override
	public int getTxCount()
	{
		return txCount;
	}


	/**
	 * @return the lastTxTime
	 */
	@Override
	public long getLastTxTime()
	{
		return lastTxTime;
	}

	
	/**
	 * The stored int is widened to long on return.
	 */
	public long getDeviceCompliance() {
	    return deviceCompliance;
	}

    public long getDisabled() {
        return disabled;
    }

    public void setDisabled(int disabled) {
        this.disabled = disabled;
    }
	
	/**
	 * Serialize all relevant data inside this record to be stored later 
	 * into datastorage. To be re-loaded with constructor serializedInput
	 * 
	 * @throws SerializationException
	 */
	public byte[] serialize() throws SerializationException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try 
		{
			// The format has no field tags, so these writes must stay in the order readRecordV2
			// reads, followed by the two trailing readInt calls.
			dos.writeUTF("__3.00_201302__");
			// A null string is written as "" because writeUTF cannot take null, so reading it back
			// gives "" rather than null. A string whose encoded form exceeds 65535 bytes makes
			// writeUTF throw an IOException, which becomes SerializationException.
			dos.writeUTF(nickname == null ? "" : nickname );
			dos.writeUTF(serialNumber == null ? "" : serialNumber );
			dos.writeInt(length);
			dos.writeInt(interval);
			dos.writeInt(mode);
			dos.writeInt(type);
			dos.writeLong(expirationDate);
			dos.writeUTF(deviceBindingData == null ? "" : deviceBindingData);
			dos.writeLong(birthDate);
			dos.writeInt(algorithm);
			dos.writeInt(maxTxCount);
			dos.writeInt(txCount);
			dos.writeLong(lastTxTime);
			dos.writeInt(deviceCompliance);
            dos.writeInt(disabled);
			dos.flush();
			return baos.toByteArray();
		} 
		catch (IOException e) 
		{
			throw new SerializationException();
		}
	}


    /**
     * Writes the "__2.00_201302__" layout, which has the same fields as serialize() minus
     * deviceCompliance and disabled. The reader then leaves those two fields at 0.
     */
    public byte[] serializeV3() throws SerializationException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            dos.writeUTF("__2.00_201302__");
            dos.writeUTF(nickname == null ? "" : nickname );
            dos.writeUTF(serialNumber == null ? "" : serialNumber );
            dos.writeInt(length);
            dos.writeInt(interval);
            dos.writeInt(mode);
            dos.writeInt(type);
            dos.writeLong(expirationDate);
            dos.writeUTF(deviceBindingData == null ? "" : deviceBindingData);
            dos.writeLong(birthDate);
            dos.writeInt(algorithm);
            dos.writeInt(maxTxCount);
            dos.writeInt(txCount);
            dos.writeLong(lastTxTime);
            dos.flush();
            return baos.toByteArray();
        }
        catch (IOException e)
        {
            throw new SerializationException();
        }
    }

    /**
     * Writes the unmarked legacy layout with only the core fields, and the constructor reads its
     * first string as the nickname. Birth date, algorithm and the transaction fields are not kept.
     */
    public byte[] serializeV2() throws SerializationException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try
        {
            dos.writeUTF(nickname == null ? "" : nickname );
            dos.writeUTF(serialNumber == null ? "" : serialNumber );
            dos.writeInt(length);
            dos.writeInt(interval);
            dos.writeInt(mode);
            dos.writeInt(type);
            dos.writeLong(expirationDate);
            dos.writeUTF(deviceBindingData == null ? "" : deviceBindingData);
            dos.flush();
            return baos.toByteArray();
        }
        catch (IOException e)
        {
            throw new SerializationException();
        }
    }

    /**
     * Reads the nickname, then the core fields, then the five version 2 fields, in the exact order
     * serialize() and serializeV3() write them.
     */
    private void readRecordV2(DataInputStream dos) throws DeserializationException, IOException
    {
        nickname = dos.readUTF();
        readCoreFields(dos);
        birthDate = dos.readLong();
        algorithm = dos.readInt();
        maxTxCount = dos.readInt();
        txCount = dos.readInt();
        lastTxTime = dos.readLong();
    }

    /**
     * Shared by all three layouts. It reads serial number through device binding data, in the
     * order every serialize method writes them right after the nickname.
     */
    private void readCoreFields(DataInputStream dos) throws DeserializationException, IOException {
        serialNumber = dos.readUTF();
        length = dos.readInt();
        interval = dos.readInt();
        mode = dos.readInt();
        type    = dos.readInt();
        expirationDate = dos.readLong();
        deviceBindingData = dos.readUTF();
    }
}
