package com.rsa.tcgen;

import java.util.Calendar;
import java.util.Date;

/**
 * This class allows representing a time value and can format the results
 * as BCD-encoded date and time bytes.
 */
public class ISOTime {

    // epoch
    private long epochMillis;   // milliseconds since the epoch

    // value fields
    private int year;           // ISO year
    /**
     * getMonth and toBcdBytes add 1 to this zero-based value.
     */
    private int month;          // ISO month (0-11)
    private int day;            // ISO day (1-31)
    private int hour;           // ISO hour (0-23)
    private int minute;         // ISO minute (0-59)
    private int second;         // ISO second (0-59)
    private int millisecond;    // ISO millisecond (0-999)

    // constructor that uses current system time
    public ISOTime() {
        setToNow();
    }

    // allows getting a field value from the specified calendar position
    private int getField(int field) {
        // Any other field yields 0.
        switch (field) {
            case Calendar.YEAR: return this.year;
            case Calendar.MONTH: return this.month;
            case Calendar.DAY_OF_MONTH: return this.day;
            case Calendar.HOUR_OF_DAY: return this.hour;
            case Calendar.MINUTE: return this.minute;
            case Calendar.SECOND: return this.second;
            case Calendar.MILLISECOND: return this.millisecond;
            default: return 0;
        }
    }

    // creates a copy of this instance that may be modified without affecting
    // the source instance.
    public final ISOTime copy() {
        // The no-argument constructor reads the system clock, and every field is then overwritten.
        ISOTime copy = new ISOTime();
        copy.epochMillis = this.epochMillis;
        copy.year = this.year;
        copy.month = this.month;
        copy.day = this.day;
        copy.hour = this.hour;
        copy.minute = this.minute;
        copy.second = this.second;
        copy.millisecond = this.millisecond;
        return copy;
    }

    // time control functions

    // sets the time to the current system time
    private void setToNow() {
        setDate(new Date());
    }

    private void clearFields() {
        this.year = 0;
        this.month = 0;
        this.day = 0;
        this.hour = 0;
        this.minute = 0;
        this.second = 0;
        this.epochMillis = 0;
    }

    private void setDate(Date date) {
        this.epochMillis = date.getTime();
        updateFields();
    }

    private void setEpochMillis(long epoch_millis) {
        this.epochMillis = epoch_millis;
        updateFields();
    }

    // rebuilds the millisecond count since the epoch from the field values
    private void computeEpochMillis() {
        // Counts days since 1970 first, then scales to milliseconds in place. year2cycles minus
        // leapYear counts the leap days before this year: 1973 gives 1 - 0 = 1, and 1972 gives 1 -
        // 1 = 0, its own leap day coming from February below. Every year divisible by 4 counts as
        // leap here and in updateFields, which matches the Gregorian calendar from 1901 to 2099.
        int year2years = this.year - 1970;
        int year2cycles = (this.year - 1968) / 4;
        int leapYear = (this.year % 4 == 0 ? 1 : 0);
        epochMillis = year2years * 365 + (year2cycles - leapYear);
        // Cases fall through on purpose: month m adds the lengths of months 0 .. m-1, so March (2)
        // adds 31 + 28 + leapYear.
        switch (month) {
            case 11: epochMillis += 30;
            case 10: epochMillis += 31;
            case 9: epochMillis += 30;
            case 8: epochMillis += 31;
            case 7: epochMillis += 31;
            case 6: epochMillis += 30;
            case 5: epochMillis += 31;
            case 4: epochMillis += 30;
            case 3: epochMillis += 31;
            case 2: epochMillis += (28 + leapYear);
            case 1: epochMillis += 31;
        }
        epochMillis += (day - 1);
        epochMillis *= 24;
        epochMillis += hour;
        epochMillis *= 60;
        epochMillis += minute;
        epochMillis *= 60;
        epochMillis += second;
        epochMillis *= 1000;
        epochMillis += millisecond;
    }

