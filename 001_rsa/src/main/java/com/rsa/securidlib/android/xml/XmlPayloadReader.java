/*
 * Builds a DOM tree from a byte payload, then answers lookups on it by tag name. parse must run
 * first: it takes the character encoding from an encoding= declaration near the start of the
 * bytes, otherwise keeping the current one, and stores the parsed document. getElementText,
 * getAttribute and getNodeValue each read the first element with the given tag, while findEntries
 * walks matching elements recursively and turns each text-only leaf into a Header named by its
 * dotted ancestor path. The chosen encoding is shared state: it is also used when collecting leaf
 * values and is what toXmlString returns.
 */
package com.rsa.securidlib.android.xml;

import com.rsa.ctkip.protocol.ProvisioningCallback;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.XmlParseException;
import com.rsa.securidlib.sdtid.Header;
import com.rsa.securidlib.sdtid.RecordSource;
import com.rsa.securidlib.xml.XmlDocument;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class XmlPayloadReader implements ProvisioningCallback, RecordSource, XmlDocument {

	protected Document document;

	/**
	 * Encoding used to read the payload; UTF-8 unless the constructor or a declaration found by
	 * parse replaces it.
	 */
	protected String encoding;

	public XmlPayloadReader() {
		this.document = null;
		this.encoding = "UTF-8";
	}

	/**
	 * An empty name keeps UTF-8.
	 */
	public XmlPayloadReader(String encoding) {
		this.document = null;
		this.encoding = "UTF-8";
		if (!encoding.equals(""))
			this.encoding = encoding;
	}

	@Override
	public final void parse(byte[] aPayload) throws InvalidParameterException,
			XmlParseException {

		if (aPayload == null || aPayload.length == 0) {
			throw new InvalidParameterException();
		}

		// Examine the start of the buffer for its declared character encoding.
		byte aHeader[] = aPayload;
		if (aHeader != null) {

			// Only the first 128 bytes are searched, decoded with the platform default charset.
			// For encoding="ISO-8859-1", the character right after encoding= is the quote, and the
			// name runs up to the next matching quote.
			String firstLine = new String(aHeader, 0, Math.min(aHeader.length, 128));
			int encodingIndex = firstLine.indexOf("encoding=");
			if (encodingIndex >= 0) {
				// the quote character that wraps the encoding name
				String encodingWrapper = firstLine.substring(encodingIndex + 9,
						encodingIndex + 9 + 1);
				String encodingName = firstLine.substring(encodingIndex + 9 + 1);
				int endEncodingIndex = encodingName.indexOf(encodingWrapper);
				encodingName = encodingName.substring(0, endEncodingIndex);
				this.encoding = encodingName;
			}
		}

		ByteArrayInputStream payloadStream = new ByteArrayInputStream(aPayload);
		try {
			InputSource inputSource = new InputSource(payloadStream);
			// Passes the detected or default name to the parser as the encoding of the byte
			// stream.
			inputSource.setEncoding(this.encoding);

			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			try {
				// External entities are turned off where the parser supports these features; if it
				// does not, parsing continues with its defaults.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// features not supported by this parser
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			// document changes only when parsing succeeds; any failure becomes XmlParseException
			// and the earlier document stays.
			document = builder.parse(inputSource);
		} catch (Exception e) {

			throw new XmlParseException();
		}
	}

	@Override
	public final String toXmlString() {
		// Returns the encoding name in use, not document text.
		return encoding;
	}

	@Override
	public final String getElementText(String aTag) {

		if (document != null) {
			NodeList elementlist = document.getElementsByTagName(aTag);
			if (elementlist.getLength() > 0) {
				Node node = elementlist.item(0);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					NodeList textList = node.getChildNodes();
					int numberOfChildren = textList.getLength();
					node = textList.item(0);
					// Text is returned, trimmed, only for an element whose sole child is a text
					// node: <a> x </a> gives x, while <a>x<b/></a> or an empty <a/> gives null.
					if (numberOfChildren == 1
							&& node.getNodeType() == Node.TEXT_NODE) {
						return node.getNodeValue().trim();
					}
				}
			}
		}
		return null;
	}

	@Override
	public final String getAttribute(String aTag) {
		String attribute = null;
		Element element = findElement(aTag);
		if (element != null) {
			NamedNodeMap map = element.getAttributes();
			if (null != map) {
				if (0 < map.getLength()) {
					// Takes the attribute at index 0 of the map, whatever its name; aTag selects
					// the element, not the attribute.
					Node mapItem = map.item(0);
					if (null != mapItem) {
						attribute = mapItem.getNodeValue();
					}
				}
			}
		}
		return attribute;
	}

	@Override
	public final String getNodeValue(String aTag) {
		String value = null;
		Element element = findElement(aTag);
		if (element != null) {
			NodeList childNodes = element.getChildNodes();
			if (0 < childNodes.getLength()) {
				StringBuffer buffer = new StringBuffer();
				// Joins only the direct text children, untrimmed: <a>x<b>y</b>z</a> gives xz;
				// children without text give an empty string, and no children give null.
				for (int i = 0; i < childNodes.getLength(); i++) {
					Node child = childNodes.item(i);
					if (Node.TEXT_NODE == child.getNodeType()) {
						buffer.append(child.getNodeValue());
					}
				}
				value = buffer.toString();
			}
		}
		return value;
	}

	@Override
	public final Vector findEntries(String aPrefix, String aList[],
			boolean aFlag) throws InvalidParameterException {

		// A null list is rejected; null names inside it are skipped.
		if (aList == null) {
			throw new InvalidParameterException();
		}
		int numberOfListElements = aList.length;
		Vector headers = new Vector();
		for (int listIndex = 0; listIndex < numberOfListElements; listIndex++) {
			String tagName = aList[listIndex];
			if (tagName != null) {
				NodeList nodelist = document.getElementsByTagName(tagName);
				int nodeListLength = nodelist.getLength();
				if (nodelist.getLength() > 0) {
					// Without aFlag only the first match per tag is walked and MAC elements are
					// skipped in collectElements; with it every match is walked and MAC is kept.
					if (!aFlag) {
						Node node = nodelist.item(0);
						collectElements(aPrefix, node, aFlag, headers);
					} else {
						for (int nodeIndex = 0; nodeIndex < nodeListLength; nodeIndex++) {
							Node node = nodelist.item(nodeIndex);
							collectElements(aPrefix, node, aFlag, headers);
						}
					}
				}
			}
		}
		return headers;
	}

	private Element findElement(String aTagName) {
		Element element = null;
		if (document != null) {
			NodeList list = document.getElementsByTagName(aTagName);
			if (list != null) {
				if (0 < list.getLength()) {
					element = (Element) list.item(0);
				}
			}
		}
		return element;
	}

	private void collectElements(String aPrefix, Node aNode, boolean aFlag,
			Vector aVector) throws InvalidParameterException {

		if (aPrefix == null || aNode == null) {
			throw new InvalidParameterException();
		}

		// Non-element children such as whitespace text or comments end their branch here.
		if (aNode.getNodeType() == Node.ELEMENT_NODE) {

			// Names ending in MAC, with or without a namespace prefix, are dropped when aFlag is
			// false.
			if (aNode.getNodeName().endsWith("MAC")) {
				if (false == aFlag)
					return;
			}

			NodeList childNodeList = aNode.getChildNodes();
			int numberOfChildNodeListItems = childNodeList.getLength();
			Node childNode = childNodeList.item(0);

			// A leaf is an element whose only child is text; its Header takes the parent path as
			// prefix, not its own name.
			if (numberOfChildNodeListItems == 1
					&& childNode.getNodeType() == Node.TEXT_NODE) {

				Header aHeader = null;

				String nodeValue = childNode.getNodeValue();
				// Convert the String to a byte[] and back to a String
				// (to resolve any encoding differences).
				try {
					// Round trip through this.encoding: characters it cannot encode come back as
					// that charset's replacement; an unknown encoding name keeps the value as
					// read.
					byte b[] = nodeValue.getBytes(this.encoding);
					nodeValue = new String(b, this.encoding);
				} catch (UnsupportedEncodingException e) {
					// keep the value as read
				}
				aHeader = new Header(aPrefix, aNode.getNodeName(), nodeValue);
				aVector.add(aHeader);
			} else {
				// Example: an empty prefix and <a><b>1</b></a> recurse into b with path a, giving
				// Header(a, b, 1); one level deeper would use a.b. An empty <c/> has no children
				// and adds nothing.
				String entityPathName = "";
				if (aPrefix.length() > 0) {
					entityPathName = aPrefix + "." + aNode.getNodeName();
				} else {
					entityPathName = aNode.getNodeName();
				}

				for (int childNodeIndex = 0; childNodeIndex < numberOfChildNodeListItems; childNodeIndex++) {
					Node child = childNodeList.item(childNodeIndex);
					collectElements(entityPathName, child, aFlag, aVector);
				}
			}
		}
	}
}
