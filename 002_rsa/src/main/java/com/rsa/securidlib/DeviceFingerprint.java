package com.rsa.securidlib;

/**
 * Names this device in the key that protects the stored seeds, so it must not change between runs.
 */
final class DeviceFingerprint {

    static String get() {
        String platform = System.getProperty("microedition.platform");
        return platform == null ? "" : platform;
    }
}
