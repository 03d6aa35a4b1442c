package com.rsa.jsafe;

/**
 * Stand-in for the maker's toolkit exception: a parameter of a JSAFE object is invalid.
 */
public class JSAFE_InvalidParameterException extends Exception {

    public JSAFE_InvalidParameterException(String message) {
        super(message);
    }
}
