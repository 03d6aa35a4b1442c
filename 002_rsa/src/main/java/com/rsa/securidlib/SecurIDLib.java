package com.rsa.securidlib;

import com.rsa.ctkip.client.SecurIDTokenData;
import com.rsa.tcgen.ISOTime;

import java.util.Random;

import javax.microedition.lcdui.Display;

public final class SecurIDLib
{
	/** E X T E R N A L   A C C E S S   F U N C T I O N S **/
	/** Static features for external querying */
	public static final int    MAJOR_VERSION     = 1; // library revision info
	public static final int    MINOR_VERSION     = 4;
	public static final String LibVersionString  = new String( "J2ME SecurLib Ver " +
	 	MAJOR_VERSION + "." + MINOR_VERSION + " (061025)");

	/** Symbolic error return values */
	public static final int
	SECIDLIB_OK=0, SECIDLIB_ERR_FAIL=1, SECIDLIB_ERR_BUFFER_TOO_SHORT=2,
	    SECIDLIB_ERR_UNKNOWN_TAG=3, SECIDLIB_ERR_STRING_TOO_LONG=4, SECIDLIB_ERR_DECRYPT=5, SECIDLIB_ERR_DB_LOCKED=6,
	    SECIDLIB_ERR_UNIMPLEMENTED=7, SECIDLIB_ERR_UNUSED_TAG=8, SECIDLIB_ERR_NEW_DB_CREATED = 9,
	    SECIDLIB_ERR_NOPASSPHRASE = 10, SECIDLIB_ERR_OUT_OF_RANGE = 11, SECIDLIB_ERR_FILE_NOT_FOUND = 12,
	    SECIDLIB_ERR_READ_ERROR=13, SECIDLIB_ERR_DUPLICATE_SEED = 14, SECIDLIB_ERR_DB_FULL = 15, SECIDLIB_ERR_INVALID_ARGS = 16,
	    SECIDLIB_ERR_WRONG_DEVICE_ID = 17,
	    SECIDLIB_ERR_DUPLICATE_NICKNAME = 18,
	    SECIDLIB_ERR_TOKEN_BAD_FORMAT = 19,
	    SECIDLIB_ERR_INVALID_GMT_OFFSET = 20;

	/** Error information. These are used for communication between library functions */
	public int handle = 0;
	public int status = 0;           // function return value

	/** Set to token slot corresponding to most recent import */
	private int last_installation_slot;

	/** Display used by the application */
	public static Display display = null;

	/** Database instance */
	private Database db = new Database();

	/** Time object, used locally */
	private static ISOTime timebase = new ISOTime();

	/** Random number generator */
	private Random rand = new Random();

	/** Initializes the library */
	public final void SecurIDLib()
	{
		// This is a void method named like the class, not a constructor, so it runs only when
		// called. Every initialisation draws a new random handle.
		handle = rand.nextInt();
		status = 0;

		timebase.refresh();

		/** Initialize data in database */
		db.initialize(db);
	}

	public final void initLibrary()
	{
		handle = rand.nextInt();

		/** Initialize data in database */
		db.initialize(db);
	}

	/** Called by Token* functions. Always call before accessing db data
	 * in order to verify data integrity.
	 *
	 * @param token_id 0...10
	 * @return false if no problems are detected
	 */
	private boolean tag_is_not_valid(int token_id)
	{
		// Slots 0..10 are accepted, so db.token needs at least 11 entries. A true result has
		// already set status to UNUSED_TAG or UNKNOWN_TAG, and callers that write status
		// afterwards overwrite that distinction.
		if (token_id >= 0 && token_id <= 10)
		{
			if (!db.token[token_id].enabled)
			{
				status = SECIDLIB_ERR_UNUSED_TAG;
				return true;
			}
			else return false;
		}
		else
		{
			status = SECIDLIB_ERR_UNKNOWN_TAG;
			return true;
		}
	}


