package com.rsa.securidlib.sdtid.exceptions;

import com.rsa.securidlib.exceptions.TokenImportFailureException;

/**
 * The .sdtid file could not be parsed.
 */
public class SdtidFileParseException extends TokenImportFailureException {

    public SdtidFileParseException() {
    }
}
