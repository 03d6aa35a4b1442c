package com.rsa.securidlib.ctf;

/** @hide */
interface CtfConstants {

    /**
     * Implicitly static final; only the reference is final, not the six elements.
     */
    byte[] magicBytes = {(byte) 0xd8, (byte) 0xf5, (byte) 0x32, (byte) 0x53, (byte) 0x82, (byte) 0x89};
}