	/**
	 * Clear the data for the specified token. Also clears enabled bit.
	 * @param token_id
	 * @return
	 */
	public final int tokenDelete(int token_id)
	{
		// This returns UNKNOWN_TAG even for an unused slot, while status still holds UNUSED_TAG
		// from the check.
		if(tag_is_not_valid(token_id)) return SECIDLIB_ERR_UNKNOWN_TAG;// Verify that token ID is valid
		db.token[token_id].clear();              // Clear token data area
		db.save();                               // Save database
		status = SECIDLIB_OK;
		return SECIDLIB_OK;
	}


	/**
	 * Find slot that contains 'nickname'
	 * @param nickname 
	 * @return slot that contains 'nickname'
	 */
	public final int findTokenByNickname(String nickname)
	{
		for(int i=0; i<=10; ++i)
		{
			if(db.token[i].enabled)
			{
				// Don't compare strings for exact match, as that might allow importing
				// a token that matches another except for case.
				String tempAlias = db.token[i].getName().toUpperCase();
				// Case is ignored on both sides, but only the search name is trimmed; stored names
				// are trimmed when set. nickname must not be null.
				if(tempAlias.compareTo(nickname.toUpperCase().trim()) == 0) return i;
			}
		}
		// 0 is returned both when nothing matches and when slot 0 matches.
		return 0;
	}


	/**
	 * Set alias for specified token
	 * @param token_id: 1..max
	 * @param alias new name; leading and trailing spaces are removed
	 * @return status
	 */
	public final int tokenSetName(int token_id, String alias)
	{
		if (tag_is_not_valid (token_id)) return SECIDLIB_ERR_UNKNOWN_TAG;// Verify that token ID is valid
		db.token[token_id].setName(alias.trim());
		db.save();       // Save database
		status = SECIDLIB_OK;
		return SECIDLIB_OK;
	}





	/**
	 * Set passphrase for this token. Returns status.
	 * @param token_id
	 * @param old_passphrase
	 * @param new_passphrase
	 * @return
	 */
	public final int tokenSetPassphrase(int token_id, String old_passphrase, String new_passphrase)
	{
		if (tag_is_not_valid (token_id)) return SECIDLIB_ERR_UNKNOWN_TAG;// Verify that token ID is valid
		// Only a result of 0 counts as success. Any other value is reported as DECRYPT and nothing
		// is saved.
		if(db.token[token_id].setupKeys(old_passphrase, new_passphrase) == 0)
		{
			db.save();
			status = SECIDLIB_OK;
			return SECIDLIB_OK;
		}
		else
		{
			status = SECIDLIB_ERR_DECRYPT;
			return SECIDLIB_ERR_DECRYPT; // Password is wrong
		}
	}

	/** Returns +1 if input > 0, -1 if < 0, or 0 if == 0.
	 * @param input
	 * @return
	 */
	private int sgn(int input)
	{
		if (input > 0) return 1;
		if (input < 0) return -1;
		return 0;
	}

	private int abs(int input)
	{
		if (input < 0) return -input;
		else return input;
	}

