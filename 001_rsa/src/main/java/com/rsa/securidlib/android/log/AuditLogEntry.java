/*
 * Holds one audit log row as read back from the log table: its message, its creation time and its
 * level, each left null or zero when that column is null.
 */
package com.rsa.securidlib.android.log;

import java.util.Date;

public class AuditLogEntry {
	private String message;
	private Date createdOn;
	private int level;

	public final String getMessage() {
		return message;
	}

	public final void setMessage(String message) {
		this.message = message;
	}

	public final Date getCreatedOn() {
		return createdOn;
	}

	public final void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public final int getLevel() {
		return level;
	}

	public final void setLevel(int level) {
		this.level = level;
	}
}
