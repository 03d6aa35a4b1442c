package com.rsa.securidlib;

/** implements an exception class specific to the SecurID library */
public class SecurIdException extends java.lang.Exception {

    /** default constructor */
    public SecurIdException() {
        super();
    }

    /** constructor setting up an exception with a message */
    public SecurIdException(String msg) {
        super(msg);
    }

}
