/*
 * Builds the Extensions XML once, at construction, carrying the device's binding ID and model;
 * TokenImporter hands it to the SOAP client as requestXml, and toString returns it.
 */
package com.rsa.ctkip.protocol;

import com.rsa.securidlib.DeviceInfo;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;

final class DeviceExtensions {
	private DeviceInfo deviceInfo;
    private String extensionsXml;
    final TokenImporter owner;

    public DeviceExtensions(TokenImporter owner, DeviceInfo deviceInfo) {
        this.owner = owner;
        this.extensionsXml = "";
        this.deviceInfo = deviceInfo;
        // With no DeviceInfo the block stays an empty string. An inaccessible device ID is sent as
        // an empty DeviceBindingId rather than failing the import.
        if (this.deviceInfo != null) {
            String deviceId, deviceModel;
            try {
                deviceId = this.deviceInfo.getDeviceId();
            } catch (DeviceIDInaccessibleException e) {
                deviceId = "";
            }
            deviceModel = this.deviceInfo.getDeviceModel();
            extensionsXml = "<Extensions>" +
                "<Extension>" +
                "<DeviceBindingId>" + deviceId + "</DeviceBindingId>" +
                "</Extension>" +
                "<Extension>" +
                "<DeviceClassId>" + deviceModel + "</DeviceClassId>" +
                "</Extension>" +
                "</Extensions>";
        }
    }

    @Override
    public final String toString() {
        return extensionsXml;
    }
}