	/** Sets the time zone offset.
	 * @param offset_hours -16...+16
	 * @param offset_minutes 0, 15, 30 or 45
	 * @param dst if true, one hour is added to the offset
	 * @return SECIDLIB_ERR_INVALID_GMT_OFFSET or status from the global record
	 */
	public final int globalSetGMTOffset(int offset_hours, int offset_minutes, boolean dst)
	{
		// Hours and minutes must share a sign unless one of them is zero. (-5, -30) and (0, -30)
		// pass, while (-5, 30) fails.
		int sign_hrs = sgn(offset_hours);          // sign of hours specification
		int abs_hrs  = abs(offset_hours);          // magnitude of hours
		int sign_min = sgn(offset_minutes);        // sign of minutes specification
		int abs_min  = abs(offset_minutes);        // magnitude of minutes

		// Verify that the hours and minutes are each in range themselves
		if (abs_hrs > 16)
		{
			status = SECIDLIB_ERR_INVALID_GMT_OFFSET;
			return SECIDLIB_ERR_INVALID_GMT_OFFSET;
		}
		else if ((abs_min !=0)&&(abs_min != 15)&&(abs_min != 30)&&(abs_min != 45))
		{
			status = SECIDLIB_ERR_INVALID_GMT_OFFSET;
			return SECIDLIB_ERR_INVALID_GMT_OFFSET;
		}

		// Verify that the two signs don't conflict
		if (((sign_min < 0)&&(sign_hrs > 0))||((sign_min > 0) && (sign_hrs < 0)))
		{
			status = SECIDLIB_ERR_INVALID_GMT_OFFSET;
			return SECIDLIB_ERR_INVALID_GMT_OFFSET;
		}

		// Set the value
		// save time zone in minutes
		int bucket = (offset_hours * 60) + offset_minutes;
		// Example: (-5, -30) stores -330, or -270 with dst set. The stored range is -1005 to
		// +1065 minutes.
		if (dst) bucket += 60; // time shift in minutes
		// store to Global tag
		status = db.global.setGmtOffset(bucket);
		return status;
	}


	/** Gets the time zone offset
	 * @return offset in minutes
	 */
	public final int globalGetGMTOffset()
	{
		return db.global.getGmtOffset();
	}


	/** Get the UTC time, adjusted for GMT offset in db
	 * @return time of day in the form "H:MM:SS"
	 */
	public final String globalGetGMT()
	{
		StringBuffer out = new StringBuffer(); // holds returned string
		long hours, minutes, seconds;          // work variables

		// This local shadows the static timebase field and holds epoch milliseconds.
		long timebase = System.currentTimeMillis(); // time since ISO epoch, ignoring DST

		// Adjust for time zone
		timebase += ((db.global.getGmtOffset() * 60) * 1000L);
		// Only one day is added or removed here. The modulo below reduces the epoch count to the
		// time of day. Example: 02:30:05 UTC with an offset of -300 gives 21:30:05.
		if (timebase >= 86400000L) timebase -= 86400000L;
		if (timebase < 0L) timebase +=86400000L;   // adjusted time may go negative
		// truncate to time of day
		timebase %= 86400000L; // msec per day
		seconds = timebase/1000L; // get seconds (and truncate msec)
		hours = seconds / (60L * 60L);  // calculate hours since midnight
		minutes = (seconds - hours * (60L * 60L)) / 60L; // and minutes
		seconds -= hours *(60L * 60L) + minutes * 60L; // get seconds

		// APPEND TIME VALUES TO OUTPUT PARAMETER
		out = new StringBuffer(Long.toString(hours));
		// Append colon to separate hh from mm
		out.append(':');
		// Append minutes, some number between 00 and 59
		if (minutes < 10L) out.append('0');
		out.append(Long.toString(minutes));
		// Append one more colon to separate hh, mm and ss
		out.append(':');
		// Append seconds, some number between 00 and 59
		if (seconds < 10L) out.append('0');
		out.append(Long.toString(seconds));
		status = SECIDLIB_OK;
		return out.toString();
	}

	/** Get the license status of this DB
	 * @return Bit-coded status value.
	 */
	public final int globalGetLicenseStatus()
	{
		status = SECIDLIB_OK;
		return db.global.getLicenseStatus();
	}

	/** Set the license status of this DB
	 * @param statusx
	 */
	public final int globalSetLicenseStatus(int statusx)
	{
		db.global.setLicenseStatus(statusx);
		status = SECIDLIB_OK;
		return SECIDLIB_OK;
	}

	/** Get the ID of the token whose name, code, and time left are to be returned
	 * @return token ID
	 */
	public final int globalGetActiveToken()
	{
		status = SECIDLIB_OK;
		return db.global.getActiveToken();
	}

