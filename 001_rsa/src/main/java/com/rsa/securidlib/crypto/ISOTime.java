/*
 * Holds a UTC instant as epoch milliseconds together with calendar fields that it derives itself,
 * without Calendar or time zones. The constructor and setMillis refresh the fields through
 * computeFields, while copy and roundDown produce or adjust instants for the token code generator.
 * getField reads the cached fields by Calendar constant, and getDigits packs them into BCD bytes.
 * The fields match millis only after computeFields has run, so code that writes millis directly
 * must call it.
 */
package com.rsa.securidlib.crypto;

import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;

public final class ISOTime
{
    public static final SimpleTimeZone UTC;
    /**
     * Milliseconds since the Unix epoch; the fields below describe it only after computeFields.
     */
    long millis;
    int year;
    /**
     * month is zero-based (January is 0) while day is one-based, the convention getDigits relies
     * on when it adds 1 to the month.
     */
    int month;
    int day;
    int hour;
    int minute;
    int second;
    int millisecond;
    
    public ISOTime() {
        this.millis = new Date().getTime();
        this.computeFields();
    }
    
    /**
     * Takes a java.util.Calendar field; any other field gives 0.
     */
    final int getField(final int field) {
        switch (field) {
            case Calendar.YEAR: {
                return this.year;
            }
            case Calendar.MONTH: {
                return this.month;
            }
            case Calendar.DAY_OF_MONTH: {
                return this.day;
            }
            case Calendar.HOUR_OF_DAY: {
                return this.hour;
            }
            case Calendar.MINUTE: {
                return this.minute;
            }
            case Calendar.SECOND: {
                return this.second;
            }
            case Calendar.MILLISECOND: {
                return this.millisecond;
            }
            default: {
                return 0;
            }
        }
    }
    
    public final ISOTime copy() {
        final ISOTime isoTime = new ISOTime();
        isoTime.millis = this.millis;
        isoTime.year = this.year;
        isoTime.month = this.month;
        isoTime.day = this.day;
        isoTime.hour = this.hour;
        isoTime.minute = this.minute;
        isoTime.second = this.second;
        isoTime.millisecond = this.millisecond;
        return isoTime;
    }
    
    public final void setMillis(final long millis) {
        this.millis = millis;
        this.computeFields();
    }
    
    public final void computeFields() {
        final long millis = this.millis;
        // Each unit is split off by remainder and then division; for millis = 90061001 this gives
        // 1 ms, 1 s, 1 min, 1 h and a day count of 2, the second day of January.
        this.millisecond = (int)(millis % 1000L);
        final long seconds = millis / 1000L;
        this.second = (int)seconds % 60;
        final long minutes = seconds / 60L;
        this.minute = (int)minutes % 60;
        final long hours = minutes / 60L;
        this.hour = (int)hours % 24;
        // The + 1 turns the count of whole elapsed days into a one-based day of the year.
        long days = hours / 24L + 1L;
        this.year = 1970;
        int leapDay;
        // Every year divisible by 4 counts as a leap year; whole years are subtracted until the
        // remainder fits within the current one.
        while (true) {
            leapDay = 0;
            if (this.year % 4 == 0) {
                leapDay = 1;
            }
            if (days <= 365 + leapDay) {
                break;
            }
            ++this.year;
            days -= 365 + leapDay;
        }
        int month = 0;
        // Each step subtracts a month's length and moves on only while days exceeds it, and the
        // labelled break leaves month zero-based and days within the month. For day 60 of a leap
        // year, 60 - 31 = 29 is not above 29, giving month 1, day 29.
        monthFound: {
            if (days <= 31L) {
                break monthFound;
            }
            days -= 31L;
            month = 1;
            if (days > 28 + leapDay) {
                days -= 28 + leapDay;
                month = 2;
                if (days <= 31L) {
                    break monthFound;
                }
                days -= 31L;
                month = 3;
                if (days <= 30L) {
                    break monthFound;
                }
                days -= 30L;
                month = 4;
                if (days <= 31L) {
                    break monthFound;
                }
                days -= 31L;
                month = 5;
                if (days <= 30L) {
                    break monthFound;
                }
                days -= 30L;
                month = 6;
                if (days <= 31L) {
                    break monthFound;
                }
                days -= 31L;
                month = 7;
                if (days <= 31L) {
                    break monthFound;
                }
                days -= 31L;
                month = 8;
                if (days <= 30L) {
                    break monthFound;
                }
                days -= 30L;
                month = 9;
                if (days <= 31L) {
                    break monthFound;
                }
                days -= 31L;
                month = 10;
                if (days <= 30L) {
                    break monthFound;
                }
                days -= 30L;
                month = 11;
            }
        }
        this.month = month;
        this.day = (int)days;
    }
    
    public final int toSeconds() {
        return (int)(this.millis / 1000L);
    }
    
    /**
     * Fills n bytes in BCD order: century, year in century, one-based month, day, hour, minute,
     * second and hundredths of a second, stopping at n. Bytes past the eighth stay zero, and n of
     * 1 or less throws IllegalArgumentException.
     */
    public final byte[] getDigits(final int n) {
        if (n <= 1) {
            throw new IllegalArgumentException("must request at least 1 digits");
        }
        final byte[] array = new byte[n];
        array[0] = toBcd(this.getField(Calendar.YEAR) / 100);
        array[1] = toBcd(this.getField(Calendar.YEAR) % 100);
        if (array.length >= 3) {
            array[2] = toBcd(this.getField(Calendar.MONTH) + 1);
            if (array.length >= 4) {
                array[3] = toBcd(this.getField(Calendar.DAY_OF_MONTH));
                if (array.length >= 5) {
                    array[4] = toBcd(this.getField(Calendar.HOUR_OF_DAY));
                    if (array.length >= 6) {
                        array[5] = toBcd(this.getField(Calendar.MINUTE));
                        if (array.length >= 7) {
                            array[6] = toBcd(this.getField(Calendar.SECOND));
                            if (array.length >= 8) {
                                array[7] = toBcd(this.getField(Calendar.MILLISECOND) / 10);
                            }
                        }
                    }
                }
            }
        }
        return array;
    }
    
    /**
     * Puts the tens in the high nibble and the units in the low one, so 24 becomes 0x24; values
     * outside 0 to 255 give -1.
     */
    private static byte toBcd(final int n) {
        if (0 > n || 255 < n) {
            return -1;
        }
        return (byte)((byte)(16 * (n / 10)) + (byte)(n % 10));
    }
    
    /**
     * Truncates to a whole multiple of n seconds and drops the milliseconds, so n = 240 at 1000 s
     * gives 960 s; n = 0 throws ArithmeticException.
     */
    public final void roundDown(final int n) {
        final int seconds = this.toSeconds();
        this.setMillis(seconds / n * n * 1000L);
        this.computeFields();
    }
    
    /**
     * Returns copy() instead of calling Object.clone, so no Cloneable check takes place.
     */
    public final Object clone() throws CloneNotSupportedException {
        return this.copy();
    }
    
    static {
        UTC = new SimpleTimeZone(0, "UTC");
    }
}
