package stubs.ctkip;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Stand-in for a CT-KIP provisioning server, for runs and tests on this machine (127.0.0.1 only).
 *
 * <p>It answers the two CT-KIP rounds that both clients send. The MIDlet (002_rsa) posts ClientHello and
 * ClientNonce in the SOAP body; the Android library (001_rsa) wraps them Base64-encoded in a ClientRequest's
 * Request element. Elements are matched by local name, namespace URIs are ignored. Round 1 gets a ServerHello
 * with a fresh RSA key and server nonce R_S; round 2 decrypts the client nonce R_C (RSA-OAEP, SHA-1, MGF1
 * SHA-1), derives the token key K = PRF(R_C, modulus || "Key generation" || R_S) and answers a ServerFinished
 * with a fresh serial number, an expiry date a year ahead, OTPLength 8, TimeInterval 60 and the MAC
 * PRF(K, "MAC 2 Computation" || R_C), where PRF(k, s) = AES-CMAC_k(s || 00000001). Activation codes (the
 * Authorization header) other than those it was started with get "Invalid authorization code".
 *
 * <p>Usage: {@code ProvisioningServer [--https keystore.p12 password] <port> <activation code>...}; with
 * --https it serves https with the key and certificate of the PKCS#12 keystore. Each token issued is printed.
 */
public final class ProvisioningServer {

    static final String PRF = "urn:ctkip-stand-in#prf-aes";

    /** Tokens issued so far: serial number to token key. */
    public final Map<String, byte[]> issued = new ConcurrentHashMap<>();

    private final Set<String> codes;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;

    private static final class Session {
        KeyPair key;
        byte[] modulus, serverNonce;
    }

    public static void main(String[] args) throws Exception {
        int first = args[0].equals("--https") ? 3 : 0;
        ProvisioningServer server = new ProvisioningServer(Integer.parseInt(args[first]),
                Arrays.asList(args).subList(first + 1, args.length), first == 0 ? null : new FileInputStream(args[1]),
                first == 0 ? null : args[2]);
        System.out.println("CT-KIP stand-in at http" + (first == 0 ? "" : "s") + "://127.0.0.1:" + server.port() + "/ctkip");
    }

    /** Serves http, or https when a PKCS#12 keystore is given. */
    public ProvisioningServer(int port, Collection<String> activationCodes, InputStream keystore, String password) throws Exception {
        codes = new HashSet<>(activationCodes);
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (keystore == null) {
            http = HttpServer.create(address, 0);
        } else {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(keystore, password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            http = https;
        }
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
        boolean wrapped = element(body, "ClientRequest") != null;
        String reply;
        try {
            String message = wrapped ? decode(element(body, "Request")) : body;
            String code = exchange.getRequestHeaders().getFirst("Authorization");
            if (code == null || !codes.contains(code)) {
                reply = "<Fault><faultstring>Invalid authorization code</faultstring></Fault>";
            } else if (message.contains("ClientHello")) {
                reply = wrap(wrapped, serverHello(), null);
            } else {
                reply = wrap(wrapped, serverFinished(message), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                        + "<ProvisioningData><PinType>0</PinType><AddPIN>1</AddPIN>"
                        + "<DeviceSerialNumber></DeviceSerialNumber></ProvisioningData>");
            }
        } catch (Exception e) {
            reply = "<Fault><faultstring>" + e + "</faultstring></Fault>";
        }
        byte[] out = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + reply + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        // Every reply goes out with status 200, faults included, and a fault here is an
        // unqualified Fault with only a faultstring. SOAP 1.1 over HTTP sends a fault with status
        // 500, as a Fault in the envelope namespace that carries a faultcode, so a client of this
        // stub can spot faults only by the body.
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream o = exchange.getResponseBody()) {
            o.write(out);
        }
    }

    private String wrap(boolean wrapped, String message, String provisioningData) {
        if (!wrapped) return message;
        return "<ClientResponse><Response>" + encode(message.getBytes(StandardCharsets.UTF_8)) + "</Response>"
                + (provisioningData == null ? "" : "<ProvisioningData>"
                        + encode(provisioningData.getBytes(StandardCharsets.UTF_8)) + "</ProvisioningData>")
                + "</ClientResponse>";
    }

