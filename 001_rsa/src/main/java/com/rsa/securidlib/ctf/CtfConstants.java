package com.rsa.securidlib.ctf;

/** @hide */
interface CtfConstants {

    /**
     * Implicitly static final; only the reference is final, not the six elements.
     */
    byte[] magicBytes = {(byte) 0xd8, (byte) 0xf5, (byte) 0x32, (byte) 0x53, (byte) 0x82, (byte) 0x89};

    /**
     * The lengths add up to 275 bytes. Changing any entry moves every later field, including the
     * blocks CtfFile reads from rawData and payload.
     */
    // Byte length of each field of a CTF file, by index:
    //  0-2    1 byte each
    //  3      32-byte MAC checked against the device binding
    //  4      32 bytes
    //  5-6    16 bytes each
    //  7      16-byte secret key
    //  8      version, 1 byte
    //  9      type, 1 byte
    //  10     extra, 1 byte
    //  11     mode, 1 byte
    //  12     digit count, 1 byte
    //  13     interval, 1 byte
    //  14     start time, 8 bytes, big endian
    //  15     expiration, 8 bytes, big endian
    //  16     seed value, 8 bytes, big endian
    //  17     2 bytes
    //  18     96-byte label, padded with '\0'
    //  19     32 bytes
    public final static int [] fieldLengths = {
        1, 1, 1, 32, 32, 16, 16, 16, 1, 1, 1, 1, 1, 1, 8, 8, 8, 2, 96, 32
    };

    // K1 - key material
    public final static byte keyMaterialA[] = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
    };

    // K2 - key material used when unlocking the secret
    public final static byte keyMaterialB[] = new byte[] {
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
    };
}
