/*
 * Lists license states and the labels shown for them.
 */
package org.jallavex.license;

public enum State {
	demo, valid, expired_ok, expired_bad, invalid;

	/**
	 * An unknown name, and also null (valueOf throws on it), prints a trace and falls back to
	 * demo.
	 */
	public static State fromString(String str) {
		try {
			return valueOf(str);
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return demo;
	}

	public String displayNameShort() {
		String out = displayName();
		return out;
	}

	public String displayName() {
		String out = name();
		switch (this) {
		case demo:
			out = "Demo";
			break;
		case valid:
			out = "Valid";
			break;
		case expired_ok:
			out = "Due";
			break;
		case expired_bad:
			out = "Expired";
			break;
		case invalid:
			out = "Invalid";
			break;

		default:
			break;
		}
		return out;
	}

}
