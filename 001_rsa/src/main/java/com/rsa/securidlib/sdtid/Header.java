package com.rsa.securidlib.sdtid;

/**
 * One text element of a token file: the path prefix it stands under, its name and its text.
 */
public final class Header {
	public final String prefix;
	public final String name;
	public final String value;

	public Header(String prefix, String name, String value) {
		this.prefix = prefix;
		this.name = name;
		this.value = value;
	}
}
