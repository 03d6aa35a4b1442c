package com.rsa.securidlib;

import com.rsa.tcgen.ISOTime;

/** token generator that checks its seed and base time have been set */
public final class SecurIdToken extends TokenGenerator {

    private boolean seedSet, baseTimeSet;

    /** PIN settings kept with the token; the caller adds the PIN to the code itself */
    public boolean pinEnabled;
    private String pinValue;
    private int startOffset, pinMode;

    /**
     * construct a new token with default values
     */
    public SecurIdToken() {
	super();
	this.setAlgorithm(0);
	this.timeDerivedSeeds = false;
	this.setMode(0);
	seedSet = false;
	baseTimeSet = false;
    }

    /**
     * retrieve the current token code, provided all the relevant parameters of
     * the token have been set up
     * 
     * @exception IllegalArgumentException
     *                        thrown if token parameters have not been set up
     *                        correctly
     */
    public final String getTokenCode(int date2use) {
	if (!seedSet)
	    throw new IllegalArgumentException("Token seed has not been set yet");
	if (!baseTimeSet)
	    throw new IllegalArgumentException(
		    "Token base time has not been set yet");

	return super.getTokenCode(date2use);
    }

    /**
     * allows the user to set up the token base time
     */
    public final void setClock(ISOTime bclock) {
	baseTimeSet = true;
	super.setClock(bclock);
    }

    public final void setDigits(int digits) {
	setDisplayDigits(digits);
    }

    public final void setTimeStep(int seconds) {
	setInterval(seconds);
    }

    public final void setPinValue(String value) {
	pinValue = value;
    }

    public final void setStartOffset(int offset) {
	startOffset = offset;
    }

    public final void setPinMode(int mode) {
	pinMode = mode;
    }

    /** set up the token seed as raw byte array */
    public final void setSeed(byte[] seed) {
	seedSet = true;
	super.setSeed(seed);
    }

}
