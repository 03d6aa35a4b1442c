package com.rsa.securidlib.android.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.rsa.securidlib.DeviceInfo;
import com.rsa.securidlib.android.database.KeyType;
import com.rsa.securidlib.android.database.SettingsStore;
import com.rsa.securidlib.crypto.provider.CryptoProvider;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.HashMap;

/**
 * Provides different methods to access the unique device and phone identifiers.
 * 
 */
public final class DeviceIdProvider implements DeviceInfo {

	/**
	 * These caches are static, so every provider instance shares the values read first in the
	 * process.
	 */
	private static String cachedDeviceId = null;  //The one deviceID associated with the application's lifecycle
	private static String cachedPhoneId = null;   //Phone ID read from the telephony service
	private static String cachedMacAddress = null; //Wifi MAC address read from the wifi service
	private static String cachedSerial = null; //Hardware serial number of the device
	
    public Context context = null;
    private SettingsStore settings = null;
        
    public DeviceIdProvider(Context c) {
    	this.context = c;
    	settings = SettingsStore.getInstance(context);
    }
    
    /** 
     * Gets the application's most recently issued deviceID if there is one 
     * otherwise it creates one and stores it */
	@Override
	public final String getDeviceId() throws DeviceIDInaccessibleException {
		
		//Only creates a new device ID if there isnt already one cached in memory or storage
		String id = cachedDeviceId;
		// Once an id is cached in memory, storage is not read again for the rest of the process.
		if (id == null) {
			
			//If we dont have a cached value, then check if we can retrieve one from the settings
			String deviceIdSetting = settings.getPreferences().getString("AppSetting_DevIDValue", "");
			// A missing setting and an empty one both count as no stored id, so an empty string is
			// never returned as the id.
			if( deviceIdSetting == null || deviceIdSetting.equals("") ) {
				//create a new deviceID if there isn't one already
				
				byte[] bytes = new byte[12];
				
				try {
					CryptoProvider provider = CryptoProvider.getInstance();
					provider.wipe(bytes);
									
					// Each byte becomes two hex digits, so the 12 bytes give a 24 character id.
					StringBuffer buf = new StringBuffer(2 * bytes.length);
					for (int i = 0; i < bytes.length; i++) {
						// Pad check for values less than 16.
						int x = bytes[i] & 0xFF;
						// Without the pad, byte 0x0A would add only "a" and the id would be
						// shorter than 24 characters. With it the byte gives "0A" after
						// upper-casing.
						if (x < 0x10) {
							buf.append('0');
						}
						buf.append(Integer.toHexString(x));
					}
					// Upper case keeps the stored form stable; a later read compares it exactly as
					// stored.
					id = buf.toString().toUpperCase();
										
					//persist the deviceID here
					cachedDeviceId = id;
					String value = cachedDeviceId;
					if (value == null) {
						value = "";
					}
					SharedPreferences.Editor editor = settings.getPreferences().edit();
					editor.putString("AppSetting_DevIDValue", value);
					editor.commit();
					
				} catch (InvalidParameterException e) {
					throw new DeviceIDInaccessibleException();
				} catch (EncryptFailException e) {
					throw new DeviceIDInaccessibleException();
				}
			}
			else {
				//From now on for the lifetime of this session return this cached value
				id = deviceIdSetting;
				cachedDeviceId = id;
			}
		}
		
		
		return cachedDeviceId;
		
	}
	
	/**
	 * Reads the identifiers live from the system services. Any entry may be null when the
	 * identifier cannot be read.
	 */
	@Override
	public final HashMap getDeviceIdMap() {

		HashMap map = new HashMap();

		String deviceId;
		
		//Add the PhoneId, from the system resources
		deviceId = readPhoneId();
		map.put(new Integer(DeviceIdType.TELEPHONY - 1), deviceId);

		//Add the Wifi Mac Address to the persistence layer and the returned value. 
		deviceId = getWiFiMacId();
		map.put(new Integer(DeviceIdType.WIFI_MAC - 1), deviceId);

		//Add the Serial id / Device Serial, if available
		deviceId = getSerialId();
		map.put(new Integer(DeviceIdType.SERIAL - 1), deviceId);

		return map;
	}
	
