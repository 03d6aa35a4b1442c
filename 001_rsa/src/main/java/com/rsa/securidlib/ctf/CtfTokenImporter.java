package com.rsa.securidlib.ctf;

import com.rsa.securidlib.DeviceInfo;
import com.rsa.securidlib.crypto2.ProtectedBytes;
import com.rsa.securidlib.crypto.provider.CryptoEngine;
import com.rsa.securidlib.ctf.exceptions.CtfExpiredDeathDateException;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.tokenstorage.TokenHandler;

/**
 * Base class for CTF token importers.
 * @hide
 */
public abstract class CtfTokenImporter {

    /**
     * Set only by the constructor, which rejects null, so subclasses can use them during import
     * without null checks.
     */
    DeviceInfo session;
    CryptoEngine settings;
    TokenHandler tokenStore;

    /**
     * Implementations decode the token string with the password and return the resulting entry;
     * every failure is reported through one of the listed exceptions.
     */
    public abstract TokenEntry importToken(String token, ProtectedBytes password) throws InvalidParameterException,
            InvalidCtfFormatException, 
            CtfTypoChecksumException, 
            InvalidDeviceBindingException, 
            CtfPasswordIncorrectException, 
            DeviceIDInaccessibleException, 
            UnsupportedTokenFormatException, 
            TokenImportFailureException, 
            ExpiredTokenException, 
            DecryptFailException, 
            CtfExpiredDeathDateException;

    /**
     * Initializes common members for deriving classes.
     *
     * @param session device information handed to the CTF parser
     * @param settings crypto engine used as delegate if none is set yet
     * @param tokenStore handler that receives the imported token
     *
     * @throws InvalidParameterException if session, tokenStore or settings are null
     */
    public CtfTokenImporter(DeviceInfo session, CryptoEngine settings, TokenHandler tokenStore) throws InvalidParameterException {
        // getInstance creates the shared config on first use and always returns a non-null
        // instance, so only the three arguments can fail this check.
        if (null == session || null == CtfConfig.getInstance() || null == settings || null == tokenStore) {
            throw new InvalidParameterException();
        }

        this.session = session;
        this.settings = settings;
        this.tokenStore = tokenStore;
    }

}
