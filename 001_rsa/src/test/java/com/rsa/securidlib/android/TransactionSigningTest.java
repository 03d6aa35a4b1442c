/*
 * Tests transaction signing against values computed independently by SigningKeys from the same
 * SEED and serial. Before each test the statics are reset and two tokens are imported: a signing
 * token allowed two signatures, and a plain token that cannot sign. One test signs a raw challenge
 * and checks the counters, including after a second restart. Another reads and signs transaction
 * data packages. The last compares the signing token's codes with its key tree.
 */
package com.rsa.securidlib.android;

import static com.rsa.securidlib.android.AndroidSecurIDLibTest.assertRefused;
import static com.rsa.securidlib.android.SigningKeys.blocks;
import static com.rsa.securidlib.android.SigningKeys.cmac;
import static com.rsa.securidlib.android.SigningKeys.concat;
import static com.rsa.securidlib.android.SigningKeys.shortForm;
import static com.rsa.securidlib.android.TestTokens.SEED;
import static org.junit.Assert.*;

import com.rsa.securidlib.TransactionSignature;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidTokenOperationException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransactionSigningTest {
    /**
     * Twelve digits, because SigningKeys packs the serial into 6 BCD bytes.
     */
    static final String SIGNER = "000123456789";
    AndroidSecurIDLib lib;
    SigningKeys keys = new SigningKeys(SEED, SIGNER);

    @Before
    public void start() throws Exception {
        TestTokens.restart();
        lib = new AndroidSecurIDLib(RuntimeEnvironment.getApplication());
        SdtidFiles signing = new SdtidFiles(SIGNER, 4).signed();
        // With the limit at 2, the third signature in the first test is refused.
        signing.token.put("MaxTxCounter", "2");
        lib.importTokenFromData(signing.write(SEED, ""), new byte[0]);
        lib.importTokenFromData(new SdtidFiles("000000000002", 1).signed().write(SEED, ""), new byte[0]);
    }

    @Test
    public void signsChallengesWithinTheHourlyLimitAndKeepsTheCounters() throws Exception {
        assertTrue(lib.supportsTransactionSigning(SIGNER));
        assertFalse(lib.supportsTransactionSigning("000000000002"));
        // This serial was never imported, so the lookups below fail with TokenNotFoundException
        // rather than an operation error.
        assertFalse(lib.supportsTransactionSigning("000000000003"));
        assertRefused(InvalidTokenOperationException.class, () -> lib.getTokenMaxTxCount("000000000002"));
        assertRefused(TokenNotFoundException.class, () -> lib.getTokenSignatureCount("000000000003"));
        assertEquals(2, lib.getTokenMaxTxCount(SIGNER));
        assertEquals(0, lib.getTokenSignatureCount(SIGNER));
        assertEquals(1577836800000L, lib.getTokenLastSignatureDate(SIGNER));
        byte[] challenge = "pay 10 to 42".getBytes();
        Date now = new Date();
        TransactionSignature first = lib.generateSignature(SIGNER, "1234".getBytes(), challenge.clone());
        // Expected result: a CMAC under the variant-1 key for this hour, computed over the
        // serial-plus-PIN block, the date-plus-counter block, and then the raw challenge.
        byte[] expected = cmac(keys.key(1, now), concat(concat(blocks(SIGNER, "1234".getBytes(), now, 32768)), challenge));
        assertEquals(shortForm(expected), first.shortSignature);
        assertEquals(32, first.longSignature.length());
        assertEquals(1, lib.getTokenSignatureCount(SIGNER));
        assertTrue(System.currentTimeMillis() - lib.getTokenLastSignatureDate(SIGNER) < 60000);
        // The count of 1 survives the reset, so it comes from stored data rather than the cleared
        // statics.
        TestTokens.restart();
        lib = new AndroidSecurIDLib(RuntimeEnvironment.getApplication());
        assertEquals(1, lib.getTokenSignatureCount(SIGNER));
        assertNotEquals(first.shortSignature, lib.generateSignature(SIGNER, "1234".getBytes(), challenge.clone()).shortSignature);
        assertEquals(2, lib.getTokenSignatureCount(SIGNER));
        // Two signatures have been made, which matches the maximum, so a third is refused.
        assertRefused(InvalidTokenOperationException.class, () -> lib.generateSignature(SIGNER, "1234".getBytes(), challenge.clone()));
    }

    @Test
    public void readsAndSignsTransactionDataPackages() throws Exception {
        // This moment formats as the KeyTime written in the fields below.
        Date keyTime = new Date(1767225600000L);
        byte[] tdp = keys.tdp(keyTime, SIGNER, "TX-1", "pay 10 to 42".getBytes(), false);
        HashMap<?, ?> data = lib.getDataFromTdp(tdp.clone());
        assertEquals("pay 10 to 42", new String((byte[]) data.get("tdpTransactionData")));
        assertEquals("TX-1", new String((byte[]) data.get("tdpTransactionID")));
        assertEquals("2.0", new String((byte[]) data.get("tdpVersion")));
        TransactionSignature signature = lib.generateSignatureForTdp("1234".getBytes(), tdp.clone());
        String text = new String(tdp, "UTF-8");
        // The IV and ciphertext are copied from the package text, so the expected MAC input
        // matches the one the library sees byte for byte.
        String[][] fields = {{"KeyTime", "2026-01-01T00:00:00Z"}, {"SerialNumber", SIGNER}, {"PayloadName", "TX-1"},
                {"InitializationVector", between(text, "InitializationVector")}, {"EncryptedTransactionData", between(text, "EncryptedTransactionData")}};
        // This is the same construction as for a raw challenge. The difference is that the key and
        // date block come from the package's KeyTime and not the current hour, and the signed data
        // is the package's MAC input.
        byte[] expected = cmac(keys.key(1, keyTime), concat(concat(blocks(SIGNER, "1234".getBytes(), keyTime, 32768)), SigningKeys.macInput(fields)));
        assertEquals(shortForm(expected), signature.shortSignature);
        byte[] tampered = keys.tdp(keyTime, SIGNER, "TX-1", "pay 10 to 42".getBytes(), true);
        // A single flipped MAC bit is refused both by reading and by signing.
        assertRefused(SecurIDLibException.class, () -> lib.getDataFromTdp(tampered.clone()));
        assertRefused(InvalidParameterException.class, () -> lib.generateSignatureForTdp("1234".getBytes(), tampered.clone()));
        // A correctly MACed package naming a serial that was never imported.
        byte[] other = keys.tdp(keyTime, "000000000099", "TX-1", "x".getBytes(), false);
        assertRefused(TokenNotFoundException.class, () -> lib.generateSignatureForTdp("1234".getBytes(), other));
        assertRefused(InvalidParameterException.class, () -> lib.generateSignatureForTdp("1234".getBytes(), new byte[4097]));
    }

    @Test
    public void signingTokenCodesComeFromItsKeyTree() throws Exception {
        // Comparing with the codes at both `before` and now tolerates a call that crosses an
        // interval boundary.
        long before = System.currentTimeMillis();
        String otp = lib.getOtp(SIGNER, new byte[0]).toString();
        assertTrue(otp, otp.equals(code(before)) || otp.equals(code(System.currentTimeMillis())));
    }

    /** The code of the 60-second interval at timeMs: CMAC under the window's key, 4 bytes per interval. */
    String code(long timeMs) throws Exception {
        // Windows are 240 seconds, four 60-second intervals. The window's hour picks the variant-0
        // key. The counter is the window's minute / 4 × 16; for example, minute 8 gives 32. The
        // first block carries SEED's first 10 bytes as its extra data.
        long seconds = timeMs / 1000;
        Date window = new Date(seconds / 240 * 240 * 1000);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTime(window);
        byte[] raw = cmac(keys.key(0, window), concat(blocks(SIGNER, SEED, window, c.get(Calendar.MINUTE) / 4 * 16)));
        // For example, seconds % 240 = 130 gives index 2, which reads bytes 8 to 11 of the CMAC.
        int index = (int) (seconds % 240 / 60);
        return String.format("%08d", (ByteBuffer.wrap(raw, 4 * index, 4).getInt() & 0xFFFFFFFFL) % 100000000L);
    }

    static String between(String text, String tag) {
        // Returns the text of the first <p:tag> element. The 4 accounts for "<p:" and ">".
        return text.substring(text.indexOf("<p:" + tag + ">") + tag.length() + 4, text.indexOf("</p:" + tag + ">"));
    }
}
