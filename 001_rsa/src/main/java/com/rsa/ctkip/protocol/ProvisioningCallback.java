package com.rsa.ctkip.protocol;

import com.rsa.securidlib.xml.XmlDocument;

/**
 * Receives decoded provisioning XML through parse, then answers node lookups by name.
 */
public abstract interface ProvisioningCallback 
	extends XmlDocument
{
}
