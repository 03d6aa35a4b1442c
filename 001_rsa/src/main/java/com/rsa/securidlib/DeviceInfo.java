/*
 * Contract for supplying a device's identifier and descriptive data, where reading the identifier
 * may fail with an inaccessible-ID exception.
 */
package com.rsa.securidlib;

import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;

import java.util.HashMap;

public interface DeviceInfo {


    String getDeviceId() throws DeviceIDInaccessibleException;


    String getDeviceModel();


    String getFormFactor();


    String getVersion();


    /**
     * Returns a raw HashMap, so this contract fixes neither key nor value types.
     */
    HashMap getDeviceIdMap();


    HashMap getDeviceInfoMap();

}
