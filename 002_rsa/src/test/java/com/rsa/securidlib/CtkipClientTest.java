/*
 * Plays the server's side of CT-KIP against CtkipClient. It builds a ServerHello from a fresh RSA
 * key and decrypts the client's OAEP-encrypted nonce R_C with the private key. Then it computes
 * the token key and the ServerFinished MAC with BouncyCastle's CMac instead of the library's own
 * code. The client must end with that key, key ID and session, and refuse a MAC with one bit
 * flipped while holding no shared key. A client started to renew a key must refuse a ServerHello
 * without a MAC.
 */
package com.rsa.securidlib;

import static org.junit.Assert.*;

import com.rsa.ctkip.toolkit.common.CTKIPException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

/** The client's side of CT-KIP against server messages built here, with an independent AES-CMAC. */
public class CtkipClientTest {

    /**
     * The parts are fed in order, then 00000001, and the full 16-byte CMac is returned, which
     * matches CtkipKdf with len 16.
     */
    static byte[] prf(byte[] key, byte[]... parts) {
        CMac cmac = new CMac(AESEngine.newInstance());
        cmac.init(new KeyParameter(key));
        for (byte[] p : parts) cmac.update(p, 0, p.length);
        cmac.update(new byte[] {0, 0, 0, 1}, 0, 4);
        byte[] out = new byte[16];
        cmac.doFinal(out, 0);
        return out;
    }

    static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    @Test
    public void derivesTheTokenKeyAndRefusesAWrongServerMac() throws Exception {
        // The first round uses the right MAC and the second one a flipped bit; each round gets a
        // fresh key pair and client.
        for (boolean rightMac : new boolean[] {true, false}) {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(1024);
            KeyPair kp = g.generateKeyPair();
            RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
            byte[] modulus = pub.getModulus().toByteArray();
            // BigInteger.toByteArray adds a leading zero byte when the top bit is set; dropping it
            // keeps the bytes sent in the ServerHello equal to those derived with here.
            modulus = modulus[0] == 0 ? Arrays.copyOfRange(modulus, 1, modulus.length) : modulus;
            byte[] rs = new byte[16];
            Arrays.fill(rs, (byte) 7);
            CtkipClient client = new CtkipClient();
            assertTrue(client.buildClientHello().contains("xmlenc#rsa-oaep-mgf1p"));
            String hello = "<ServerHello Status=\"Continue\" Version=\"1.0\" SessionID=\"s1\">"
                    + "<ds:Modulus>" + b64(modulus) + "</ds:Modulus><ds:Exponent>"
                    + b64(pub.getPublicExponent().toByteArray()) + "</ds:Exponent><Nonce>" + b64(rs) + "</Nonce></ServerHello>";
            String nonce = client.handleResponse(hello);
            assertTrue(nonce.contains("SessionID=\"s1\""));
            Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            rsa.init(Cipher.DECRYPT_MODE, kp.getPrivate());
            // 25 is the length of the opening EncryptedNonce tag, so enc is the Base64 text
            // between the two tags.
            String enc = nonce.substring(nonce.indexOf("<EncryptedNonce xmlns=\"\">") + 25, nonce.indexOf("</EncryptedNonce>"));
            byte[] rc = rsa.doFinal(Base64.getDecoder().decode(enc));
            byte[] key = prf(rc, modulus, "Key generation".getBytes(), rs);
            byte[] mac = prf(key, "MAC 2 Computation".getBytes(), rc);
            if (!rightMac) mac[15] ^= 1;
            String finished = "<ServerFinished Status=\"Success\"><KeyID>" + b64("000000000077".getBytes())
                    + "</KeyID><OTPMode><Time TimeInterval=\"60\"/></OTPMode><Mac>" + b64(mac) + "</Mac></ServerFinished>";
            if (rightMac) {
                assertNull(client.handleResponse(finished));
                assertArrayEquals(key, client.sharedKey);
                assertEquals("000000000077", client.get_key_id());
                assertEquals("s1", client.get_session_id());
                CtkipClient regenerating = new CtkipClient();
                // Started with a key ID and an existing key, the client expects a renewal
                // ServerHello carrying a MAC, and this hello has none.
                regenerating.start("000000000077".getBytes(), key);
                try {
                    regenerating.handleResponse(hello);
                    fail("took a server hello without its MAC");
                } catch (CTKIPException e) {
                    assertEquals("No MAC in serverHello packet", e.getMessage());
                }
            } else {
                try {
                    client.handleResponse(finished);
                    fail("accepted a wrong MAC");
                } catch (CTKIPException e) {
                    assertNull(client.sharedKey);
                }
            }
        }
    }
}
