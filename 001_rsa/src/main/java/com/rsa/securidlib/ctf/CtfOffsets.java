package com.rsa.securidlib.ctf;

/**
 * Computes byte offsets of the fields of a CTF token from the field lengths.
 * @hide
 */
final class CtfOffsets implements CtfConstants {

    /** Sum of the field lengths from index 6 up to (excluding) pos, or -1 if pos is above 19. */
    public static int sumTailOffset(int pos) {

        // Fields 6 to 18 form the tail. The loop runs from 6, so sumTailOffset(6) is 0.
        if (pos > 19) {
            return -1;
        }

        int sum = 0;
        for (int i = 6; i < pos; i++) {
            sum += fieldLengths[i];
        }
        return sum;
    }

    /** Offset of the field at pos; field 19 follows the header and a 176-byte block. */
    public static int sumOffsetsBefore(int pos) {

        // Field 19 sits right after the header and the 176-byte block, whatever the lengths of
        // fields 6 to 18.
        if (pos == 19) {
            return headerLength() + 176;
        }

        int sum = 0;
        for (int i = 0; i < pos; i++) {
            sum += fieldLengths[i];
        }
        return sum;
    }

    /** Sum of the lengths of the fields 0 to 5. */
    public static int headerLength() {
        
        // Fields 0 to 5. Together with the 176 bytes this gives the offset of field 19 and the
        // length of the region that is decrypted.
        int sum = 0;
        for (int i = 0; i <= 5; i++) {
            sum += fieldLengths[i];
        }

        return sum;
    }

    /** Returns the first byte of the field at pos as a decimal string. */
    public static String byteAt(byte[] token, int pos) {

        byte[] b = new byte[1];

        int sum;
        if (pos >= 6) {

            sum = sumOffsetsBefore(pos);

        } else {

            sum = 0;

            if (pos > 19) {
                sum = -1;
            } else if (pos == 19) {
                sum = headerLength() + 176;
            } else if (pos == 6) {
                sum = headerLength() + 176;
            } else {
                // For pos below 6 this is the same sum that sumOffsetsBefore computes.
                for (int i = 0; i < pos; i++) {
                    sum += fieldLengths[i];
                }
            }
        }


        // Throws ArrayIndexOutOfBoundsException if the token ends before this offset.
        System.arraycopy(token, sum, b, 0, 1);

        // The byte is signed, so 0x01 gives "1" and 0xFF gives "-1"; the importer compares the
        // parsed value with 1.
        String result = "";
        for (int x = 0; x <= 0; x++) {
            byte c = b[x];
            result = result + c;
        }

        return result;
    }
}
