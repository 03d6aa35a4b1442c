package com.rsa.securidlib;

/**
 * Identifiers of the CT-KIP exchange.
 */
public final class CtkipConstants {

    /** The pseudo-random function the client offers: AES-CMAC based, see CtkipKdf. */
    public static final String PRF_LABEL = "http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#ct-kip-prf-aes";
}
