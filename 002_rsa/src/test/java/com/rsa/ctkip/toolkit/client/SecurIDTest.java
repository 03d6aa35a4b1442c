/*
 * Drives the SecurID MIDlet through MidletDriver and checks what it shows against codes computed
 * here with SecurIdToken. Each test starts the MIDlet, mostly on an emptied record store with the
 * licence accepted, and works its screens. The @After method then stops it so its timer does not
 * run on into the next test. Restarts with fresh set to false show what the file record store
 * kept. Expected tokencodes come from isCodeNow, which accepts the current or the previous minute,
 * and addPin turns passcodes back into tokencodes.
 */
package com.rsa.ctkip.toolkit.client;

import static org.junit.Assert.*;

import com.rsa.securidlib.NumericTokens;
import com.rsa.securidlib.SecurIdToken;
import com.rsa.tcgen.ISOTime;
import stubs.ctkip.ProvisioningServer;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/** The MIDlet's jobs, each run in MicroEmulator the way a user works the phone. */
public class SecurIDTest {

    /**
     * Seed of every numeric token the tests install, except the second token in
     * selectTokenSwitchesTheActiveToken.
     */
    static final byte[] SEED = {0x00, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77,
            (byte) 0x88, (byte) 0x99, (byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF};
    /**
     * installNumeric types the first 81 characters of this string into 17 fields of five, so the
     * last field takes a single character.
     */
    static final String PLAIN = NumericTokens.build("000123456789", SEED, 8, 60, "", "");

    MidletDriver d;

    @After
    public void stop() {
        // d is null when the test failed before any MidletDriver was built.
        if (d != null) d.stop();
    }

    /** The code a token gives now, with the GMT offset in minutes, in either of two adjacent minutes. */
    static boolean isCodeNow(String shown, byte[] seed, int digits, int offsetMinutes) {
        // Tries the previous minute first and then the current one, so a code shown just before a
        // minute boundary and checked just after it still matches.
        for (int minute = -1; minute <= 0; minute++) {
            SecurIdToken t = new SecurIdToken();
            t.setDigits(digits);
            t.setTimeStep(60);
            t.setSeed(seed);
            ISOTime time = new ISOTime();
            time.refresh();
            // Moves the clock by the GMT offset plus the minute tried, then truncates it to the
            // 60-second step; with offset 150 and minute -1 the clock runs 149 minutes ahead.
            time.addSeconds(offsetMinutes * 60 + minute * 60);
            time.truncateToInterval(60);
            t.setClock(time);
            if (t.getTokenCode(0).equals(shown)) return true;
        }
        return false;
    }

    /**
     * Adds the PIN to the last digits of the code, digit by digit, with no carry and each sum
     * taken mod 10: code 12345678 with PIN 9876 gives 12344444. For a passcode made with PIN 1234,
     * adding 9876 makes every place 10, so the bare tokencode comes back.
     */
    static String addPin(String code, String pin) {
        char[] c = code.toCharArray();
        for (int i = 0; i < pin.length(); i++) {
            // The PIN lines up with the right end of the code.
            int at = c.length - pin.length() + i;
            c[at] = (char) ('0' + (c[at] - '0' + pin.charAt(i) - '0') % 10);
        }
        return new String(c);
    }

    @Test
    public void licenceRejectExitsAndRereadsOptionsAcceptGoesOn() throws Exception {
        d = new MidletDriver(true, "X-ShowDemoToken: No");
        d.screen("License Agreement");
        // After Reject, the restart on the same record store shows the licence again and applies
        // the changed JAD option.
        d.press("Reject");
        assertTrue(d.exited());
        d = new MidletDriver(false, "X-ShowDemoToken: Yes");
        d.screen("License Agreement");
        d.press("Accept");
        d.screen("Enter PIN", "Demo Token");
    }

    @Test
    public void pauseStopsTheTimerAndResumeStartsANewOne() throws Exception {
        d = MidletDriver.accepted("X-ShowDemoToken: Yes");
        d.screen("Enter PIN");
        // Keeps the Timer that existed before the pause so the test can check it afterwards.
        java.lang.reflect.Field timer = SecurID.class.getDeclaredField("updateTimer");
        timer.setAccessible(true);
        java.util.Timer paused = (java.util.Timer) timer.get(d.midlet);
        d.midlet.pauseApp();
        d.midlet.startApp();
        // A cancelled java.util.Timer throws IllegalStateException on schedule, so this shows that
        // pauseApp cancelled the old timer.
        assertThrows(IllegalStateException.class, () -> paused.schedule(new java.util.TimerTask() {
            public void run() {
            }
        }, 0));
        assertTrue(isCodeNow(d.code(""), new byte[16], 8, 0));
    }

    @Test
    public void demoTokenGivesTokencodesAndPasscodes() throws Exception {
        d = MidletDriver.accepted("X-ShowDemoToken: Yes");
        // The demo token's codes match the seed new byte[16] with 8 digits.
        assertTrue(isCodeNow(d.code(""), new byte[16], 8, 0));
        d.press("Back");
        String passcode = d.code("1234");
        // The PIN 1234 is undone by adding 9876, as traced at addPin.
        assertTrue(passcode, isCodeNow(addPin(passcode, "9876"), new byte[16], 8, 0));
        d.press("Back");
        // Two digits are below the 4-digit minimum, so an alert appears and the PIN screen
        // returns.
        d.type("Enter PIN", "12");
        d.press("Get Tokencode");
        d.alert("Your PIN must contain 4 to 8 digits.");
        d.screen("Enter PIN");
    }

    @Test
    public void numericInputInstallsAndRefusesBadOrInstalledStrings() throws Exception {
        d = MidletDriver.accepted("X-ShowDemoToken: Yes");
        // Changing the 81st character, the last one typed, gets the string refused with Incorrect
        // entry.
        d.installNumeric(PLAIN.substring(0, 80) + (PLAIN.charAt(80) == '0' ? '1' : '0'), "");
        d.alert("Incorrect entry");
        d.press("Cancel");
        d.installNumeric(PLAIN, "");
        d.alert("Token \"Token 1\" successfully installed.");
        assertTrue(isCodeNow(d.code(""), SEED, 8, 0));
        d.press("Back");
        // The same string a second time is refused as already installed.
        d.installNumeric(PLAIN, "");
        d.alert("already been installed");
        // This token carries the password secret. The wrong password keeps Enter Password up with
        // an error, and the right one completes the install as Token 2.
        d.installNumeric(NumericTokens.build("000000000042", SEED, 6, 60, "secret", ""), "wrong");
        d.screen("Enter Password", "Incorrect password");
        d.type("Enter Password", "secret");
        d.press("OK");
        d.alert("Token \"Token 2\" successfully installed.");
        assertTrue(isCodeNow(d.code(""), SEED, 6, 0));
    }

    /** Relays connections on this socket to the port once the latch opens. */
    static void relay(java.net.ServerSocket gate, java.util.concurrent.CountDownLatch open, int port) {
        Thread relay = new Thread(() -> {
            try {
                while (true) {
                    java.net.Socket in = gate.accept();
                    // Each accepted connection waits on the latch before the server is dialled, so
                    // the client's request hangs until the test opens the latch.
                    open.await();
                    java.net.Socket out = new java.net.Socket("127.0.0.1", port);
                    // One pipe per direction; each one closes its destination socket once its
                    // source reaches end of stream.
                    for (java.net.Socket[] p : new java.net.Socket[][] {{in, out}, {out, in}}) {
                        Thread pipe = new Thread(() -> {
                            try {
                                p[0].getInputStream().transferTo(p[1].getOutputStream());
                                p[1].close();
                            } catch (Exception e) {
                            }
                        });
                        // Daemon threads, so these pipes do not keep the JVM alive after the
                        // tests.
                        pipe.setDaemon(true);
                        pipe.start();
                    }
                }
            } catch (Exception e) {
            }
        });
        relay.setDaemon(true);
        relay.start();
    }

    @Test
    public void webDownloadInstallsTokenFromProvisioningServer() throws Exception {
        // The stub server takes activation code 12345678 and records each issued token in issued,
        // keyed by serial, with its seed as the value.
        ProvisioningServer server = new ProvisioningServer(0, Arrays.asList("12345678"), null, null);
        java.util.concurrent.CountDownLatch open = new java.util.concurrent.CountDownLatch(1);
        try (java.net.ServerSocket gate = new java.net.ServerSocket(0)) {
            relay(gate, open, server.port());
            d = MidletDriver.accepted("X-ShowDemoToken: No", "X-AllowNumericInput: No",
                    "X-CTKIPURL: http://127.0.0.1:" + server.port() + "/ctkip");
            // Each row holds a URL to type (null leaves the field as it is), an activation code
            // and the expected alert. 1234567 is one digit short of the minimum, and 87654321 has
            // a valid length but the server does not take it.
            String[][] refused = {{"", "12345678", "Incorrect or missing URL"}, {"ftp://x", "12345678", "Incorrect URL"},
                    {null, "", "Missing Activation Code"}, {null, "1234567", "must contain 8 to 20 digits"},
                    {null, "87654321", "Download failed."}};
            for (String[] r : refused) {
                d.screen("Install New Token", "Activation Code");
                if (r[0] != null) d.type("URL", r[0]);
                d.type("Activation Code", r[1]);
                d.press("OK");
                d.alert(r[2]);
                // After a URL error the good URL is typed back, so the next row fails only because
                // of its code.
                if (r[0] != null) {
                    d.screen("Install New Token", "Activation Code");
                    d.type("URL", "http://127.0.0.1:" + server.port() + "/ctkip");
                }
            }
            // None of the refused attempts got a token issued.
            assertTrue(server.issued.isEmpty());
            d.screen("Install New Token", "Activation Code");
            d.type("Activation Code", "12345678");
            d.press("OK");
            d.screen("Alert");
            String serial = server.issued.keySet().iterator().next();
            d.alert("Token \"" + serial + "\" successfully installed.");
            assertTrue(isCodeNow(d.code(""), server.issued.get(serial), 8, 0));
            d.press("Back");
            d.press("Install New Token");
            d.screen("Install New Token", "Activation Code");
            // This download goes through the relay, which holds the connection, so Downloading
            // Token stays up long enough to be cancelled.
            d.type("URL", "http://127.0.0.1:" + gate.getLocalPort() + "/ctkip");
            d.type("Activation Code", "12345678");
            d.press("OK");
            d.screen("Downloading Token");
            d.press("Cancel");
            // Opening the latch lets the held request through, and the server issues a second
            // token even though the client has cancelled.
            open.countDown();
            for (int i = 0; i < 100 && server.issued.size() < 2; i++) Thread.sleep(100);
            assertEquals(2, server.issued.size());
            // Gives the late response time to arrive; afterwards the Enter PIN screen must still
            // name the first serial.
            Thread.sleep(1500);
            d.screen("Enter PIN", serial);
        } finally {
            server.stop();
        }
    }

    @Test
    public void preloadedTokenInstallsOnFirstStart() throws Exception {
        // The X-NumericInput JAD line installs this token on first start without any typing.
        d = MidletDriver.accepted("X-ShowDemoToken: No", "X-NumericInput: " + PLAIN);
        d.screen("Enter PIN", "Token 1");
        assertTrue(isCodeNow(d.code(""), SEED, 8, 0));
    }

    @Test
    public void passwordUnlocksAtStartAndWrongOneOffersRetry() throws Exception {
        d = MidletDriver.accepted("X-ShowDemoToken: No");
        d.installNumeric(NumericTokens.build("000000000007", SEED, 8, 60, "pw12", ""), "pw12");
        d.alert("successfully installed");
        d.screen("Enter PIN");
        d.stop();
        // Restarting on the same record store makes the MIDlet ask for the token password before
        // anything else.
        d = new MidletDriver(false, "X-ShowDemoToken: No");
        d.screen("Enter Password");
        d.type("Enter Password", "nope");
        d.press("OK");
        d.screen("Incorrect Password");
        d.press("Retry");
        d.screen("Enter Password");
        d.type("Enter Password", "pw12");
        d.press("OK");
        assertTrue(isCodeNow(d.code(""), SEED, 8, 0));
    }

    @Test
    public void managePasswordChangesAndRemovesIt() throws Exception {
        d = MidletDriver.accepted("X-ShowDemoToken: Yes");
        d.installNumeric(NumericTokens.build("000000000008", SEED, 8, 60, "old1", ""), "old1");
        d.alert("successfully installed");
        d.screen("Enter PIN");
        d.press("Manage Token");
        // The Manage Token screen shows the token's serial.
        d.screen("Manage Token", "000000000008");
        d.press("Token Password");
        d.screen("Token Password");
        d.type("Old", "wrong");
        d.type("New", "new1");
        d.press("OK");
        d.alert("Incorrect old password");
        d.screen("Token Password");
        d.type("Old", "old1");
        // The new password is typed with spaces around it, and the old password new1 accepted
        // later shows that they were trimmed.
        d.type("New", " new1 ");
        d.press("OK");
        d.alert("Password change successful.");
        assertTrue(isCodeNow(d.code(""), SEED, 8, 0));
        d.press("Back");
        d.press("Manage Token");
        d.screen("Manage Token");
        d.press("Token Password");
        d.screen("Token Password");
        d.type("Old", "new1");
        // An empty new password brings up a confirmation before the password is disabled.
        d.type("New", "");
        d.press("OK");
        d.screen("Disable Password");
        d.press("Yes");
        d.alert("Password change successful.");
        d.stop();
        d = new MidletDriver(false, "X-ShowDemoToken: Yes");
        // code waits straight for Enter PIN, so this also shows that no password prompt comes
        // after the restart.
        assertTrue(isCodeNow(d.code(""), SEED, 8, 0));
    }

    @Test
    public void manageRenamesWithinItsRulesAndDeletes() throws Exception {
        d = MidletDriver.accepted("X-ShowDemoToken: Yes");
        d.installNumeric(NumericTokens.build("000000000009", SEED, 8, 60, "", ""), "");
        d.alert("successfully installed");
        d.installNumeric(NumericTokens.build("000000000010", SEED, 8, 60, "", ""), "");
        d.alert("Token \"Token 2\"");
        d.screen("Enter PIN", "Token 2");
        // The refused names are a blank, the demo token's name in lower case, and the other
        // token's name; the two Cancels return to the screen the loop starts from.
        for (String refused : new String[] {" ", "demo token", "Token 1"}) {
            d.press("Manage Token");
            d.press("Change Token Name");
            d.screen("Change Token Name");
            d.type("Edit Name", refused);
            d.press("OK");
            d.alert("Invalid  name");
            d.press("Cancel");
            d.press("Cancel");
        }
        d.press("Manage Token");
        d.press("Change Token Name");
        d.screen("Change Token Name");
        d.type("Edit Name", "Work");
        d.press("OK");
        d.screen("Enter PIN", "Work");
        d.press("Manage Token");
        d.press("Delete Token");
        d.screen("Delete Token", "Work");
        // Deleting Work, the former Token 2, makes Token 1 the active token.
        d.press("Yes");
        d.screen("Enter PIN", "Token 1");
        d.press("Manage Token");
        d.press("Delete Token");
        d.press("Yes");
        // Once no installed token is left, the demo token shows again, and the restart below shows
        // that the deletions were stored.
        d.screen("Enter PIN", "Demo Token");
        d.stop();
        d = new MidletDriver(false, "X-ShowDemoToken: Yes");
        assertTrue(isCodeNow(d.code(""), new byte[16], 8, 0));
    }

    @Test
    public void selectTokenSwitchesTheActiveToken() throws Exception {
        d = MidletDriver.accepted("X-ShowDemoToken: Yes");
        byte[] other = new byte[16];
        // Differs from SEED, so codes from SEED prove that Token 1 became the active token.
        other[0] = 1;
        d.installNumeric(NumericTokens.build("000000000011", SEED, 8, 60, "", ""), "");
        d.alert("successfully installed");
        d.installNumeric(NumericTokens.build("000000000012", other, 8, 60, "", ""), "");
        d.alert("successfully installed");
        d.screen("Enter PIN", "Token 2");
        d.press("Select Token");
        d.screen("Select Token");
        d.choose("Token 1");
        d.press("OK");
        assertTrue(isCodeNow(d.code(""), SEED, 8, 0));
    }

    @Test
    public void gmtOffsetIsCheckedSavedAndUsedForCodes() throws Exception {
        d = MidletDriver.accepted("X-ShowDemoToken: Yes");
        d.screen("Enter PIN");
        d.press("Set GMT Offset");
        d.screen("Set GMT Offset");
        // 15 hours is refused on Save.
        d.type("Hours", "15");
        d.press("Save");
        d.alert("Invalid offset");
        d.screen("Set GMT Offset");
        d.type("Hours", "2");
        // 10 minutes is refused as well, here through Refresh.
        d.type("Minutes", "10");
        d.press("Refresh");
        d.alert("Invalid offset");
        d.screen("Set GMT Offset");
        d.type("Hours", "2");
        d.type("Minutes", "30");
        d.press("Save");
        // 2 hours 30 minutes gives an offset of 150 minutes.
        assertTrue(isCodeNow(d.code(""), new byte[16], 8, 150));
    }

    @Test
    public void aboutShowsLibraryVersionAndExitCloses() throws Exception {
        d = MidletDriver.accepted("X-ShowDemoToken: Yes");
        d.screen("Enter PIN");
        d.press("About RSA SecurID");
        d.screen("About", "J2ME SecurLib Ver");
        d.press("OK");
        d.screen("Enter PIN");
        d.press("Exit");
        assertTrue(d.exited());
    }

    @Test
    public void optionsLimitInstallMethodsAndTokensPersist() throws Exception {
        // With the demo token and web download both off, first start goes straight to the numeric
        // install screen.
        d = MidletDriver.accepted("X-ShowDemoToken: No", "X-AllowWebDownload: No");
        d.screen("Install New Token", "1 of 17");
        d.press("Cancel");
        d.installNumeric(PLAIN, "");
        d.alert("successfully installed");
        d.screen("Enter PIN", "Token 1");
        d.stop();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 2 by 3 PNG, Base64-encoded and split across two JAD lines at character 20. The image
        // field's height of 3 shows that both parts were joined and decoded.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(2, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        String banner = java.util.Base64.getEncoder().encodeToString(png.toByteArray());
        // Port 9 is never dialled; the URL only has to appear prefilled on the web download
        // screen.
        d = new MidletDriver(false, "X-AllowNumericInput: No", "X-CTKIPURL: http://127.0.0.1:9/ctkip",
                "X-BANNER_PT1: " + banner.substring(0, 20), "X-BANNER_PT2: " + banner.substring(20));
        d.screen("Enter PIN", "Token 1");
        java.lang.reflect.Field image = SecurID.class.getDeclaredField("spl_i");
        image.setAccessible(true);
        assertEquals(3, ((javax.microedition.lcdui.Image) image.get(d.midlet)).getHeight());
        d.press("Install New Token");
        d.screen("Install New Token", "Web Download");
        assertEquals("http://127.0.0.1:9/ctkip", d.field("URL").getString());
    }
}
