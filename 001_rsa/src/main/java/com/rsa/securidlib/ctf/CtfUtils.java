/*
 * Offers three stateless helpers for reading CTF data: a two-byte checksum comparison over a CMAC
 * of the input, conversion of a day count since the start of 2000 into GMT epoch milliseconds, and
 * expansion of ASCII octal digits into a bit vector. None of them keeps state between calls.
 */
package com.rsa.securidlib.ctf;

import com.rsa.securidlib.crypto2.BitVector;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.crypto.CmacHasher;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** @hide */
final class CtfUtils {

    /** Compares the first two bytes of the hash of computed with expected, ignoring the lowest bit of the second byte. */
    public static boolean sameChecksum(byte[] computed, byte[] expected) {

        byte[] reference = new CmacHasher().cmac(computed);

        if (reference[0] != expected[0]) {
            return false;
        }

        // Both arrays are changed in place, so the caller's expected array comes back with the
        // lowest bit of byte 1 cleared; a difference only in that bit still counts as a match.
        reference[1] &= ~0x01;
        expected[1] &= ~0x01;


        if (reference[1] != expected[1]) {
            return false;
        }

        return true;
    }

    /** Converts a day count since 2000-01-01 into milliseconds (GMT). */
    public static long dateFromDayOffset(int days) {

        long output = 0;
        int year = 2000;
        int month, day;

        month = 0;
        day = 0;

        int[] monthDays = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };

        // Adding one makes day 0 map to 2000-01-01. Example: days = 366 gives rem 367, which
        // exceeds the 366 days of 2000, leaving rem 1 in 2001, so the result is 2001-01-01.
        long rem = days + 1;

        int yearDays = 366;
        while (rem > yearDays) {
            rem -= yearDays;
            year++;
            // Leap years are picked by year % 4 alone.
            yearDays = (0 == year % 4) ? 366 : 365;
        }

        if (0 == year % 4) {
            monthDays[1] = 29;
        }

        for (int i = 0; i < 12; i++) {

            if (rem > monthDays[i]) {

                rem -= monthDays[i];
            } else {

                month = i + 1;
                day = (int) rem;
                break;
            }
        }


        // A ParseException is swallowed and the method then returns 0.
        try {

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat temp = formatter;
            temp.setTimeZone(TimeZone.getTimeZone("GMT-0"));

            DecimalFormat yearFormatter = new DecimalFormat("#0000");
            DecimalFormat monthFormatter = new DecimalFormat("#00");

            Date date = temp.parse(yearFormatter.format(year) + "-" + monthFormatter.format(month) + "-" + monthFormatter.format(day));

            output = date.getTime();

        } catch (ParseException e) {
        }

        return output;

    }

    /** Expands ASCII octal digits into three bits each, most significant bit first. */
    public static BitVector octalToBits(byte[] octal) throws InvalidCtfFormatException {

        int bitCount = octal.length * 3;

        BitVector bits = new BitVector(bitCount);

        int bitsIdx = 0;

        for (int i = 0; i < octal.length; i++) {

            byte octDigit;
            if ((octDigit = octal[i]) < 0x30 || octDigit > 0x37) {
                throw new InvalidCtfFormatException();
            }

            octDigit -= 0x30;

            // b walks 4, 2, 1, so each digit yields its three bits from high to low; for '5' the
            // bits are true, false, true. Only true bits are written.
            for (int b = 4; b > 0; b /= 2) {

                if (octDigit >= b) {

                    bits.bits[bitsIdx] = true;
                    octDigit -= b;

                }

                bitsIdx++;
            }
        }

        return bits;
    }

    
}
