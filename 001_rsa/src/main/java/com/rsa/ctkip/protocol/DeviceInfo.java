/*
 * Keeps a fixed Version, Manufacturer and FormFactor XML fragment, built once in the constructor
 * from the library device when one is given and left with empty Version and FormFactor when it is
 * null; toString returns it.
 */
package com.rsa.ctkip.protocol;

final class DeviceInfo
{
	private com.rsa.securidlib.DeviceInfo device;
	private String deviceXml;
	final TokenImporter context;

	public DeviceInfo(TokenImporter context, com.rsa.securidlib.DeviceInfo device)
	{
		this.context = context;
		deviceXml = "<Version></Version><Manufacturer>Example Corp</Manufacturer><FormFactor></FormFactor>";
		this.device = device;

		if (device != null)
		  deviceXml = "<Version>" + 
		    device.getVersion() + 
		    "</Version><Manufacturer>Example Corp" + 
		    "</Manufacturer><FormFactor>" + 
		    device.getFormFactor() + "</FormFactor>";
	}

	@Override
	public final String toString()
	{
		return deviceXml;
	}
}
