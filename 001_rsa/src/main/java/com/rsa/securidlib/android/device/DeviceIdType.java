package com.rsa.securidlib.android.device;

/**
 * Identifier types used in the device id maps.  Each value minus one is the map key under which
 * the identifier of that type is stored.
 * 
 */
public final class DeviceIdType {
	
	/**
	 * First identifier type; it has no entry in the device id maps.
	 */
	public static final int PHONE     = 1;

	/**
	 * Identifier determined by phone resources.
	 */
	public static final int TELEPHONY = 2;
	
	/**
	 * The wifi mac address of the device.
	 */
	public static final int WIFI_MAC = 3;
	
	/**
	 * The hardware serial number of the device.
	 */
	public static final int SERIAL	  = 4;
	
	/**
	 * Position in this array is not a map key; the maps use the value minus one, so TELEPHONY,
	 * WIFI_MAC and SERIAL map to keys 1, 2 and 3.
	 */
	private static final int[] VALUES = {
		PHONE, TELEPHONY, WIFI_MAC, SERIAL
	};
	
	/**
	 * Returns a copy, so callers cannot change the shared array.
	 */
	public static int[] getValues () {
		return VALUES.clone();
	}
}
