package com.rsa.securidlib.txsigning;

/**
 * <p>
 * Names of parameters associated with a Transaction Signature.
 * </p>
 * 
 */
public final class TxSignatureParameters {

	/**
	 * The string values are the parameter names themselves. Changing them changes the names used.
	 */
	public static final String TXS_SHORTSIGNATURE = "shortSignature";
	public static final String TXS_LONGSIGNATURE = "longSignature";

	/**
	 * Prevent external instantiation.
	 */
	private TxSignatureParameters() {
		super();
	}

}
