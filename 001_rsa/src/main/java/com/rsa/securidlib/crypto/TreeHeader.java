/*
 * Builds a two-byte tree header whose first byte holds the low four bits of the key variant value
 * in the high nibble and the tree number, 2 for TYPE_2 or 5 for TYPE_5, in the low nibble, so
 * value 3 with TYPE_5 gives 0x35 and the second byte is 16; null inputs and other tree types throw
 * InvalidInputException.
 */
package com.rsa.securidlib.crypto;

import com.rsa.securidlib.keygen.exceptions.InvalidInputException;

final class TreeHeader
{
    byte[] header;
    
    public TreeHeader(final KeyVariant keyVariant, final TreeType treeType) throws InvalidInputException {
        if (keyVariant == null || treeType == null) {
            throw new InvalidInputException("Null input");
        }
        this.header = new byte[] { 0, 0 };
        final int treeNumber;
        if (treeType == TreeType.TYPE_2) {
            treeNumber = 2;
        }
        else {
            if (treeType != TreeType.TYPE_5) {
                throw new InvalidInputException("Unrecognized TreeType: " + treeType);
            }
            treeNumber = 5;
        }
        this.header[0] |= (byte)(keyVariant.value << 4 & 0xF0);
        this.header[0] |= (byte)(treeNumber & 0xF);
        this.header[1] = 16;
        this.header[1] &= 0xF0;
    }
}
