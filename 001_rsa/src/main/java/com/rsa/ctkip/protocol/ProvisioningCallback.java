package com.rsa.ctkip.protocol;

import com.rsa.securidlib.xml.XmlNodeReader;

/**
 * Receives decoded provisioning XML through parse2, then answers node lookups by name.
 */
public abstract interface ProvisioningCallback 
	extends XmlNodeReader
{
}