    // synchronizes fields (year, month, minute, etc.) when time value changes
    private void updateFields() {
        long epoch_ms = epochMillis;
        // adjust tracker to match time based on a 24-hour,
        // 60-minute/hour, 60-second/minute, 1000-ms/second clock.
        this.millisecond = (int) (epoch_ms % 1000);
        epoch_ms /= 1000L;
        this.second = (int) epoch_ms % 60;
        epoch_ms /= 60L;
        this.minute = (int) epoch_ms % 60;
        epoch_ms /= 60L;
        this.hour = (int) epoch_ms % 24;
        epoch_ms /= 24L;
        // this is the raw number of days calculated from epoch;
        // +1 is just to handle calendars where dates start at 1
        epoch_ms++;
        boolean leapYear;
        int daysInYear;
        // move the day counter forward
        this.year = 1970;
        for (;;) {
            leapYear = (this.year % 4 == 0);
            daysInYear = 365 + (leapYear ? 1 : 0);
            // The <= test keeps the final day of the year, such as day 365 of a common year, in
            // that year.
            if (epoch_ms <= daysInYear)
                break;
            this.year++;
            epoch_ms -= daysInYear;
        }
        // advance month trackers
        this.month = 0;
        // Each test is strictly greater, so a month's last day stays in that month; leapYear still
        // holds the value for the year found above.
        if (epoch_ms > 31L) { // 31 days in January
            ++this.month;
            epoch_ms -= 31L;
            if (epoch_ms > 28 + (leapYear ? 1 : 0)) {
                ++this.month;
                epoch_ms -= 28L + (leapYear ? 1 : 0);
                if (epoch_ms > 31L) {
                    ++this.month;
                    epoch_ms -= 31L;
                    if (epoch_ms > 30L) {
                        ++this.month;
                        epoch_ms -= 30L;
                        if (epoch_ms > 31L) {
                            ++this.month;
                            epoch_ms -= 31L;
                            if (epoch_ms > 30L) {
                                ++this.month;
                                epoch_ms -= 30L;
                                if (epoch_ms > 31L) {
                                    ++this.month;
                                    epoch_ms -= 31L;
                                    if (epoch_ms > 31L) {
                                        ++this.month;
                                        epoch_ms -= 31L;
                                        if (epoch_ms > 30L) {
                                            ++this.month;
                                            epoch_ms -= 30L;
                                            if (epoch_ms > 31L) {
                                                ++this.month;
                                                epoch_ms -= 31L;
                                                if (epoch_ms > 30L) {
                                                    ++this.month;
                                                    epoch_ms -= 30L;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        this.day = (int) epoch_ms;
    }

    /**
     * Returns the year.
     */

    public final int getYear() {
        return getField(Calendar.YEAR);
    }

    /**
     * Returns the month (1-12).
     */

    public final int getMonth() {
        return getField(Calendar.MONTH) + 1;
    }

    /**
     * Returns the day of the month.
     */

    public final int getDay() {
        return getField(Calendar.DAY_OF_MONTH);
    }

    /**
     * Returns the hour of the day.
     */

    public final int getHour() {
        return getField(Calendar.HOUR_OF_DAY);
    }

    /**
     * A repeatable method call that synchronizes an instance to the current
     * system time. When created, the time is always set to the current system
     * time; therefore, using this method is optional.
     */

    public final void refresh() {
        // setDate recomputes every field from the new time, so all the cleared fields are
        // overwritten.
        clearFields();
        setDate(new Date());
    }

    /**
     * Allows the setting of the object data and time using the
     * representation for seconds since the epoch. This call may be used to
     * store and reload an ISOTime representation.
     */

    public final void setEpochSeconds(int epochSeconds) {
        // Multiplying as long avoids int overflow for large second counts.
        long ms = (long) epochSeconds * 1000L;
        setEpochMillis(ms);
        updateFields(); // setEpochMillis(..) does this
    }

    /**
     * Returns the total number of seconds since the epoch for the represented
     * time. This value may be stored for later use to regenerate the same
     * time by calling <em>setEpochSeconds()</em>.
     */

    public final int getEpochSeconds() {
        // The int cast cannot hold counts above 2^31 - 1 seconds.
        return (int) (epochMillis / 1000L);
    }

    /**
     * Gets the current binary representation of the date object as a byte array
     * containing the BCD-encoded century, year, month, day, hour, minute, second
     * and hundredths-of-a-second bytes, truncated to the requested length. Bytes
     * beyond the eighth are left zero.
     */

    public final byte[] toBcdBytes(int len) {
        // len must be at least 2, since century and year are always written.
        if (len <= 1)
            throw new IllegalArgumentException("must request at least 1 digits");
        byte[] result = new byte[len];
        result[0] = toBcdByte(getField(Calendar.YEAR) / 100);
        result[1] = toBcdByte(getField(Calendar.YEAR) % 100);
        if (result.length < 3)
            return result;
        result[2] = toBcdByte(getField(Calendar.MONTH) + 1);
        if (result.length < 4)
            return result;
        result[3] = toBcdByte(getField(Calendar.DAY_OF_MONTH));
        if (result.length < 5)
            return result;
        result[4] = toBcdByte(getField(Calendar.HOUR_OF_DAY));
        if (result.length < 6)
            return result;
        result[5] = toBcdByte(getField(Calendar.MINUTE));
        if (result.length < 7)
            return result;
        result[6] = toBcdByte(getField(Calendar.SECOND));
        if (result.length < 8)
            return result;
        // Milliseconds divided by 10 give hundredths, 0-99.
        result[7] = toBcdByte(getField(Calendar.MILLISECOND) / 10);
        return result;
    }

    /**
     * Returns an encoded BCD byte.
     */

    private static byte toBcdByte(int value) {
        // Values 0..99 give two BCD digits, e.g. 47 becomes 0x47. Values 100..255 give a high
        // nibble above 9 (120 becomes 0xC0), and anything else returns 0xFF.
        if (value < 0 || 255 < value)
            return (byte) -1;
        byte bcd = (byte) (16 * (value / 10));
        return (byte) (bcd + (byte) (value % 10));
    }

    /**
     * Computes and returns the algorithm-specific time step for the current
     * time value.
     */

    public final int getTimeStep() {
        // Counts 30-second steps from a fixed offset and keeps the low 24 bits, so the result lies
        // in 0 .. 16777215 and wraps instead of going negative.
        int result = getEpochSeconds() / 30 - 16830720;
        return result & 16777215;
    }

    /**
     * Computes the number of seconds between an earlier token time and the current
     * object value. If the given time is later, the result is negative.
     */

    public final int secondsSince(final ISOTime parm) {
        if (parm == null)
            throw new IllegalArgumentException("cannot subtract a null ISOTime");
        return getEpochSeconds() - parm.getEpochSeconds();
    }

    /**
     * Allows truncating the time representation to a given interval. This may be
     * useful if the time needs to be aligned at a longer interval (minutes,
     * hours, days, etc.).
     */

    public final void truncateToInterval(int seconds) {
        // Integer division floors non-negative times; with 240 seconds, 1000 becomes 960.
        // Sub-second parts are dropped.
        int epoch_secs = getEpochSeconds() / seconds;
        setEpochSeconds(epoch_secs * seconds);
    }

    /**
     * Increase the time by the specified number of seconds plus one. This will
     * impact the output of any time representations.
     */

    public final void addSeconds(int seconds) {
        // The extra second is part of this method's contract. epochMillis is rebuilt from the
        // fields before the addition, so the fields decide the starting point.
        int seconds1 = seconds + 1;
        // determine current millisecond count from epoch
        computeEpochMillis();
        // advance the millisecond count
        this.epochMillis += seconds1 * 1000;
        // repopulate the year, month, etc. to reflect new time
        updateFields();
    }

}
