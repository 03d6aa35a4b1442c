/*
 * Debug printer whose output depends entirely on one on/off flag, which the no-argument
 * constructor leaves off and setTrace can change. While the flag is off, every method prints
 * nothing. While it is on, text, ints and byte arrays go to System.out, with byte arrays as
 * two-digit lowercase hex.
 */
package com.rsa.ctkip.toolkit.client;

public class Trace
{
    private boolean status;

    public Trace () {
        status = false;
    }

    public Trace (boolean stat) {
        status = stat;
    }

    public void setTrace(boolean stat) {
        status = stat;
    }

    public boolean getTrace() {
        return status;
    }

    public void trace(String str) {
        if (status == true)
            System.out.print(str);          
    }

    public void traceln(String str) {
        if (status == true) {
            trace(str);
            System.out.println();
        }       
    }

    public void traceln() {
        if (status == true) {            
            System.out.println();
        }       
    }

    /**
     * Maps a signed byte to 0..255 and pads it to two hex digits behind a leading space; for
     * example, -1 becomes 255 and prints " ff", and 10 prints " 0a".
     */
    private String byteToHex(byte b) {
        int i;
        String str2;
        str2 = new String(" ");
        i = b;
        if ( b < 0 ) {
            if (i < 0) {
                i += 256;
            }                
        }
        if (i < 16) {
            str2 = str2 + "0";
        }
        str2 = str2 + Integer.toHexString(i);
        return str2;
    }

    /**
     * Uses the same mapping without the space, so -1 gives "ff".
     */
    private String byteToHexNoSpace(byte b) {
        int i;
        String str2;
        str2 = new String("");
        i = b;
        if ( b < 0 ) {
            if (i < 0) {
                i += 256;
            }                
        }
        if (i < 16) {
            str2 = str2 + "0";
        }
        str2 = str2 + Integer.toHexString(i);
        return str2;
    }

    public void trace(byte[] ab) {      
        if (status == true) {
            String str2 = new String("");            
            if (ab != null) {
                for (byte b:ab)
                    str2 = str2 + byteToHex(b);            
            } else
                str2 = "null";
            System.out.print(str2);
        }
    }

    /**
     * The label is followed by a space and each byte adds its own leading space, so label "k" with
     * bytes {10} prints "k  0a".
     */
    public void trace(String str, byte[] ab) {
	if (status != true)
		return;
	System.out.print(str + " ");
	trace(ab);
    }

    public void tracebytes_no_spaces(byte[] ab) {        
        if (status == true) {            
            String str2 = new String("");
            if (ab != null) {
                for (byte b:ab)
                    str2 = str2 + byteToHexNoSpace(b);                
            } else
                str2 = "null";
            System.out.print(str2);
        }       
    }

    public void trace(int i) {
        if (status == true)
            System.out.print(i);            
    }
}
