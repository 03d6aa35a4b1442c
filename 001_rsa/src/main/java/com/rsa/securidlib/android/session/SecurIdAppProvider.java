/*
 * Sets the SDK tag on CtfConfig, then returns the object CtfConfig.getInstance gives.
 */
package com.rsa.securidlib.android.session;

import com.rsa.securidlib.ctf.CtfConfig;

public final class SecurIdAppProvider {
 
	public static CtfConfig getLibrary() {
		CtfConfig.setSdkTag("securidapp");
		return CtfConfig.getInstance();
	}
}