	/** Set the ID of the token whose name, code, and time left are to be returned
	 * @param token_id
	 * @return status SECIDLIB_ERR_UNKNOWN_TAG if token not found
	 */
	public final int globalSetActiveToken(int token_id)
	{
		if(tag_is_not_valid (token_id))
		{
			status = SECIDLIB_ERR_UNKNOWN_TAG;
			return status;
		}
		status = SECIDLIB_OK;
		return db.global.setActiveToken(token_id);
	}

	/** Retrieve "death date" (actually "bad by" date or epoch code)
	 * @param token_id
	 * @return epoch value, or zero if the token ID is not valid.
	 */
	public final int tokenGetDeathDate(int token_id)
	{
		if (tag_is_not_valid (token_id))
		{
			status = SECIDLIB_ERR_UNKNOWN_TAG;
			return 0;
		}
		else
		{
			status = SECIDLIB_OK;
			return(db.token[token_id].deathDate);
		}
	}

	/** Set the hide PIN entry flag for this token.
	 * @param token_id
	 * @param flag if true, PIN entry will be hidden
	 * @return status
	 */
	public final int tokenSetHidePinEntry(int token_id, boolean flag)
	{
		if (tag_is_not_valid (token_id))
		{
			status = SECIDLIB_ERR_UNKNOWN_TAG;
			return status;
		}

		if(flag) db.token[token_id].setHidePinEntry();
		else db.token[token_id].clearHidePinEntry();
		status = SECIDLIB_OK;
		return SECIDLIB_OK;
	}

	/** Get the hide PIN entry flag for this token.
	 * @param token_id
	 * @return true if PIN entry is hidden, false if not or if the token ID is not valid.
	 */
	public final boolean tokenGetHidePinEntry(int token_id)
	{
		if (tag_is_not_valid (token_id))
		{
			status = SECIDLIB_ERR_UNKNOWN_TAG;
			return false;
		}
		else
		{
			status = SECIDLIB_OK;
			return db.token[token_id].isHidePinEntry();
		}
	}

	/** Check if token is in use
	 * @param token_id is value from 0...token_count
	 * @return false if not in use, otherwise true.
	 */
	public final boolean globalGetTokenSlotIsInUse(int token_id)
	{
		status = SECIDLIB_OK;
		// There is no range check here. An id outside the array throws instead of setting status.
		return db.token[token_id].enabled;
	}

	/** Get friendly name for specified token
	 * @param token_id
	 * @return nickname
	 */
	public final String tokenGetName(int token_id)
	{
		if (tag_is_not_valid (token_id)) return (new String(""));
		else
		{
			status = SECIDLIB_OK;
			return db.token[token_id].getName();
		}
	}

	/**
	 * Get serial number for specified token
	 * @param token_id
	 * @return serial number
	 */
	public final String tokenGetSerialNumber(int token_id)
	{
		if(tag_is_not_valid(token_id))
		{
			status = SECIDLIB_ERR_UNKNOWN_TAG;
			return (new String(""));
		}
		else
		{
			status = SECIDLIB_OK;
			return db.token[token_id].getSerial();
		}
	}

