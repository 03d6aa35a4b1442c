/*
 * Imports tokens over CT-KIP from a local stub ProvisioningServer. The server accepts activation
 * code 12345678 and records each issued key by serial in server.issued. The URL is built from the
 * port the server picked, @After stops the server, and an imported token's codes are checked
 * against TestTokens.code over the issued key.
 */
package com.rsa.securidlib.android;

import static com.rsa.securidlib.android.AndroidSecurIDLibTest.assertRefused;
import static org.junit.Assert.*;

import com.rsa.ctkip.exceptions.CtkipCommunicationException;
import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeException;
import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeLengthException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlLengthException;
import com.rsa.ctkip.exceptions.CtkipOpenConnectionException;
import com.rsa.ctkip.exceptions.CtkipUntrustedCertException;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.ctkip.ProvisioningServer;

@RunWith(RobolectricTestRunner.class)
public class CtkipImportTest {
    AndroidSecurIDLib lib;
    ProvisioningServer server;
    String url;

    @Before
    public void start() throws Exception {
        TestTokens.restart();
        lib = new AndroidSecurIDLib(RuntimeEnvironment.getApplication());
        // Port 0 lets the system choose a free port. The null keystore and password give the
        // plain-http server that the url below points to; the HTTPS test passes a keystore
        // instead.
        server = new ProvisioningServer(0, Arrays.asList("12345678"), null, null);
        url = "http://127.0.0.1:" + server.port() + "/ctkip";
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void importsTokenIssuedByTheServer() throws Exception {
        String serial = lib.importTokenFromCtkip(url, "12345678", false);
        // The import counts only if the server actually issued a key for the returned serial.
        byte[] key = server.issued.get(serial);
        assertNotNull(serial, key);
        TokenMetadata token = (TokenMetadata) Collections.list(lib.getTokenList()).get(0);
        assertEquals(8, token.getLength());
        assertEquals(60, token.getInterval());
        long before = System.currentTimeMillis();
        String otp = lib.getOtp(serial, new byte[0]).toString();
        // Either the interval before the call or the current one is accepted, in case an interval
        // boundary passes in between.
        assertTrue(otp.equals(TestTokens.code(key, serial, 8, 60, before, 0))
                || otp.equals(TestTokens.code(key, serial, 8, 60, System.currentTimeMillis(), 0)));
    }

    @Test
    public void refusesBadUrlsCodesAndUnreachableServers() throws Exception {
        // A wrong activation code is refused, and the server issues nothing.
        assertRefused(CtkipInvalidActivationCodeException.class, () -> lib.importTokenFromCtkip(url, "87654321", false));
        assertTrue(server.issued.isEmpty());
        assertRefused(CtkipInvalidUrlLengthException.class, () -> lib.importTokenFromCtkip("", "12345678", false));
        assertRefused(CtkipInvalidUrlException.class, () -> lib.importTokenFromCtkip("ftp://127.0.0.1/ctkip", "12345678", false));
        // A 41-character activation code is refused for its length.
        assertRefused(CtkipInvalidActivationCodeLengthException.class, () -> lib.importTokenFromCtkip(url, "1".repeat(41), false));
        int closed;
        // Binding a socket on port 0 and then closing it yields a port with nothing listening, so
        // the connection fails. The failure may come at opening or during the exchange, so either
        // class is accepted. The AssertionError from fail() is not caught by the multi-catch.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        try {
            lib.importTokenFromCtkip("http://127.0.0.1:" + closed + "/ctkip", "12345678", false);
            fail();
        } catch (CtkipCommunicationException | CtkipOpenConnectionException expected) {
        }
    }

    @Test
    public void httpsTrustsASelfSignedServerOnlyWhenAskedTo() throws Exception {
        ProvisioningServer https = new ProvisioningServer(0, Arrays.asList("12345678"), getClass().getResourceAsStream("/local.p12"), "changeit");
        try {
            String secure = "https://127.0.0.1:" + https.port() + "/ctkip";
            // The server's certificate from local.p12 is self-signed. With false the import is
            // refused; with true it goes through and the server records the key.
            assertRefused(CtkipUntrustedCertException.class, () -> lib.importTokenFromCtkip(secure, "12345678", false));
            assertNotNull(https.issued.get(lib.importTokenFromCtkip(secure, "12345678", true)));
        } finally {
            https.stop();
        }
    }
}
