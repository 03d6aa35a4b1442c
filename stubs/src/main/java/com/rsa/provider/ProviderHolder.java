package com.rsa.provider;

import java.security.Provider;

/**
 * Stand-in for the maker's provider holder: it hands out the stand-in provider (see JsafeProvider).
 */
public final class ProviderHolder {

    public static Provider getProvider() {
        return JsafeProvider.create();
    }
}
