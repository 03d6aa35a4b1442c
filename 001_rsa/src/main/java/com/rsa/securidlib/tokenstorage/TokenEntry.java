/*
 * Pairs a token's secret source with its TokenMetadata, so a store can keep one object per token
 * and hand out the key and the metadata separately through TokenModel. Each shorter constructor
 * chains down to the sixteen-argument one and fills what it omits with fixed defaults. Only that
 * last constructor validates its arguments and builds the metadata. The transaction setters write
 * straight into TokenMetadata's package-private txCount and lastTxTime fields, so this class has
 * to stay in the same package as TokenMetadata.
 */
package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.models.ITokenMetadata;
import com.rsa.securidlib.models.TokenModel;
import com.rsa.securidlib.crypto2.ProtectedBytes;
import com.rsa.securidlib.crypto2.SecretSource;

/**
 * Class holds information necessary for the token store to handle one token entry:
 * the key provider (handle) and the token's metadata.
 */
public final class TokenEntry implements TokenModel 
{
	// Data - internal to the storage model
	public ProtectedBytes handle;
	
	
	// Data (user-defined properties + serial number)
	
	public TokenMetadata metadata;

	/**
	 * 
	 * @param handle
	 * @param nickname
	 * @param serialNumber
	 * @param expirationDate
	 * @param length
	 * @param interval
	 * @param mode
	 * @param type
	 * @param deviceBindingData
	 * @throws InvalidParameterException
	 */
	public TokenEntry(
			ProtectedBytes handle,
			String nickname,
			String serialNumber, 
			long expirationDate, 
			int length, 
			int interval, 
			int mode, 
			int type,
			String deviceBindingData
			) throws InvalidParameterException
			{
				// Defaults here are birthDate 0 and algorithm 1, with maxTxCount, txCount and
				// lastTxTime all 0. The next constructor in the chain then adds deviceCompliance 0
				// and disabled 0.
				this(handle, nickname, serialNumber, 0L, expirationDate, length, interval, mode, type, deviceBindingData, 1, 0, 0, 0L);
			}


    public TokenEntry(
            ProtectedBytes handle,
            String nickname,
            String serialNumber,
            long expirationDate,
            int length,
            int interval,
            int mode,
            int type,
            String deviceBindingData,
            int deviceCompliance
            ) throws InvalidParameterException
            {
                // Uses the same defaults as the constructor above, but keeps the caller's
                // deviceCompliance; disabled is still 0.
                this(handle, nickname, serialNumber, 0L, expirationDate, length, interval, mode, type, deviceBindingData, 1, 0, 0, 0L, deviceCompliance,0);
            }


	public TokenEntry(
			ProtectedBytes handle, 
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
			long lastTxTime
			) throws InvalidParameterException
			{
				// Passes zero for both deviceCompliance and disabled, so an entry built here
				// serializes those two fields as 0.
				this(handle, nickname, serialNumber, birthDate, expirationDate, length, interval, mode, type, deviceBindingData, algorithm, maxTxCount, txCount, lastTxTime, 0, 0);

			}

	public TokenEntry(
            ProtectedBytes handle,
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
            long lastTxTime,
            int deviceCompliance
            ) throws InvalidParameterException
            {
                // This overload has no txCount parameter, so the transaction count always starts
                // at 0 here.
                this(handle, nickname, serialNumber, birthDate, expirationDate, length, interval, mode, type, deviceBindingData, algorithm, maxTxCount, 0, lastTxTime, deviceCompliance,0);

            }

	public TokenEntry(
			ProtectedBytes handle,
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
			) throws InvalidParameterException
	{

		// All four reference arguments must be non-null. The numeric arguments are passed through
		// without range checks, so the limits in ITokenMetadataConstants are not applied by this
		// constructor.
		if (handle == null
				|| nickname == null
				|| serialNumber == null
				|| deviceBindingData == null
				)
		{
			throw new InvalidParameterException();
		}
		else
		{

			this.handle = handle;

			this.metadata = new TokenMetadata( 
					nickname, 
					serialNumber, 
					birthDate,
					expirationDate, 
					length, 
					interval, 
					mode, 
					type, 
					deviceBindingData, 
					algorithm, 
					maxTxCount, 
					txCount, 
					lastTxTime,
                    deviceCompliance,
                    disabled
			);
		}		
	}

	@Override
	public final void setLastTxTime(long lastTxTime)
	{
		// The metadata field is public and can be reassigned to null, so the check keeps the
		// setter from throwing. In that case the update is dropped without notice.
		if (metadata != null)
		{
			metadata.lastTxTime = lastTxTime;
		}
	}


	@Override
	public final void setTxCount(int txCount)
	{
		// Same guard as setLastTxTime: with no metadata the count is not stored anywhere.
		if (metadata != null)
		{
			metadata.txCount = txCount;
		}
	}

	/*
	 * TokenModel
	 */

	@Override
	public final SecretSource getKeyProvider() 
	{
		// ProtectedBytes is returned as the SecretSource itself, so callers work on the same
		// instance this entry holds.
		return handle;
	}

	@Override
	public final ITokenMetadata getMetadata() 
	{
		return metadata;
	}

}
