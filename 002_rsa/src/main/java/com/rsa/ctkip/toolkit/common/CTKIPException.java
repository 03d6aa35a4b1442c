/*
 * Checked exception, with an optional message, thrown by the token request and transport code.
 */
package com.rsa.ctkip.toolkit.common;

public class CTKIPException extends Exception
{
	public CTKIPException() {        
        super();
    }

    public CTKIPException(String str) {
        super(str);
    }    
}
