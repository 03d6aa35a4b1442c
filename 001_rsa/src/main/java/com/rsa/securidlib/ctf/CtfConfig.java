package com.rsa.securidlib.ctf;

/** Lazily created singleton holding the SDK tag and a label.
 * @hide 
 */
public final class CtfConfig {


    public String label = "";
    public String tag = "";
    public String statusText = "";
    private static CtfConfig instance = null;

    public static String sdkTag = "sdk";

    /**
     * Returns lazy-instantiated singleton.
     */
    public static CtfConfig getInstance() {
        // Created on first call. Nothing here resets it, so later calls return the same object.
        if (null == instance) {
            instance = new CtfConfig();
        }

        return instance;
    }

    /**
     * Static, so the tag is shared by all users and replaces the default "sdk".
     */
    public static void setSdkTag(String tag) {
        sdkTag = tag;
    }

}
