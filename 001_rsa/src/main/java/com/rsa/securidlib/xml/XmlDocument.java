package com.rsa.securidlib.xml;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.XmlParseException;

/**
 * <p>
 * Defines the services of a lightweight XML document.
 * </p>
 * 
 */
public interface XmlDocument {

	/** The parser. */
	public void parse(byte[] data) throws InvalidParameterException,
			XmlParseException;

	/** Convert the doc back to XML. */
	public String toXmlString();

	/** Get an attribute value. */
	public String getAttribute(String attrName);

	/** Get the text in the node. */
	public String getElementText(String elementName);

	/** Get the node's text. */
	public String getNodeValue(String nodeName);
}
