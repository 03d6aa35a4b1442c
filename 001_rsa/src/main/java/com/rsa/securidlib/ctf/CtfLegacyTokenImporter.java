/*
 * Turns a CTF string and its password into a stored token entry. The decoder's device check runs
 * first; the crypto provider takes the given engine only when it has no delegate yet. The unlocked
 * seed moves into ProtectedBytes. Flag bits of the decoded data then set the digits, interval and
 * PIN style before the handler receives the entry.
 */
package com.rsa.securidlib.ctf;

import com.rsa.securidlib.DeviceInfo;
import com.rsa.securidlib.crypto.provider.CryptoEngine;
import com.rsa.securidlib.crypto.provider.CryptoProvider;
import com.rsa.securidlib.crypto2.BitVector;
import com.rsa.securidlib.crypto2.ProtectedBytes;
import com.rsa.securidlib.ctf.exceptions.CtfExpiredDeathDateException;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.ITokenMetadataConstants;
import com.rsa.securidlib.tokenstorage.TokenEntry;
import com.rsa.securidlib.tokenstorage.TokenHandler;

/**
 * Imports CTF version 2 strings (81 digits): the seed is unlocked with the password and the
 * device, and the token takes its serial number, digits, interval, expiry and PIN flag from the
 * string.
 */
public final class CtfLegacyTokenImporter extends CtfTokenImporter {

    public CtfLegacyTokenImporter(DeviceInfo session, CryptoEngine settings, TokenHandler tokenStore) throws InvalidParameterException {
        super(session, settings, tokenStore);
    }

    @Override
    public final TokenEntry importToken(String token, ProtectedBytes password) throws InvalidParameterException,
            InvalidCtfFormatException, CtfTypoChecksumException, InvalidDeviceBindingException,
            CtfPasswordIncorrectException, DeviceIDInaccessibleException, UnsupportedTokenFormatException,
            TokenImportFailureException, ExpiredTokenException, DecryptFailException, CtfExpiredDeathDateException {
        CtfTokenDecoder decoder = new CtfTokenDecoder(token, password, session);
        // A string bound to another device is refused before any seed is unlocked.
        if (!decoder.matchesDevice()) {
            throw new InvalidDeviceBindingException();
        }
        CryptoProvider cryptoProvider = CryptoProvider.getInstance();
        // An existing delegate is kept; the given settings only fill an empty slot.
        if (!cryptoProvider.hasDelegate()) {
            try {
                cryptoProvider.setDelegate(settings);
            } catch (CryptoInitializationException e) {
            }
        }
        ProtectedBytes key;
        try {
            byte[] seed = decoder.unlock();
            key = new ProtectedBytes(seed);
            // The plain seed array is wiped once ProtectedBytes holds it; an encryption failure
            // while unlocking surfaces as an import failure.
            ProtectedBytes.zeroize(seed);
        } catch (EncryptFailException e) {
            throw new TokenImportFailureException();
        }
        BitVector bits = decoder.bits;
        // Bits 135 to 137 form a 3-bit number added to 1: all set gives 1+4+2+1 = 8 digits, none
        // gives 1.
        int digits = 1 + (bits.get(135) ? 4 : 0) + (bits.get(136) ? 2 : 0) + (bits.get(137) ? 1 : 0);
        // Bit 143 set chooses a 60-second interval, clear chooses 30.
        int interval = bits.get(143) ? 60 : 30;
        // A PIN-pad token is one whose PIN TokenSession adds into the code.
        int pinStyle = bits.get(129) ? ITokenMetadataConstants.PINSTYLE_PINPAD : ITokenMetadataConstants.PINSTYLE_PINLESS;
        // getSerialNumber decodes the expiry date
        TokenEntry tokenEntry = new TokenEntry(key, "", new String(decoder.data, 1, 12), decoder.getSerialNumber(),
                digits, interval, 0, pinStyle, decoder.matchedDeviceId);
        // The handler gets the same object that is returned to the caller.
        tokenStore.handleToken(tokenEntry);
        return tokenEntry;
    }
}
