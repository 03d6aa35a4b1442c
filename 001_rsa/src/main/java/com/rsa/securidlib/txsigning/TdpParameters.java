package com.rsa.securidlib.txsigning;

/**
 * <p>
 * Parameter names for transaction data.
 * </p>
 * 
 */
public final class TdpParameters {

	/**
	 * TDP version.
	 */
	public static final String TDP_VERSION = "tdpVersion";
	/**
	 * Key time label.
	 */
	public static final String TDP_KEYTIME = "tdpKeytime";
	/**
	 * Token serial number label.
	 */
	public static final String TDP_SERIALNUMBER = "tdpSerialNumber";
	/**
	 * Transaction ID label.
	 */
	public static final String TDP_TRANSACTIONID = "tdpTransactionID";
	/**
	 * Transaction Data text.
	 */
	public static final String TDP_TRANSACTIONDATA = "tdpTransactionData";

	/**
	 * Prevent external instantiation.
	 */
	private TdpParameters() {
		// The class only groups string constants. The private constructor keeps it from being
		// instantiated.
		super();
	}

}