    private String serverHello() throws Exception {
        Session s = new Session();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024, random);
        s.key = generator.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) s.key.getPublic();
        s.modulus = unsigned(pub.getModulus());
        s.serverNonce = bytes(16);
        String id = new BigInteger(64, random).toString(16);
        sessions.put(id, s);
        return "<ServerHello xmlns=\"urn:ctkip-stand-in\""
                + " Status=\"Continue\" Version=\"1.0\" SessionID=\"" + id + "\">"
                + "<KeyType>urn:ctkip-stand-in#AES</KeyType>"
                + "<EncryptionAlgorithm>http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p</EncryptionAlgorithm>"
                + "<MacAlgorithm>" + PRF + "</MacAlgorithm>"
                + "<EncryptionKey><ds:KeyValue xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:RSAKeyValue>"
                + "<ds:Modulus>" + encode(s.modulus) + "</ds:Modulus>"
                + "<ds:Exponent>" + encode(unsigned(pub.getPublicExponent())) + "</ds:Exponent>"
                + "</ds:RSAKeyValue></ds:KeyValue></EncryptionKey>"
                + "<Payload><Nonce>" + encode(s.serverNonce) + "</Nonce></Payload>"
                + "<Extensions><Extension><Session>" + id + "</Session></Extension></Extensions></ServerHello>";
    }

    private String serverFinished(String clientNonce) throws Exception {
        String id = attribute(clientNonce, "SessionID");
        Session s = sessions.remove(id);
        if (s == null) throw new IllegalStateException("unknown session " + id);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.DECRYPT_MODE, s.key.getPrivate());
        byte[] rc = rsa.doFinal(decodeBytes(element(clientNonce, "EncryptedNonce")));
        byte[] key = prf(rc, concat(s.modulus, "Key generation".getBytes(StandardCharsets.US_ASCII), s.serverNonce));
        byte[] mac = prf(key, concat("MAC 2 Computation".getBytes(StandardCharsets.US_ASCII), rc, new byte[0]));
        String serial = String.format("%012d", Math.floorMod(random.nextLong(), 1000000000000L));
        issued.put(serial, key);
        System.out.println("issued token serial " + serial + " key " + hex(key));
        return "<ServerFinished xmlns=\"urn:ctkip-stand-in\""
                + " Status=\"Success\" Version=\"1.0\" SessionID=\"" + id + "\">"
                + "<TokenID>" + encode(bytes(8)) + "</TokenID>"
                + "<KeyID>" + encode(serial.getBytes(StandardCharsets.US_ASCII)) + "</KeyID>"
                + "<KeyExpiryDate>" + LocalDate.now().plusYears(1) + "T00:00:00Z</KeyExpiryDate>"
                + "<ServiceID>ctkip-stand-in</ServiceID><UserID>user</UserID>"
                + "<Data><OTPFormat>Decimal</OTPFormat><OTPLength>8</OTPLength>"
                + "<OTPMode><Time TimeInterval=\"60\"/></OTPMode></Data>"
                + "<Mac MacAlgorithm=\"" + PRF + "\">" + encode(mac) + "</Mac></ServerFinished>";
    }

    /** PRF(k, s) = AES-CMAC_k(s || 00000001). */
    static byte[] prf(byte[] key, byte[] s) {
        CMac cmac = new CMac(AESEngine.newInstance());
        cmac.init(new KeyParameter(key));
        cmac.update(s, 0, s.length);
        cmac.update(new byte[] {0, 0, 0, 1}, 0, 4);
        byte[] out = new byte[16];
        cmac.doFinal(out, 0);
        return out;
    }

    /** The text of the first element with this local name, whatever its prefix, or null. */
    static String element(String xml, String localName) {
        // A regular expression takes the place of an XML parser here. The text comes back raw,
        // with entity references and CDATA sections left as they are. A self-closed element such
        // as <Nonce/> gives null, and with nested elements of the same name the inner end tag
        // closes the match.
        Matcher m = Pattern.compile("<(?:[\\w.-]+:)?" + localName + "(?:\\s[^>]*)?>(.*?)</(?:[\\w.-]+:)?"
                + localName + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    static String attribute(String xml, String name) {
        // The first name="..." pair anywhere in the text is taken, whichever element holds it.
        // Single-quoted values and entity references are not handled as an XML parser would handle
        // them.
        Matcher m = Pattern.compile("\\s" + name + "=\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static byte[] unsigned(BigInteger n) {
        byte[] b = n.toByteArray();
        return b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    private static byte[] concat(byte[] a, byte[] b, byte[] c) {
        byte[] out = Arrays.copyOf(a, a.length + b.length + c.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        System.arraycopy(c, 0, out, a.length + b.length, c.length);
        return out;
    }

    private static String encode(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private static byte[] decodeBytes(String s) {
        return Base64.getMimeDecoder().decode(s);
    }

    private static String decode(String s) {
        return new String(decodeBytes(s), StandardCharsets.UTF_8);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    private static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
