/*
 * Two authentication modes, with TOKEN returned as the default.
 */
package org.jallavex.audible.api;

public enum AuthMode {
	CODE, TOKEN;

	public static AuthMode getDefault() {
		return AuthMode.TOKEN;
	}
}