	/** Return passcode, given index into token slots and app's passphrase
	 * @param token_id
	 * @param passphrase
	 * @param flags requests version of passcode
	 * @param pad optional pad string
	 * @return passcode digits, or an empty string on error
	 */
	public final String tokenGetPasscode(int token_id, String passphrase, int flags, String pad)
	{
		String prn  = new String(""); // receives passcode
		int[]  pin = new int[8]; // max digits in passcode

		if(tag_is_not_valid(token_id))
		{
			status = SECIDLIB_ERR_UNKNOWN_TAG;
			return("");              // Token tag is wrong
		}
		else if(db.token[token_id].verifyPin(passphrase) == 1)
		{
			status = SECIDLIB_ERR_DECRYPT;
			return("");   // Password is wrong
		}
		else
		{
			for(int i=0; i<8; ++i) pin[i] = 10;   // pad PIN with non-numeric values
			String pinval = new String(""); // used to cache PIN value
			if(tag_is_not_valid(token_id))
			{
				prn = new String("");   // Token is wrong
			}
			else
			{
				status = SECIDLIB_OK;
				// When flag 1 is unset, the serial number is passed as the PIN argument and PIN
				// mode is turned on. The caller's pad is passed on unchanged.
				boolean usePin = db.token[token_id].isFlag1Unset();
				if (usePin) pinval = db.token[token_id].getSerial(); // if using one
				return(globalGetPasscode(db.token[token_id].deriveSeed(passphrase),
						flags, db.token[token_id].digits, db.token[token_id].timeStep,
						pad, usePin ? 1:0, pinval));
			}
		}
		return prn;
	}


	/**
	 * Return number of seconds until passcode changes
	 * @param token_id
	 * @return number of seconds
	 */
	public final int tokenGetSecondsRemaining(int token_id)
	{
		if(tag_is_not_valid(token_id))
		{
			status = SECIDLIB_ERR_UNKNOWN_TAG;
			return 0;
		}
		status = SECIDLIB_OK;
		return globalGetSecondsRemaining(db.token[token_id].timeStep);
	}


	/**
	 * Calculate current clock (time) in 30-second intervals since Jan 1, 1986
	 * @return uint calculated from current time
	 */
	private int get_secid_time()
	{
		long value, value2, value2a, value3, value4; // work variables
		value = System.currentTimeMillis();       // get time since ISO EPOCH
		value /= 1000L;                           // convert to seconds w/out rounding
		value2 = value - 504921600L;              // subtract value for seconds 1/1/1986
		int gmt_offset = db.global.getGmtOffset();
		// The offset is in minutes, so -300 moves the count back 18000 seconds. That is 600
		// thirty-second slices.
		value2a = value2 + ((gmt_offset) * 60); // adjust for time zone (offset is in minutes)
		value3 = value2a / 30L;                   // convert from seconds to 30-second slices
		// 16777216 is 2^24, so only the low 24 bits of the slice count are kept. A count of
		// 16777217 wraps to 1.
		value4 = value3 % 16777216L;              // extract lower 24 bits
		status = SECIDLIB_OK;
		return (int)value4;
	}


