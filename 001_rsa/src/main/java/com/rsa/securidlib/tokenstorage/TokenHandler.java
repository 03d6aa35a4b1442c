package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;

/**
 * An interface defining how to handle a token
 * stored within a TokenEntry.
 */
public interface TokenHandler 
{
    /**
     * Take whatever action is needed on the token stored within the provided TokenEntry.
     *  
     * @param tokenEntry
     * @throws InvalidParameterException
     * @throws UnsupportedTokenFormatException
     * @throws ExpiredTokenException
     * @throws InvalidDeviceBindingException
     * @throws DeviceIDInaccessibleException
     */
    public void handleToken(TokenEntry tokenEntry) 
        throws 
            InvalidParameterException,
            UnsupportedTokenFormatException,
            ExpiredTokenException,
            InvalidDeviceBindingException,
            DeviceIDInaccessibleException;
}
