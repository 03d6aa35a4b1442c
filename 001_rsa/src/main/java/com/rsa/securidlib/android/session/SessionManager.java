package com.rsa.securidlib.android.session;

/**
 * The process-wide session of the library's callers.
 */
public final class SessionManager {
	private static SessionManager instance;

	public static synchronized SessionManager getInstance() {
		if (instance == null) {
			instance = new SessionManager();
		}
		return instance;
	}
}
