/*
 * Tests importing token batches into the library, built in the test by SdtidFiles and written
 * under SEED. Each batch arrives either as bytes or as a file, with or without a password. Each
 * test first clears the process-wide statics with TestTokens.restart and then builds a fresh
 * library on the Robolectric application. Successful imports are checked through the stored
 * metadata. Refused imports are checked through the exception that assertRefused expects.
 */
package com.rsa.securidlib.android;

import static com.rsa.securidlib.android.AndroidSecurIDLibTest.assertRefused;
import static com.rsa.securidlib.android.TestTokens.SEED;
import static org.junit.Assert.*;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.sdtid.KeyDeriver;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdtidImportTest {
    AndroidSecurIDLib lib;

    @Before
    public void start() throws Exception {
        // Must run before the constructor, so the new library does not pick up a store, crypto
        // provider or cached device id from an earlier test.
        TestTokens.restart();
        lib = new AndroidSecurIDLib(RuntimeEnvironment.getApplication());
    }

    /**
     * Overwrites the named file under the application's files directory and returns its path. Only
     * the name changes between the accepted .sdtid and .RSATS cases and the refused token.xml
     * case.
     */
    String file(String name, byte[] content) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(f.toPath(), content);
        return f.getPath();
    }

    /**
     * Scans the whole token list. It returns null when no serial matches, so the chained getters
     * in the tests would then throw NullPointerException.
     */
    TokenMetadata token(String serial) throws Exception {
        for (Object t : Collections.list(lib.getTokenList())) {
            if (((TokenMetadata) t).getSerialNumber().equals(serial)) return (TokenMetadata) t;
        }
        return null;
    }

    @Test
    public void importsDataAndFilesWithOrWithoutPassword() throws Exception {
        SdtidFiles batch = new SdtidFiles("000123456789", 1).signed();
        // Taken before the import, so isCode can accept a code from the interval at or after this
        // moment.
        long before = System.currentTimeMillis();
        assertEquals("000123456789", lib.importTokenFromData(batch.write(SEED, "pass1234"), "pass1234".getBytes()));
        assertTrue(AndroidSecurIDLibTest.isCode(lib.getOtp("000123456789", new byte[0]).toString(), "000123456789", 8, 60, 0, before));
        assertEquals("Batch token", token("000123456789").getNickname());
        assertEquals(32, token("000123456789").getType());
        SdtidFiles plain = new SdtidFiles("000000000002", 1);
        // This batch is unsigned and takes its certificate from KeyDeriver. It is written with an
        // empty password and imported with an empty byte array.
        plain.certificate = new KeyDeriver(null, null).knownCertificate;
        // The header defaults set here come back as the stored metadata: six digits appear as
        // getLength 6.
        plain.header.put("DefDigits", "6");
        plain.header.put("DefAddPIN", "1");
        plain.header.put("DefPinType", "0");
        assertEquals("000000000002", lib.importTokenFromFile(file("plain.sdtid", plain.write(SEED, "")), new byte[0]));
        assertEquals(6, token("000000000002").getLength());
        assertEquals(33, token("000000000002").getType());
        SdtidFiles latin = new SdtidFiles("000000000003", 1).signed();
        // The nickname uses a character outside ASCII, so it reads back intact only if the file is
        // decoded with the encoding the batch declares.
        latin.encoding = "ISO-8859-1";
        latin.token.put("Nickname", "Caf\u00e9");
        assertEquals("000000000003", lib.importTokenFromFile(file("latin.RSATS", latin.write(SEED, "pw")), "pw".getBytes()));
        assertEquals("Caf\u00e9", token("000000000003").getNickname());
    }

    @Test
    public void refusesWrongPasswordMacSignatureExtensionDateAndDevice() throws Exception {
        SdtidFiles batch = new SdtidFiles("000000000004", 1).signed();
        byte[] good = batch.write(SEED, "pass1234");
        // A password one character off is refused as a decryption failure. A clone is passed so
        // that good stays as written for the cases below.
        assertRefused(DecryptFailException.class, () -> lib.importTokenFromData(good.clone(), "pass1235".getBytes()));
        String text = new String(good, "UTF-8");
        // Editing a header value after the batch was written leaves its MAC stale, and this is
        // reported as DecryptFailException too.
        byte[] tamperedMac = text.replace("<DefDigits>8<", "<DefDigits>6<").getBytes("UTF-8");
        assertRefused(DecryptFailException.class, () -> lib.importTokenFromData(tamperedMac, "pass1234".getBytes()));
        // "<BatchSignature>" is 16 characters, so +20 lands four characters into the signature
        // text. Swapping 'A' and 'B' guarantees that character really changes.
        int sig = text.indexOf("<BatchSignature>") + 20;
        byte[] badSignature = (text.substring(0, sig) + (text.charAt(sig) == 'A' ? 'B' : 'A') + text.substring(sig + 1)).getBytes("UTF-8");
        assertRefused(DecryptFailException.class, () -> lib.importTokenFromData(badSignature, "pass1234".getBytes()));
        // These are the same valid bytes, refused only because of the file name.
        assertRefused(TokenImportFailureException.class, () -> lib.importTokenFromFile(file("token.xml", good), "pass1234".getBytes()));
        // The header map is changed in place, so every later write of batch carries this and the
        // following puts.
        batch.header.put("DefDeath", "2020/12/31");
        assertRefused(ExpiredTokenException.class, () -> lib.importTokenFromData(batch.write(SEED, ""), new byte[0]));
        batch.header.put("DefDeath", "2099/12/31");
        batch.token.put("DeviceSerialNumber", "ABCDEF0123456789ABCDEF01");
        assertRefused(InvalidDeviceBindingException.class, () -> lib.importTokenFromData(batch.write(SEED, ""), new byte[0]));
        // A binding equal to this device's own id is accepted, so the earlier refusal came from
        // the mismatch alone.
        batch.token.put("DeviceSerialNumber", lib.getDeviceId());
        assertEquals("000000000004", lib.importTokenFromData(batch.write(SEED, ""), new byte[0]));
    }
}
