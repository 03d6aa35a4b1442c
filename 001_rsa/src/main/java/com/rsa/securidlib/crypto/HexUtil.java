/*
 * Converts between hex text and bytes at nibble granularity. toHex renders a run of nibbles, and
 * getNibble and setNibble address the high nibble at even indices and the low nibble at odd ones.
 * fromHexPadded parses a hex string into a fixed-size byte array, padding or truncating on a
 * chosen side. The static block first fills the two-character lookup table that parsing depends
 * on.
 */
package com.rsa.securidlib.crypto;

import java.util.Arrays;
import java.util.Hashtable;

public final class HexUtil {
    private static final char[] hexChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    private static final byte[] hexBytes = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70};
    private static final String[] hexStrings = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
    /**
     * Maps each lowercase two-digit string "00" through "ff" to its byte. It is filled once in the
     * static block and only read afterwards by fromHexPadded.
     */
    private static Hashtable hexLookup = new Hashtable();
    private static final char[] hexDigits;

    static {
        for (int i = 0; i < 256; ++i) {
            Byte value = new Byte((byte)i);
            String hex = Integer.toHexString(i);
            // toHexString gives a single digit below 16, so the leading zero keeps every key two
            // characters long.
            if (i < 16) {
                hex = "0" + hex;
            }
            hexLookup.put(hex.toLowerCase(), value);
        }
        hexDigits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    }

    public static final void fillBytes(byte[] buffer, int offset, int value, int count) {
        // Stores the low 8 bits of value in count bytes starting at offset; a count of 0 writes
        // nothing.
        for (int i = offset; i < offset + count; ++i) {
            buffer[i] = (byte)(value & 255);
        }
    }

    /**
     * Indexes are in nibbles, not bytes, and the output is uppercase; e.g. data {0x12, 0xAB} with
     * firstNibble 1 and nibbleCount 2 gives "2A".
     */
    public static final String toHex(byte[] data, int firstNibble, int nibbleCount) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < nibbleCount; ++i) {
            int nibble = HexUtil.getNibble(data, firstNibble + i);
            stringBuffer.append(hexDigits[nibble]);
        }
        return stringBuffer.toString();
    }

    public static byte[] fromHex(String hex, int size, int alignment) {
        // Pads with nibble 0.
        return HexUtil.fromHexPadded(hex, size, alignment, 0);
    }

    public static byte[] fromHexPadded(String hex, int size, int alignment, int padNibble) throws RuntimeException {
        // size must be at least 2 and alignment must be 0 or 1. padNibble must be non-negative and
        // is reduced mod 16.
        if (hex == null || hex.length() == 0 || size <= 1 || padNibble < 0 || alignment != 0 && 1 != alignment) {
            throw new RuntimeException("invalid input data");
        }
        int firstIndex = 0;
        int lastIndex = size - 1;
        int charOffset = 0;
        String text = hex;
        int length = text.length();
        byte[] result = new byte[size];
        byte pad = (byte)(padNibble % 16);
        // Bytes not filled from the text keep the pad nibble in both halves; e.g. padNibble 15
        // presets every byte to 0xFF.
        Arrays.fill(result, (byte)(pad | pad << 4));
        // alignment 0 pads/truncates on the right, alignment 1 on the left
        if (length % 2 != 0) {
            // E.g. "ABC" becomes "ABC0" with alignment 0 and pad 0, or "0ABC" with alignment 1.
            text = alignment == 0 ? hex + hexStrings[padNibble % 16] : hexStrings[padNibble % 16] + hex;
            length = text.length();
        }
        int lastCharOffset = length - 2;
        // Text shorter than size fills the first bytes (alignment 0) or the last bytes (alignment
        // 1), and longer text keeps its leading or trailing characters. E.g. "1234" with size 4
        // and alignment 1 gives {00, 00, 12, 34}. "123456" with size 2 and alignment 1 skips two
        // characters and gives {34, 56}.
        if (size != length / 2) {
            if (size > length / 2) {
                if (alignment == 0) {
                    lastIndex = length / 2 - 1;
                } else {
                    firstIndex = size - length / 2;
                }
            } else if (alignment == 0) {
                lastCharOffset = 2 * size - 2;
            } else {
                charOffset = length - 2 * size;
            }
        }
        int position = charOffset;
        String lower = text.toLowerCase();
        int index = firstIndex;
        while (index <= lastIndex) {
            String pair = lower.substring(position, position + 2);
            Byte value = (Byte)hexLookup.get(pair);
            // A pair that is not valid hex has no table entry and becomes 0 rather than an error.
            result[index] = value != null ? value.byteValue() : 0;
            position += 2;
            // The loop ends after the pair at lastCharOffset or at lastIndex, whichever comes
            // first.
            if (position > lastCharOffset) break;
            ++index;
        }
        return result;
    }

    public static final int getNibble(byte[] data, int index) {
        // An odd index selects the low nibble and an even index the high nibble of byte index / 2.
        if ((index & 1) == 1) {
            return data[index / 2] & 15;
        }
        // The byte is sign-extended before >>>, so the & 15 is what keeps only its high nibble;
        // e.g. 0xAB gives 10.
        return data[index / 2] >>> 4 & 15;
    }

    public static final void setNibble(byte[] data, int index, int value) {
        int byteIndex = index / 2;
        byte current = data[byteIndex];
        // Only the addressed nibble changes, and value is masked to 4 bits; e.g. data[0] = 0x12
        // with setNibble(data, 1, 0xF) gives 0x1F.
        int updated = (index & 1) == 1 ? current & 240 | value & 15 : current & 15 | (value & 15) << 4;
        data[byteIndex] = (byte)(updated & 255);
    }
}