	/** Computes the passcode for the given seed and token settings, then adds
	 * the pad digits to it, digit by digit modulo 10.
	 * @param seed
	 * @param flags passcode variant, 0...2
	 * @param prn_length number of digits, 1...8
	 * @param time_step
	 * @param pinval pad string
	 * @param do_pin nonzero to use PIN mode
	 * @param pin
	 */
	public final String globalGetPasscode(byte[] seed, int flags, int prn_length, int time_step, String pinval, int do_pin, String pin)
	{
		int index, index2;                   // Loop variables
		String value = new String();   // Holds return value
		SecurIdToken tokdat = new SecurIdToken();
		int[] work2 = new int[8]; // General work space
		// Bad flags or digit counts return an empty string with INVALID_ARGS in status. Callers
		// must check status, because an empty string is also the error result of other paths.
		if ((flags > 2)||(flags < 0))
		{
			status = SECIDLIB_ERR_INVALID_ARGS;
			return("");
		}
		if(prn_length > 8 || prn_length < 1)
		{
			status = SECIDLIB_ERR_INVALID_ARGS;
			return("");
		} // Invalid number of digits
		tokdat.setDigits(prn_length);        // Set digits in token record
		tokdat.setSeed(seed);                // Set seed in token record
		tokdat.setTimeStep(time_step);          // Set time step for counter
		tokdat.setPinValue(pinval);          // PIN value ALSO USED FOR PAD VALUE
		tokdat.setStartOffset(0);
		/** Use local time value */
		timebase.refresh();  // get current time from system
		// The stored offset is in minutes. It is applied in seconds before the time is rounded
		// down to the time step, so the code window follows the offset-adjusted clock.
		int gmt_offset = db.global.getGmtOffset();
		timebase.addSeconds(gmt_offset*60); // add to base time
		timebase.truncateToInterval(time_step);             // truncate to slot boundary
		tokdat.setClock(timebase);                           // set clock for token code
		/** Set correct PIN mode */
		if (do_pin == 0)
		{
			tokdat.setPinMode(0);             // do not use pad value
		}
		else
		{
			tokdat.setPinMode(1);             // else append PAD digits
			tokdat.pinEnabled = true;
			tokdat.setPin(pin);
		}
		value = new String(tokdat.getTokenCode(flags));
		byte[] value_bytes = null;
		value_bytes = value.getBytes();      // get raw token as ASCII string
		// convert ASCII string to integer PRN digits
		for(index = 0; index < prn_length; ++index)
		{
			// Subtracting 48 turns each ASCII digit into its value, so '7' becomes 7. The token
			// code must have at least prn_length characters, or this index runs past its end.
			work2[index] = value_bytes[index] - 48;
		}
		// add pad string from the right - assume is ASCII string
		if(pinval.length() > 0)
		{
			// The pad is lined up with the last passcode digit. Pad digits left of the first
			// passcode digit are not applied.
			index2 = prn_length-1;
			for (index = pinval.length()-1; index >= 0 && index2 >= 0; --index)
			{
				// Each pad digit is added to one passcode digit without carry, modulo 10. Example:
				// code 12345678 with pad "19" gives 12345687, since 7+1=8 and 8+9=17 leaves 7.
				work2[index2] = (byte)((work2[index2] + (pinval.charAt(index)-48)) % 10);
				index2--;
			}
		}
		// convert work array to ASCII
		value = new String();
		for(index = 0; index < prn_length; ++index)
		{
			value = value + (char)((byte)(work2[index]) + 48);
		}
		status = SECIDLIB_OK;
		return(value);                       // Return dynamic token
	}


	/** Returns number of seconds until next code rollover event
	 * @param time_step
	 * @return number of seconds
	 */
	public final int globalGetSecondsRemaining(int time_step)
	{
		// A zero step would divide by zero below.
		if(time_step <= 0)
		{
			status = SECIDLIB_ERR_INVALID_ARGS;
			return 0;
		}
		status = SECIDLIB_OK;
		// This uses the UTC time of day and ignores the stored offset. The result is 1..time_step
		// and never 0. Example: with step 30, at 14 s past the minute it returns 16, and at 30 s
		// it returns 30.
		return time_step - ((int)((System.currentTimeMillis()%(24L*60L*60L*1000L))/1000L) % time_step);
	}


	/**
	 * Alternate method for testing pass phrases
	 * @param token_index
	 * @param key
	 * @return
	 */
	public final int tokenTestPassphrase(int token_index, String key)
	{
		if(tag_is_not_valid(token_index)) return SECIDLIB_ERR_UNKNOWN_TAG;// Token tag is wrong
		else if(db.token[token_index].verifyPin(key)==1) status = SECIDLIB_ERR_DECRYPT;// Password is wrong
		else status = SECIDLIB_OK;
		return status;
	}





	/** Returns false if serial number matches that of a token already loaded
	 */
	private boolean seedIsNotADuplicate(String serialNo)
	{
		// Slot 0 is skipped, matching findEmptySlot, which never fills it.
		for(int i=1; i<=10; ++i)
		{
			if(db.token[i].enabled)
			{
				if(serialNo.equals(db.token[i].getSerial().toString()))
					return false;
			}
		}
		return true;
	}


	/** Returns first empty slot in db, if any
	 * @return next free slot or zero if no free slot is available
	 */
	private int findEmptySlot()
	{
		int j=0;
		// Slot 0 is never handed out, which lets 0 mean the database is full.
		for(int i=1; i<=10; ++i)
		{
			if(!db.token[i].enabled){j=i;break;}
		}
		return j;
	}


