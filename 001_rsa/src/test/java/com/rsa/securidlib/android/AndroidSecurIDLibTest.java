/*
 * Exercises AndroidSecurIDLib under Robolectric with CTF strings built by TestTokens, and checks
 * each code against the code TestTokens computes from the same seed. Each test calls
 * TestTokens.restart() and then builds a fresh library on the application context. Tests that call
 * restart again partway through show that the device id and the stored tokens outlive it. Refusals
 * are checked with assertRefused, which demands the exact exception class.
 */
package com.rsa.securidlib.android;

import static com.rsa.securidlib.android.TestTokens.SEED;
import static com.rsa.securidlib.android.TestTokens.YEAR;
import static com.rsa.securidlib.android.TestTokens.code;
import static com.rsa.securidlib.android.TestTokens.ctf3;
import static org.junit.Assert.*;

import android.content.Context;
import com.rsa.securidlib.ctf.exceptions.CtfExpiredDeathDateException;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.exceptions.DatabaseFullException;
import com.rsa.securidlib.exceptions.DuplicateTokenException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidSecurIDLibTest {
    /**
     * Values for ctf3's PIN-style argument. A PINPAD token folds the PIN into its code, as the PIN
     * test below shows, while a PINLESS token refuses any non-empty PIN.
     */
    static final int PINLESS = 32, PINPAD = 33;
    Context context;
    AndroidSecurIDLib lib;
    /**
     * Expiry in epoch milliseconds, a year ahead, so imported tokens are not refused as expired.
     */
    long expiry = System.currentTimeMillis() + YEAR;

    @Before
    public void start() throws Exception {
        TestTokens.restart();
        context = RuntimeEnvironment.getApplication();
        lib = new AndroidSecurIDLib(context);
    }

    /**
     * A PINLESS, unprotected, unbound token with 8 digits and a 60-second interval. The trailing 0
     * goes in the argument that the date test sets to a past time to provoke
     * CtfExpiredDeathDateException.
     */
    String plain(String serial) throws Exception {
        return ctf3(serial, SEED, 8, 60, PINLESS, null, null, expiry, 0);
    }

    /** Whether the code is the one for now (or for the interval that began while asking). */
    static boolean isCode(String otp, String serial, int digits, int interval, int n, long before) throws Exception {
        // Checking against both the time taken before the call and the time now keeps the test
        // passing when an interval boundary falls between asking for the code and checking it. n
        // is the interval offset: 0 for the current code, 1 for the next.
        return otp.equals(code(SEED, serial, digits, interval, before, n))
                || otp.equals(code(SEED, serial, digits, interval, System.currentTimeMillis(), n));
    }

    /**
     * Passes only when the action throws exactly this class, so a subclass fails the check. fail()
     * throws an AssertionError, which is not an Exception, so it escapes the catch and reports the
     * missing refusal rather than a class mismatch.
     */
    static void assertRefused(Class<? extends Exception> expected, Action action) {
        try {
            action.run();
            fail("expected " + expected.getSimpleName());
        } catch (Exception e) {
            assertEquals(expected, e.getClass());
        }
    }

    interface Action {
        void run() throws Exception;
    }

    @Test
    public void constructsAndKeepsItsDeviceIdAcrossRestarts() throws Exception {
        // A null context must be refused as a bad parameter.
        assertRefused(InvalidParameterException.class, () -> new AndroidSecurIDLib(null));
        assertEquals("2.3.2", lib.getLibraryInfo());
        String id = lib.getDeviceId();
        // The device id is 24 upper-case hex characters.
        assertTrue(id, id.matches("[0-9A-F]{24}"));
        TestTokens.restart();
        // A library built after restart must report the same device id, so the id lasts across
        // restarts.
        assertEquals(id, new AndroidSecurIDLib(context).getDeviceId());
    }

    @Test
    public void importsCtfStringAndGivesCurrentAndNextCodes() throws Exception {
        long before = System.currentTimeMillis();
        // Import returns the serial. An empty byte array serves as the password for a token that
        // has none.
        assertEquals("000123456789", lib.importTokenFromCtf(plain("000123456789"), new byte[0]));
        assertTrue(isCode(lib.getOtp("000123456789", new byte[0]).toString(), "000123456789", 8, 60, 0, before));
        assertTrue(isCode(lib.getNextOtp("000123456789", new byte[0]).toString(), "000123456789", 8, 60, 1, before));
        // A second token with 6 digits and a 30-second interval shows that the digit count and the
        // interval come from the string.
        String six = ctf3("000000000030", SEED, 6, 30, PINLESS, null, null, expiry, 0);
        lib.importTokenFromCtf(six, new byte[0]);
        // before is taken again after the second import, so the window isCode allows starts just
        // before this request.
        before = System.currentTimeMillis();
        assertTrue(isCode(lib.getOtp("000000000030", new byte[0]).toString(), "000000000030", 6, 30, 0, before));
    }

    @Test
    public void ctfImportChecksPasswordBindingChecksumAndDates() throws Exception {
        String secret = ctf3("000000000001", SEED, 8, 60, PINLESS, "secret", null, expiry, 0);
        // The password check is case-sensitive, so "secreT" is refused.
        assertRefused(CtfPasswordIncorrectException.class, () -> lib.importTokenFromCtf(secret, "secreT".getBytes()));
        assertEquals("000000000001", lib.importTokenFromCtf(secret, "secret".getBytes()));
        // This token is bound to a device id that is not this device's, so the import must fail.
        String elsewhere = ctf3("000000000002", SEED, 8, 60, PINLESS, null, "ABCDEF0123456789ABCDEF01", expiry, 0);
        assertRefused(InvalidDeviceBindingException.class, () -> lib.importTokenFromCtf(elsewhere, new byte[0]));
        String here = ctf3("000000000003", SEED, 8, 60, PINLESS, "pw", lib.getDeviceId(), expiry, 0);
        assertEquals("000000000003", lib.importTokenFromCtf(here, "pw".getBytes()));
        // Undoes the URL encoding and the Base64, flips the low bit of byte 100 and encodes again,
        // so only the checksum can notice the change.
        byte[] raw = Base64.getDecoder().decode(URLDecoder.decode(plain("000000000004"), "UTF-8"));
        raw[100] ^= 1;
        String typo = URLEncoder.encode(Base64.getEncoder().encodeToString(raw), "UTF-8");
        assertRefused(CtfTypoChecksumException.class, () -> lib.importTokenFromCtf(typo, new byte[0]));
        long past = System.currentTimeMillis() - 1000;
        // A past time in the last argument trips the death-date check, while a past expiry in the
        // earlier argument gives ExpiredTokenException.
        assertRefused(CtfExpiredDeathDateException.class, () -> lib.importTokenFromCtf(ctf3("000000000005", SEED, 8, 60, PINLESS, null, null, expiry, past), new byte[0]));
        assertRefused(ExpiredTokenException.class, () -> lib.importTokenFromCtf(ctf3("000000000006", SEED, 8, 60, PINLESS, null, null, past, 0), new byte[0]));
        // Only serials 000000000001 and 000000000003 were accepted; no refused import left
        // anything stored.
        assertEquals(2, Collections.list(lib.getTokenList()).size());
    }

    @Test
    public void refusesDuplicatesAndAnEleventhToken() throws Exception {
        // Fills the store with serials 000000000010 to 000000000019.
        for (int i = 0; i < 10; i++) lib.importTokenFromCtf(plain("00000000001" + i), new byte[0]);
        assertRefused(DatabaseFullException.class, () -> lib.importTokenFromCtf(plain("000000000020"), new byte[0]));
        // Freeing a slot makes sure the next refusal comes from the duplicate check and not from
        // the full store.
        lib.deleteToken("000000000019");
        assertRefused(DuplicateTokenException.class, () -> lib.importTokenFromCtf(plain("000000000010"), new byte[0]));
    }

    @Test
    public void listsRenamesDisablesAndDeletesTokens() throws Exception {
        lib.importTokenFromCtf(plain("000000000007"), new byte[0]);
        // Surrounding spaces are trimmed, so the stored nickname is "Work". A name that is blank
        // after trimming, or one of 33 characters, is refused.
        lib.setTokenNickname("000000000007", "  Work  ");
        assertRefused(InvalidParameterException.class, () -> lib.setTokenNickname("000000000007", "   "));
        assertRefused(InvalidParameterException.class, () -> lib.setTokenNickname("000000000007", "x".repeat(33)));
        assertRefused(TokenNotFoundException.class, () -> lib.setTokenNickname("000000000008", "Home"));
        lib.disableToken("000000000007");
        List<?> tokens = Collections.list(lib.getTokenList());
        TokenMetadata token = (TokenMetadata) tokens.get(0);
        assertEquals("000000000007", token.getSerialNumber());
        assertEquals("Work", token.getNickname());
        // A disabled token still appears in the list, with getDisabled() returning 1.
        assertEquals(1, token.getDisabled());
        lib.deleteToken("000000000007");
        assertTrue(Collections.list(lib.getTokenList()).isEmpty());
        assertRefused(TokenNotFoundException.class, () -> lib.deleteToken("000000000007"));
    }

    @Test
    public void appliesPinByPinStyleAndRefusesCodesPastExpiry() throws Exception {
        lib.importTokenFromCtf(ctf3("000000000009", SEED, 8, 60, PINPAD, null, null, expiry, 0), new byte[0]);
        long before = System.currentTimeMillis();
        // With PIN "1234" on an 8-digit PINPAD token, each PIN digit is added without carry to one
        // of the last four code digits. The loop undoes that: a passcode digit 0 at position 4
        // becomes (0 + 10 - 1) % 10 = 9.
        String passcode = lib.getOtp("000000000009", "1234".getBytes()).toString();
        StringBuilder code = new StringBuilder(passcode);
        for (int i = 0; i < 4; i++) code.setCharAt(4 + i, (char) ('0' + (passcode.charAt(4 + i) - '0' + 10 - (i + 1)) % 10));
        assertTrue(passcode, isCode(code.toString(), "000000000009", 8, 60, 0, before));
        lib.importTokenFromCtf(ctf3("000000000012", SEED, 6, 60, PINPAD, null, null, expiry, 0), new byte[0]);
        before = System.currentTimeMillis();
        // On a 6-digit token, the last six digits of an 8-digit PIN (3 to 8) are added to the six
        // code digits, so position i subtracts i + 3. A passcode digit 2 at position 0 gives (2 +
        // 10 - 3) % 10 = 9.
        String six = lib.getOtp("000000000012", "12345678".getBytes()).toString();
        code = new StringBuilder(six);
        for (int i = 0; i < 6; i++) code.setCharAt(i, (char) ('0' + (six.charAt(i) - '0' + 10 - (i + 3)) % 10));
        assertTrue(six, isCode(code.toString(), "000000000012", 6, 60, 0, before));
        // PINs of 3 and 9 digits are refused, while the 4-digit and 8-digit PINs above were
        // accepted.
        assertRefused(InvalidPinLengthException.class, () -> lib.getOtp("000000000009", "123".getBytes()));
        assertRefused(InvalidPinLengthException.class, () -> lib.getOtp("000000000009", "123456789".getBytes()));
        // This token expires 30 seconds from now: it still gives its current code but refuses the
        // next one.
        lib.importTokenFromCtf(ctf3("000000000010", SEED, 8, 60, PINLESS, null, null, System.currentTimeMillis() + 30000, 0), new byte[0]);
        // A PINLESS token refuses a non-empty PIN.
        assertRefused(InvalidPinException.class, () -> lib.getOtp("000000000010", "1234".getBytes()));
        lib.getOtp("000000000010", new byte[0]);
        assertRefused(ExpiredTokenException.class, () -> lib.getNextOtp("000000000010", new byte[0]));
    }

    @Test
    public void storedTokenSurvivesRestart() throws Exception {
        // A token imported before the restart must still give correct codes from a new instance.
        lib.importTokenFromCtf(plain("000000000011"), new byte[0]);
        TestTokens.restart();
        AndroidSecurIDLib again = new AndroidSecurIDLib(context);
        long before = System.currentTimeMillis();
        assertTrue(isCode(again.getOtp("000000000011", new byte[0]).toString(), "000000000011", 8, 60, 0, before));
    }
}
