package com.rsa.securidlib.txsigning;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.keygen.keysource.DateKeyProvider;

import java.util.Date;

/**
 * <p>
 * Specifies the transaction signature services.
 * </p>
 * 
 */
public interface TxSigner {

	/** Initialize. */
	public void initialize() throws InvalidParameterException;

	/** Reset. */
	public void reset();

	/** Set Source. */
	public void setSource(DateKeyProvider dateKeyProvider);

	/** Get Version. */
	public String getVersion();

	/**
	 * Get Key Time, as a string, unlike getTimestamp, which returns a Date.
	 */
	public String getKeyTime();

	/** Get Timestamp. */
	public Date getTimestamp() throws Exception;

	/** Get Serial Number. */
	public String getSerialNumber();

	/** Get Transaction ID. */
	public String getTransactionId();

	/** Get Transaction Data. */
	public String getTransactionData();

	/** Get Initialization Vector. */
	public String getInitializationVector();

	/**
	 * Declared to throw any Exception, as getTimestamp is, so callers must handle checked
	 * failures.
	 */
	public byte[] getSignatureBytes() throws Exception;

}
