/*
 * Checks version-2 CTF strings made by TestTokens.ctf2 and the URI validators of
 * AndroidSecurIDLib, each test running on a fresh library after TestTokens.restart(). Imports are
 * judged by their codes and by the stored TokenMetadata, and refusals by assertRefused's
 * exact-class check.
 */
package com.rsa.securidlib.android;

import static com.rsa.securidlib.android.AndroidSecurIDLibTest.assertRefused;
import static com.rsa.securidlib.android.TestTokens.SEED;
import static com.rsa.securidlib.android.TestTokens.ctf2;
import static org.junit.Assert.*;

import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CtfLegacyAndUriTest {
    /** Days from 2000-01-01 to a year from now. */
    static final int EXPIRY = (int) ((System.currentTimeMillis() - 946684800000L) / 86400000L) + 365;
    AndroidSecurIDLib lib;

    @Before
    public void start() throws Exception {
        TestTokens.restart();
        lib = new AndroidSecurIDLib(RuntimeEnvironment.getApplication());
    }

    @Test
    public void importsVersion2StringsWithPasswordAndBinding() throws Exception {
        long before = System.currentTimeMillis();
        // ctf2 takes the expiry as that day count, where ctf3 takes milliseconds. Its boolean
        // argument picks the PIN style, and true gives type 33, as checked below.
        assertEquals("000123456789", lib.importTokenFromCtf(ctf2("000123456789", SEED, 8, 60, false, null, null, EXPIRY), new byte[0]));
        assertTrue(AndroidSecurIDLibTest.isCode(lib.getOtp("000123456789", new byte[0]).toString(), "000123456789", 8, 60, 0, before));
        assertEquals("000000000002", lib.importTokenFromCtf(ctf2("000000000002", SEED, 6, 30, true, "secret", lib.getDeviceId(), EXPIRY), "secret".getBytes()));
        List<?> tokens = Collections.list(lib.getTokenList());
        // The list order is not relied on, so the bound token is picked by its serial.
        TokenMetadata bound = (TokenMetadata) (((TokenMetadata) tokens.get(0)).getSerialNumber().equals("000000000002") ? tokens.get(0) : tokens.get(1));
        assertEquals(6, bound.getLength());
        assertEquals(30, bound.getInterval());
        assertEquals(33, bound.getType());
        // The stored binding data is the device id that the string was bound to.
        assertEquals(lib.getDeviceId(), bound.getDeviceBindingData());
    }

    @Test
    public void refusesWrongChecksumPasswordAndDevice() throws Exception {
        String secret = ctf2("000000000003", SEED, 8, 60, false, "secret", null, EXPIRY);
        // Swaps the character at position 40 between '0' and '1'. The right password is given, so
        // only the checksum can refuse it.
        String typo = secret.substring(0, 40) + (secret.charAt(40) == '0' ? '1' : '0') + secret.substring(41);
        assertRefused(CtfTypoChecksumException.class, () -> lib.importTokenFromCtf(typo, "secret".getBytes()));
        assertRefused(CtfPasswordIncorrectException.class, () -> lib.importTokenFromCtf(secret, "secreT".getBytes()));
        String elsewhere = ctf2("000000000004", SEED, 8, 60, false, null, "ABCDEF0123456789ABCDEF01", EXPIRY);
        assertRefused(InvalidDeviceBindingException.class, () -> lib.importTokenFromCtf(elsewhere, new byte[0]));
    }

    @Test
    public void checksCtfAndCtkipUris() throws Exception {
        String v2 = ctf2("000000000005", SEED, 8, 60, false, null, null, EXPIRY);
        assertTrue(lib.isValidCtfFormat("com.rsa.securid://ctf?ctfData=" + v2));
        assertTrue(lib.isValidCtfFormat("http://127.0.0.1/securid/ctf?ctfdata=" + v2));
        // Refused forms: https with that host, an extra parameter after the data, and data missing
        // its first character.
        assertFalse(lib.isValidCtfFormat("https://ctf?ctfData=" + v2));
        assertFalse(lib.isValidCtfFormat("com.rsa.securid://ctf?ctfData=" + v2 + "&x=1"));
        assertFalse(lib.isValidCtfFormat("com.rsa.securid://ctf?ctfData=" + v2.substring(1)));
        // For CT-KIP, url must come before activationCode, and an optional scheme parameter placed
        // before url may be https.
        assertTrue(lib.isValidCtkipFormat("com.rsa.securid://ctkip?url=http://host/ctkip&activationCode=12345678"));
        assertTrue(lib.isValidCtkipFormat("com.rsa.securid://ctkip?scheme=https&url=host/ctkip"));
        assertFalse(lib.isValidCtkipFormat("com.rsa.securid://ctkip?activationCode=12345678&url=http://host/ctkip"));
        // A scheme of ftp is refused, and so is a trailing '&'.
        assertFalse(lib.isValidCtkipFormat("com.rsa.securid://ctkip?scheme=ftp&url=host/ctkip"));
        assertFalse(lib.isValidCtkipFormat("com.rsa.securid://ctkip?url=http://host/ctkip&"));
    }
}
