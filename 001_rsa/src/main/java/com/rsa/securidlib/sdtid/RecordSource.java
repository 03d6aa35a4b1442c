package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.XmlParseException;

import java.util.Vector;

/**
 * The parsed XML of a token file, as SdtidFileReader reads it.
 */
public interface RecordSource {

	/** Parses the file. */
	void parse(byte[] data) throws InvalidParameterException, XmlParseException;

	/** The file's character encoding. */
	String toXmlString();

	/** The text of the first element with this name, or null. */
	String getElementText(String elementName);

	/** The Header entries of the text elements under the named elements. */
	Vector findEntries(String prefix, String[] elementNames, boolean all) throws InvalidParameterException;
}