	/**
	 * Reads only what earlier live reads saved in the settings, not the system services, so
	 * entries stay null until those reads have happened.
	 */
	@Override
	public final HashMap getDeviceInfoMap() {
		
		HashMap map = new HashMap();
		String device;
		
		//Add the Phone Id, from the persistence layer
		device = settings.getCachedValue(KeyType.IMEI);
		map.put(new Integer(DeviceIdType.TELEPHONY - 1), device);
		
		//Then add the Wifi Mac Address from the persistence layer. 
		device = settings.getCachedValue(KeyType.MAC);
		map.put(new Integer(DeviceIdType.WIFI_MAC - 1), device);
		
		//Then add the serial id from the persistence layer.
		device = settings.getCachedValue(KeyType.HWSN);
		map.put(new Integer(DeviceIdType.SERIAL - 1), device);
		
		
		return map;

	}

    /**
     * 
     * @return the device type identifier
     */
	@Override
	public final String getDeviceModel() {
        return "a01c4380-fc01-4df0-b113-7fb98ec74694";
    }

    /**
     * 
     * @return the platform name
     */
	@Override
	public final String getFormFactor() {
        return "Android";
    }
	
    /**
     * 
     * @return the version string
     */
	@Override
	public final String getVersion() {
		return "1.2";
	}
	
	/**
	 * Returns null when there is no context, no telephony service, or the read throws. A null
	 * result is not cached, so the next call tries again.
	 */
	private String readPhoneId() {
	
        // Try to obtain a Hardware Id - an IMEI number
        if (cachedPhoneId == null && context != null)
        {
	        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	        if (telephonyManager != null) {
	
	        	try {
	                // A missing permission surfaces as a SecurityException, which is a
	                // RuntimeException and is swallowed below.
	                cachedPhoneId = telephonyManager.getDeviceId();
	                //if we have a value, then we know the user has enabled phone access 
	                //permissions, and we can save to our settings
	                if (cachedPhoneId != null) {
	                	String deviceId = settings.getCachedValue(KeyType.IMEI);
	                	// Only the first phone id seen is saved. A different later value is cached
	                	// in memory but never overwrites the stored one.
	                	if( deviceId == null || deviceId.equals("") )
	                		settings.setCachedValue(KeyType.IMEI, cachedPhoneId);
	                }
	                
	            }
	            catch (RuntimeException ex) {
	                // Don't do anything.
	            }
	        }
        } 
       
        return cachedPhoneId;
    }

	/**
	 * Like the phone id, the first MAC seen is saved and later values do not replace it.
	 */
	private String getWiFiMacId() {
		
		if( cachedMacAddress == null && context != null ) {
			//Retrieve the hardware address (MAC) from the Wireless Manager.
			String hardwareAddress = null; 
			
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {		
				WifiInfo info = wifiManager.getConnectionInfo();
				hardwareAddress = info.getMacAddress();
				
				//We have an address to save in the settings
				if( hardwareAddress != null ) {
					
					cachedMacAddress = hardwareAddress;
					
					//if we have a value, then we know the user has enabled wifi access 
					//permissions, and we can save to our settings
					String deviceId = settings.getCachedValue(KeyType.MAC);
					if( deviceId == null || deviceId.equals("") )
						settings.setCachedValue(KeyType.MAC, cachedMacAddress);
					
				}
			}
		}
			
		// A MAC is reported only if it matches the saved one, or if either value is empty. For
		// example, cached "aa" and saved "bb" give null.
		String macAddress = cachedMacAddress;
		String settingsWifiMacId = settings.getCachedValue(KeyType.MAC);
		if( macAddress != null &&  settingsWifiMacId != null)
			 if( !(macAddress.equals("") || settingsWifiMacId.equals("") || macAddress.equals(settingsWifiMacId)))
				  macAddress = null; //the address differs from the saved one, so none is reported
		
		return macAddress;
	}
	
	/**
	 * Unlike the phone id and MAC, the serial is saved only when no value is stored at all, so a
	 * stored empty string is kept.
	 */
	private String getSerialId() {

		if( cachedSerial == null && context != null ) {
			// get the device Serial number
			String hardwareSerial = null;
			
			hardwareSerial = Build.SERIAL;
			
			//We have a serial number to save in the settings
			if( hardwareSerial != null ) {
				
				cachedSerial = hardwareSerial;
				
				//Save the serial number unless one is already stored
				String hardwareSerialId = settings.getCachedValue(KeyType.HWSN);
				if( hardwareSerialId == null ) {
					settings.setCachedValue(KeyType.HWSN, cachedSerial);
				}
			}
		}
			
		return cachedSerial;
	}

}
