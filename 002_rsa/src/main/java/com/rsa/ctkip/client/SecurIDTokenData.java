/*
 * Mutable holder for one token's provisioning data: seeds, serial number, nickname, service and
 * device IDs, expiry, URLs, PIN flags and numeric settings. The constructor runs clear, so a fresh
 * object and a cleared one are the same: references null, flags false and every int field -1.
 * Getters and setters do no checks or copies.
 */
package com.rsa.ctkip.client;

public class SecurIDTokenData
{
    private boolean addPIN;
    private int algorithm;     
    private byte[] decryptedSeed;
    private String deviceID;
    private byte[] encryptedSeed;
    private String expirationDate; 
    private int format;
    private boolean hasPIN;
    private int mode;
    private String nickname; 
    private int periodInSeconds; 
    private int prnLength;
    private String serialNumber;
    private String serviceID;
    private String[] URLs;

    public SecurIDTokenData() {    	
    	this.clear();
    }

    /**
     * Int fields go to -1 rather than 0, so a caller can test for -1 to see that a period, length,
     * algorithm, mode or format has not been set since the last clear.
     */
    public void clear() {    	
    	 this.encryptedSeed = null;
         this.decryptedSeed = null;
         this.serialNumber = null;
         this.nickname = null;
         this.serviceID = null;
         this.expirationDate = null;
         this.URLs = null;
         this.addPIN = false;         
         this.hasPIN = false;
         this.periodInSeconds = -1;        
         this.prnLength = -1;
         this.algorithm = -1;
         this.mode = -1;
         this.deviceID = null;
         this.format = -1;     
    }
    
    public boolean isAddPIN() {
        return addPIN;
    }

    public void setAddPIN(boolean addPIN) {
        this.addPIN = addPIN;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public byte[] getDecryptedSeed() {
        return decryptedSeed;
    }

    /**
     * Both seed arrays are stored and returned by reference, so a caller that changes an array
     * passed in or handed out changes what this object holds.
     */
    public void setDecryptedSeed(byte[] decryptedSeed) {
        this.decryptedSeed = decryptedSeed;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public byte[] getEncryptedSeed() {
        return encryptedSeed;
    }

    public void setEncryptedSeed(byte[] encryptedSeed) {
        this.encryptedSeed = encryptedSeed;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public boolean isHasPIN() {
        return hasPIN;
    }

    public void setHasPIN(boolean hasPIN) {
        this.hasPIN = hasPIN;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getPeriodInSeconds() {
        return periodInSeconds;
    }

    public void setPeriodInSeconds(int periodInSeconds) {
        this.periodInSeconds = periodInSeconds;
    }

    public int getPrnLength() {
        return prnLength;
    }

    public void setPrnLength(int prnLength) {
        this.prnLength = prnLength;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getServiceID() {
        return serviceID;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    public String[] getURLs() {
        return URLs;
    }

    /**
     * The URL array is kept by reference as well; null means no URLs are recorded.
     */
    public void setURLs(String[] URLs) {
        this.URLs = URLs;
    }
}
