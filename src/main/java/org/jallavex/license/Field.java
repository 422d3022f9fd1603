/*
 * Names the JSON keys of a license record and marks which keys hold millisecond dates and which
 * are required.
 */
package org.jallavex.license;

public enum Field {
	// name of fields in database
	license, state, source, created, expires, account_list, email, reference, account_max, name;

	public boolean isDate() {
		return this == created || this == expires;
	}

	public boolean required() {
		switch (this) {
		case license:
		case email:
		case account_max:
		case source:
		case state:
			return true;
		default:
			return false;
		}
	}
}
