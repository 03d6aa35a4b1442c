package com.rsa.securidlib.android;

import com.rsa.securidlib.tokenstorage.TokenMetadata;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library used as an app uses it, on Robolectric's stand-in device: imports the CTF string or the
 * .sdtid/.rsats file given (with its password, if any), or downloads a token from a CT-KIP URL with an
 * activation code, lists the tokens and prints the token's current and next code.
 * Arguments: CTF-string-or-file [password], or URL activation-code.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("example.args", "").trim().split("\\s+");
        AndroidSecurIDLib lib = new AndroidSecurIDLib(RuntimeEnvironment.getApplication());
        byte[] password = args.length > 1 ? args[1].getBytes() : new byte[0];
        String serial = args[0].toLowerCase().matches("https?://.*") ? lib.importTokenFromCtkip(args[0], args[1], false)
                : args[0].toLowerCase().matches(".*\\.(sdtid|rsats)") ? lib.importTokenFromFile(args[0], password)
                : lib.importTokenFromCtf(args[0], password);
        for (Object token : Collections.list(lib.getTokenList())) {
            TokenMetadata metadata = (TokenMetadata) token;
            System.out.println("token " + metadata.getSerialNumber() + " \"" + metadata.getNickname() + "\"");
        }
        System.out.println("current code " + lib.getOtp(serial, new byte[0]) + ", next code " + lib.getNextOtp(serial, new byte[0]));
    }

    public static void main(String[] args) {
        System.setProperty("example.args", String.join(" ", args));
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        System.exit(JUnitCore.runClasses(Example.class).wasSuccessful() ? 0 : 1);
    }
}
