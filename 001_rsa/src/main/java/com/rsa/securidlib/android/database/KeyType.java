package com.rsa.securidlib.android.database;

/**
 * Key type numbers start at 1, and 0 means none. DeviceKeyStore uses the value minus one as Vector
 * and cursor column index.
 */
final public class KeyType {

    /** First number of unique device identifier */
    final static public int IMEI = 1;

    /** Second number of unique device identifier */
    final static public int ALT_IMEI = 2;

    /** Default MAC Address of device */
    final static public int MAC = 3;

    /** Hardware serial number of the device */
    final static public int HWSN = 4;
    
    // all key types
    private final static int [] KEY_TYPES = { IMEI, ALT_IMEI, MAC, HWSN };
}