	private final int getErrorCode(Exception e)
	{
		String error_code = e.getMessage();
		// The exception must carry a message, or the compare throws. Unknown messages map to
		// ERR_FAIL.
		if(error_code.compareTo("ERR_FORMAT") == 0) return SECIDLIB_ERR_TOKEN_BAD_FORMAT;
		if(error_code.compareTo("ERR_DECRYPT") == 0) return SECIDLIB_ERR_DECRYPT;
		if(error_code.compareTo("ERR_DEV_ID") == 0) return SECIDLIB_ERR_WRONG_DEVICE_ID;
		if(error_code.compareTo("EMPTY_SEED") == 0) return SECIDLIB_ERR_FILE_NOT_FOUND;
		return SECIDLIB_ERR_FAIL;
	}


	/** Returns slot number of most recent installation. User may ignore this info
	 * but programs that need to explicitly reference this slot should obtain this
	 * value outside this module.
	 * @return slot number 1..max
	 */
	public final int globalGetMostRecentInstallationSlot()
	{
		status = SECIDLIB_OK;
		return last_installation_slot;
	}


	private TokenRecord parseSecurIDTokenData(SecurIDTokenData object, String passphrase)
	{
		TokenRecord token_record = new TokenRecord();
		token_record.clear();
		token_record.setSerial(object.getSerialNumber());
		token_record.setRootSeed(object.getDecryptedSeed());
		token_record.setDigits(object.getPrnLength());
		token_record.setTimeStep(object.getPeriodInSeconds());
		token_record.clearFlag1();
		token_record.setName(object.getSerialNumber());
		token_record.clearHidePinEntry();
		token_record.setFlag0();
		token_record.clearFlag3();
		token_record.clearFlag4();
		token_record.setFlag5();
		token_record.clearFlag6();
		token_record.clearFlag7();
		token_record.clearFlag8();
		// tokenGetDeathDate returns this value. The serial number also serves as the
		// token name.
		token_record.deathDate = 1000000;
		return token_record;
	}


	/** Import SecurIDTokenData object; returns status
	 * @param object
	 * @param passphrase
	 * @return Status.
	 */
	public final int tokenImport(SecurIDTokenData object, String passphrase)
	{
		int statusx;
		status = SECIDLIB_OK;
		TokenRecord token_record = parseSecurIDTokenData(object, passphrase);
		if(status != SECIDLIB_OK) return status; // must have failed
		statusx = installNewToken(token_record, passphrase);
		status = statusx;
		return status;
	}
	
	

	/**
	 * Import a token given in string form
	 *
	 *  @param  tokencode  a single token record
	 *  @param  key  passcode to decrypt tokencode.
	 *  @return If successful, SECIDLIB_OK. If unsuccessful, a valid error code.
	 */
	public final int tokenImport(String tokencode, String key)
	{
		TokenParser ctk_parser = null;
		TokenRecord token_record;
		status = SECIDLIB_OK;
		try
		{
			// XML input and strings over 160 characters are refused as TOKEN_BAD_FORMAT without
			// being parsed.
			if(tokencode.startsWith("<?xml version="))
			{
				status = SECIDLIB_ERR_TOKEN_BAD_FORMAT;
				return status;
			}
			if(tokencode.length() > 160) {status = SECIDLIB_ERR_TOKEN_BAD_FORMAT; return status;}
			ctk_parser = new TokenParser();                      // create instance of parser
			token_record = ctk_parser.parseToken(tokencode, key); // Load token encoded as ASCII string
		}
		catch(Exception e)
		{
			// Every parser exception is mapped to a status through its message.
			status = getErrorCode(e);
			return status;
		} // Parsing the token fails
		status = installNewToken(token_record, key);
		return status;
	}

	private int installNewToken(TokenRecord token_record, String key)
	{
		int new_slot = findEmptySlot(); // find first empty slot
		if(new_slot == 0)
		{
			status = SECIDLIB_ERR_DB_FULL;    // error: aborting config action
			return status;
		}
		else
		{
			// This is set before the duplicate check, so it names the chosen slot even when the
			// import then fails.
			last_installation_slot = new_slot; // save slot number for application
		}
		if(token_record == null) return status;
		if(seedIsNotADuplicate(token_record.getSerial()) == false)
		{
			status = SECIDLIB_ERR_DUPLICATE_SEED;
			return status;  // if duplicate seed
		}
		String alias = token_record.getName();  // get name from record
		// A blank alias becomes "Token N" for slot N. An alias longer than 15 characters after
		// trimming is cut to 15.
		if(alias.trim().length() == 0)         // If the alias is blank, return new alias in place of parameter
		{
			alias = "Token "+new_slot;
			token_record.setName(alias);
		}
		else if(alias.trim().length() > 15) // If string is longer than allowed
		{
			alias = alias.trim().substring(0, 15); // Trim to allowed size
			token_record.setName(alias);
		}
		status = SECIDLIB_OK;
		// A duplicate nickname is reported, but the token is still installed and saved.
		if(findTokenByNickname(alias) != 0) status = SECIDLIB_ERR_DUPLICATE_NICKNAME;
		token_record.initializeSeed(key);           // set up internal data base copy of token
		token_record.enabled = true;
		db.token[new_slot] = token_record;
		// The new token becomes active only when no token is active, that is, when the cursor is
		// 0.
		if(db.global.getActiveToken() == 0) db.global.setActiveToken(new_slot);
		db.save();                             // save database
		return status;
	}


	/** Sets the JAD_HAS_BEEN_READ flag
	 *
	 */
	public final int setJadHasBeenReadFlag(boolean flag)
	{
		db.global.setJadRead(flag);
		status = SECIDLIB_OK;
		return SECIDLIB_OK;
	}



	/** Returns the JAD_HAS_BEEN_READ flag
	 *
	 */
	public final boolean getJadHasBeenReadFlag()
	{
		status = SECIDLIB_OK;
		return db.global.isJadRead();
	}


	/** Sets the DST flag
	 * @param flag
	 */
	public final int setUseDaylightSavingsTime(boolean flag)
	{
		db.global.setDaylightSaving(flag);
		status = SECIDLIB_OK;
		return SECIDLIB_OK;
	}



	/** Returns the DST flag
	 * @return flag
	 */
	public final boolean getUseDaylightSavingsTime()
	{
		status = SECIDLIB_OK;
		return db.global.isDaylightSaving();
	}

	/** Updates the display_demo_data flag.
	 * @param flag
	 * @return status
	 */
	public final int setShowDemoFlag(boolean flag)
	{
		db.global.setShowDemo(flag);
		status = SECIDLIB_OK;
		return SECIDLIB_OK;
	}


	/** Retrieves value of showDemo flag
	 * @return true if demo tokens are to appear
	 */
	public final boolean getShowDemoFlag()
	{
		status = SECIDLIB_OK;
		return db.global.isShowDemo();
	}



	/**
	 * Invoke database checkpoint. Using this forces database to save changes.
	 * @return
	 */
	public final int checkpoint()
	{
		db.save();
		status = SECIDLIB_OK;
		return SECIDLIB_OK;
	}


	/**
	 * Clear all slots and data in db
	 * @return value returned by the database
	 */
	public final int clearWholeDatabase()
	{
		for(int i=1; i<11; ++i)
			if(!tag_is_not_valid (i)) db.token[i].clear();
		// This call goes through the slot check, so it moves the cursor only when slot 0 is
		// enabled.
		globalSetActiveToken(0);
		db.save(); // save cleared database
		return db.deleteStore();
	}


}
